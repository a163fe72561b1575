@echo off
rem Renames this Windows guest to #HOSTNAME# as #UserName# and restarts it.
wmic computersystem where name="%COMPUTERNAME%" call rename name="#HOSTNAME#" username="#UserName#" password="#Password#"
shutdown /r /t 5
