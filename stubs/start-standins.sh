#!/usr/bin/env bash
# Installs (Debian packages) and starts, on 127.0.0.1, the stand-ins that the tests and tries talk to.
# Each runs in the background; its log is in /tmp/standins/<name>.log. Run from the project's root.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p /tmp/standins
export DEBIAN_FRONTEND=noninteractive
apt_install() { # packages missing from the machine
  local missing=()
  for p in "$@"; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
  if ((${#missing[@]})); then apt-get update -qq && apt-get install -y -qq "${missing[@]}" >/dev/null; fi
}
wait_port() { # port name
  for _ in $(seq 1 120); do (echo >/dev/tcp/127.0.0.1/"$1") 2>/dev/null && return 0; sleep 0.5; done
  echo "$2 did not start on port $1; see /tmp/standins/$2.log" >&2; return 1
}

# AWS (EC2, EBS, ELB, IAM, S3, AutoScaling): moto's server on port 5000.
if ! (echo >/dev/tcp/127.0.0.1/5000) 2>/dev/null; then
  command -v moto_server >/dev/null || { echo "moto_server (moto 5.2.1, Python) is not on this machine: the AWS stand-in cannot start" >&2; exit 1; }
  nohup moto_server -H 127.0.0.1 -p 5000 >/tmp/standins/moto.log 2>&1 &
  wait_port 5000 moto
fi

# Script component's Python jobs: /usr/bin/python (Debian's python-is-python3).
apt_install python-is-python3

# Infoblox WAPI: the JDK-only stand-in stubs/standin/infoblox/InfobloxWapi.java over HTTPS on port 443, with a
# key and certificate made here. The JVMs of `mvn test` and `exec:java` trust it through the trust store
# /tmp/standins/truststore.p12 (the JDK's CA certificates plus this one; pom.xml names it).
if ! (echo >/dev/tcp/127.0.0.1/443) 2>/dev/null; then
  ks=/tmp/standins/infoblox.p12 ts=/tmp/standins/truststore.p12
  rm -f "$ks" /tmp/standins/infoblox.crt
  keytool -genkeypair -alias infoblox -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$ks" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  keytool -exportcert -alias infoblox -keystore "$ks" -storepass changeit -rfc -file /tmp/standins/infoblox.crt >/dev/null 2>&1
  [ -f "$ts" ] || keytool -importkeystore -srckeystore "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts" \
    -srcstorepass changeit -destkeystore "$ts" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1 || true
  keytool -delete -alias infoblox-standin -keystore "$ts" -storepass changeit >/dev/null 2>&1 || true
  keytool -importcert -noprompt -alias infoblox-standin -file /tmp/standins/infoblox.crt -keystore "$ts" -storepass changeit >/dev/null 2>&1
  nohup java stubs/standin/infoblox/InfobloxWapi.java "$ks" changeit 443 >/tmp/standins/infoblox.log 2>&1 &
  wait_port 443 infoblox
fi

# NetApp ONTAP filer: the JDK-only stand-in stubs/src/main/java/standin/netapp/FilerStandIn.java on port 5200,
# user admin, password netapp1!, holding the cluster described in stubs/netapp/filer-seed.xml.
if ! (echo >/dev/tcp/127.0.0.1/5200) 2>/dev/null; then
  nohup java stubs/src/main/java/standin/netapp/FilerStandIn.java 5200 admin 'netapp1!' stubs/netapp/filer-seed.xml \
    >/tmp/standins/netapp.log 2>&1 &
  wait_port 5200 netapp
fi

# SSH target of the ssh, nodeaccess and cfgmgmt jobs: Debian's openssh-server on 127.0.0.1:22 (reused if
# already listening). Login: user cmp with the password in /tmp/standins/ssh/password, or with the RSA key
# (PEM) /tmp/standins/ssh/id_rsa; cmp may sudo with that password.
apt_install openssh-server sudo
mkdir -p /tmp/standins/ssh
id cmp >/dev/null 2>&1 || useradd -m -s /bin/bash -G sudo cmp
[ -s /tmp/standins/ssh/password ] || (umask 077; head -c 12 /dev/urandom | base64 | tr -d '/+=' >/tmp/standins/ssh/password)
echo "cmp:$(cat /tmp/standins/ssh/password)" | chpasswd
[ -s /tmp/standins/ssh/id_rsa ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N '' -f /tmp/standins/ssh/id_rsa
install -d -m 700 -o cmp -g cmp /home/cmp/.ssh
install -m 600 -o cmp -g cmp /tmp/standins/ssh/id_rsa.pub /home/cmp/.ssh/authorized_keys
if ! (echo >/dev/tcp/127.0.0.1/22) 2>/dev/null; then
  ssh-keygen -A >/dev/null
  mkdir -p /run/sshd
  /usr/sbin/sshd -o ListenAddress=127.0.0.1 -E /tmp/standins/sshd.log
  wait_port 22 sshd
fi

# Chef server of the cfgmgmt jobs: Debian's goiardi on 127.0.0.1:4545, in memory, with authentication. Admin
# "admin" signs with /tmp/standins/goiardi/admin.pem; nodes register as "chef-validator" with
# /tmp/standins/goiardi/chef-validator.pem (both written by goiardi at start). On the SSH target: the stand-in
# chef-client (stubs/chef-client, Ruby) on PATH, and /etc/chef writable by cmp, which the jobs push files to.
apt_install goiardi ruby
install -m 755 stubs/chef-client /usr/local/bin/chef-client
install -d -o cmp -g cmp /etc/chef
if ! (echo >/dev/tcp/127.0.0.1/4545) 2>/dev/null; then
  find /etc/chef -mindepth 1 -delete  # the node's keys and run lists of an earlier server's run
  mkdir -p /tmp/standins/goiardi
  (cd /tmp/standins/goiardi && nohup goiardi -I 127.0.0.1 -P 4545 -H 127.0.0.1 -A --conf-root=/tmp/standins/goiardi >/tmp/standins/goiardi.log 2>&1 &)
  wait_port 4545 goiardi
fi

# OpenStack (Keystone v2 and v3 regions, Nova, Neutron, Cinder v2, Swift): the plain stand-in in
# stubs/ (JDK only, run as a source file), on port 5100; user demo, password demo-secret, project demo.
if ! (echo >/dev/tcp/127.0.0.1/5100) 2>/dev/null; then
  command -v javac >/dev/null || apt_install openjdk-17-jdk-headless
  nohup java stubs/src/main/java/standin/openstack/OpenStackStandIn.java 5100 >/tmp/standins/openstack.log 2>&1 &
  wait_port 5100 openstack
fi

# vCenter (vSphere compute, network, disks): govmomi's simulator (stubs/vcsim) on port 8989.
if ! (echo >/dev/tcp/127.0.0.1/8989) 2>/dev/null; then
  apt_install golang-go golang-github-vmware-govmomi-dev
  GOPATH="$PWD/stubs/vcsim:/usr/share/gocode" GO111MODULE=off GOCACHE=/tmp/standins/gocache \
    go build -o /tmp/standins/vcsim vcsim
  nohup /tmp/standins/vcsim >/tmp/standins/vcsim.log 2>&1 &
  wait_port 8989 vcsim
fi
