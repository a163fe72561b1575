#!/bin/sh
# Runs the node's run list: chef-client with the run list file that ExecuteConfigPackages pushed.
chef-client --config #CHEF_LOCATION#/client.rb -j #CHEF_LOCATION#/#RUNLIST_NAME# -E #ENVIRONMENT#
