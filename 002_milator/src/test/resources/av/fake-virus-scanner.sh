#!/bin/sh
# Test stand-in for a command line virus scanner (AntiVirusHook): reports a file
# holding the EICAR test marker as infected (exit 1), any other file as clean.
if grep -q 'EICAR-STANDARD-ANTIVIRUS-TEST-FILE' "$1"; then
    echo "$1: Eicar-Test-Signature FOUND"
    exit 1
fi
echo "$1: OK"
exit 0
