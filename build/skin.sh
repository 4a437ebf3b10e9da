#!/bin/bash
# Packages the stand-in skin (stubs/skin, another app on the phone) with Debian's aapt into
# target/skin-seablue.ap_, which the tests install on the phone.
set -e
FW="$1"
mkdir -p target
aapt package -f -M stubs/skin/AndroidManifest.xml -S stubs/skin/res -I "$FW" -F target/skin-seablue.ap_
