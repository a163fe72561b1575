# Installs the Chef client on a Windows node, unless it is there already (run through PowerShell remoting).
if (-not (Get-Command chef-client -ErrorAction SilentlyContinue)) {
  . { Invoke-WebRequest -UseBasicParsing https://omnitruck.chef.io/install.ps1 } | Invoke-Expression; install -project chef
}
New-Item -ItemType Directory -Force -Path C:\chef | Out-Null
