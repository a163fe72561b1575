#!/bin/sh
# Sets the node's host name to #HOSTNAME#, now and across reboots.
sudo hostname '#HOSTNAME#'
echo '#HOSTNAME#' | sudo tee /etc/hostname >/dev/null
grep -q '#HOSTNAME#' /etc/hosts || echo "127.0.1.1 #HOSTNAME#" | sudo tee -a /etc/hosts >/dev/null
