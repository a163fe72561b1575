# Test script for the script component: greets the Who header.
import os
print("hello " + os.environ["Who"])
