#!/bin/bash
# Resource step of the build (run by Maven in generate-sources): unpacks the AARs that Maven
# copied, puts their classes onto target/classes, and has Debian's aapt make R.java for the app
# and for the libraries, and the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=(-S src/main/res)
PKGS=()
for a in $T/aars/*.aar; do
    d=${a%.aar}
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
