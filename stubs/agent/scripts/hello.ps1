# Test script for the script component (needs a Windows agent): greets the Who header.
Write-Output "hello $env:Who"
