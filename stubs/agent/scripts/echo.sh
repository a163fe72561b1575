#!/bin/sh
# Test script for the script component: greets $Who, exits with $Code (default 0).
echo "hello $Who"
exit ${Code:-0}
