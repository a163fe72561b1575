#!/bin/sh
# A linked clone has new MAC addresses: drop the persistent rules that bind the template's ones to
# the interface names (run as root).
rm -f /etc/udev/rules.d/70-persistent-net.rules
exit 0
