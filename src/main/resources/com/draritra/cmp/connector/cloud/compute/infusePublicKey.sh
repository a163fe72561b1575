#!/bin/sh
# Adds the public key to the authorized keys of #USER#, once.
HOME_DIR=$(getent passwd '#USER#' | cut -d: -f6)
mkdir -p "$HOME_DIR/.ssh" && chmod 700 "$HOME_DIR/.ssh"
touch "$HOME_DIR/.ssh/authorized_keys" && chmod 600 "$HOME_DIR/.ssh/authorized_keys"
grep -qF '#PUBLIC_KEY#' "$HOME_DIR/.ssh/authorized_keys" || echo '#PUBLIC_KEY#' >> "$HOME_DIR/.ssh/authorized_keys"
