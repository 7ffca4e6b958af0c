#!/bin/bash
# Builds the app and runs its tests on a clean checkout: installs Debian's aapt, framework
# resources and python3-cryptography (for stubs/peer.py and alias_service.py) if missing, starts the stubs/ replacements, runs Maven, then stops the stubs.
set -e
cd "$(dirname "$0")"
PKGS="aapt android-framework-res python3-cryptography"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
        || ! /usr/bin/python3 -c 'import cryptography' 2>/dev/null; then
    apt-get install -y $PKGS || { apt-get update && apt-get install -y $PKGS; }
fi
bash stubs/start.sh
trap 'bash stubs/stop.sh' EXIT
mvn -B test
