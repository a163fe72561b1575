@echo off
rem Gives this Windows guest's connected network adapter the static address #IPADDRESS#, netmask
rem #NETMASK#, gateway #GATEWAY# and DNS servers #DNS_SERVER_1#, #DNS_SERVER_2#.
for /f "tokens=3*" %%a in ('netsh interface show interface ^| findstr /c:" Connected "') do set NIC=%%b
netsh interface ip set address name="%NIC%" static #IPADDRESS# #NETMASK# #GATEWAY# 1
netsh interface ip set dns name="%NIC%" static #DNS_SERVER_1#
netsh interface ip add dns name="%NIC%" #DNS_SERVER_2# index=2
