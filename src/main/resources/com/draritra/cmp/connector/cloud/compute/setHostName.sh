#!/bin/sh
# Sets this Linux host's name to #HOSTNAME# (run as root).
hostname '#HOSTNAME#'
echo '#HOSTNAME#' > /etc/hostname
grep -q '[[:space:]]#HOSTNAME#$' /etc/hosts || echo '127.0.1.1 #HOSTNAME#' >> /etc/hosts
if command -v hostnamectl >/dev/null 2>&1; then hostnamectl set-hostname '#HOSTNAME#' 2>/dev/null; fi
exit 0
