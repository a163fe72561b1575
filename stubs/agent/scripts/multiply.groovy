// Test script for the script component: A times B, as the value and as response.
response = A.toInteger() * B.toInteger()
"${A}x${B}=${response}"
