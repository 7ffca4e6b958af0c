#!/bin/bash
# Builds the app and runs its tests on a clean checkout: installs Debian's aapt and framework
# resources if missing, starts the stubs/ replacements, runs Maven, then stops the stubs.
set -e
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get install -y aapt android-framework-res || { apt-get update && apt-get install -y aapt android-framework-res; }
fi
bash stubs/start.sh
trap 'bash stubs/stop.sh' EXIT
mvn -B test
