@echo off
rem Writes this Windows guest's setup state; it reads IMAGE_STATE_COMPLETE once sysprep is done.
reg query HKLM\SOFTWARE\Microsoft\Windows\CurrentVersion\Setup\State /v ImageState > c:\windows\temp\sysprepOutput.txt 2>&1
