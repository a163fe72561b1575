#!/bin/sh
# Gives host #HOSTNAME#'s first network interface the static address #IPADDRESS#, netmask
# #NETMASK#, gateway #GATEWAY# and the DNS servers given (run as root). A placeholder left
# unreplaced (no value given) is skipped.
nic=$(ls /sys/class/net | grep -v '^lo$' | head -n 1)
dns=''
for server in '#DNS_SERVER_1#' '#DNS_SERVER_2#'; do
  case "$server" in ''|'#'*|null) ;; *) dns="$dns $server" ;; esac
done
if [ -d /etc/sysconfig/network-scripts ]; then
  {
    echo "DEVICE=$nic"; echo 'BOOTPROTO=none'; echo 'ONBOOT=yes'
    echo 'IPADDR=#IPADDRESS#'; echo 'NETMASK=#NETMASK#'; echo 'GATEWAY=#GATEWAY#'
    n=1; for server in $dns; do echo "DNS$n=$server"; n=$((n + 1)); done
  } > /etc/sysconfig/network-scripts/ifcfg-$nic
elif [ -f /etc/network/interfaces ]; then
  sed -i "/^[[:space:]]*\(auto\|allow-hotplug\|iface\)[[:space:]]\+$nic\b/d" /etc/network/interfaces
  {
    echo "auto $nic"; echo "iface $nic inet static"
    echo '  address #IPADDRESS#'; echo '  netmask #NETMASK#'; echo '  gateway #GATEWAY#'
  } >> /etc/network/interfaces
fi
ip addr flush dev "$nic"
ip addr add '#IPADDRESS#/#NETMASK#' dev "$nic"
ip link set "$nic" up
ip route replace default via '#GATEWAY#'
if [ -n "$dns" ]; then
  for server in $dns; do echo "nameserver $server"; done > /etc/resolv.conf
fi
exit 0
