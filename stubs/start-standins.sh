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

# vCenter (vSphere compute, network, disks): govmomi's simulator (stubs/vcsim) on port 8989.
if ! (echo >/dev/tcp/127.0.0.1/8989) 2>/dev/null; then
  apt_install golang-go golang-github-vmware-govmomi-dev
  GOPATH="$PWD/stubs/vcsim:/usr/share/gocode" GO111MODULE=off GOCACHE=/tmp/standins/gocache \
    go build -o /tmp/standins/vcsim vcsim
  nohup /tmp/standins/vcsim >/tmp/standins/vcsim.log 2>&1 &
  wait_port 8989 vcsim
fi
