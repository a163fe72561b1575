#!/bin/sh
# Installs the Chef client on a Linux node, unless it is there already, and prepares /etc/chef for the
# validation key, trusted certificates and client.rb that BootstrapNode pushes next. A new bootstrap
# drops an earlier client key, so that chef-client registers the node anew.
set -e
if ! command -v chef-client >/dev/null 2>&1; then
  curl -L https://omnitruck.chef.io/install.sh | sh
fi
mkdir -p /etc/chef
rm -f /etc/chef/client.pem
chef-client --version
