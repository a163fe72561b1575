@echo off
rem Windows 8 / Server 2012: gives the connected network adapter the static address #IPADDRESS#,
rem netmask #NETMASK#, gateway #GATEWAY# and DNS servers #DNS_SERVER_1#, #DNS_SERVER_2#.
for /f "tokens=3*" %%a in ('netsh interface show interface ^| findstr /c:" Connected "') do set NIC=%%b
netsh interface ipv4 set address name="%NIC%" source=static address=#IPADDRESS# mask=#NETMASK# gateway=#GATEWAY#
netsh interface ipv4 set dnsservers name="%NIC%" source=static address=#DNS_SERVER_1# register=primary validate=no
netsh interface ipv4 add dnsservers name="%NIC%" address=#DNS_SERVER_2# index=2 validate=no
