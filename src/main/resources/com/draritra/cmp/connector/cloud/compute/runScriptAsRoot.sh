#!/bin/sh
# Runs the script #ScriptPath# as root, giving sudo the guest user's password.
echo '#Password#' | sudo -S sh '#ScriptPath#'
