#!/bin/bash
# Part of the Maven build (generate-sources): packs the resources with Debian's aapt, writes the R classes,
# puts the AARs' classes on the class path and links the OpenCV library under the name FacePredictor loads.
# Argument: the path of Debian's libopencv_java4xx.so (looked up under /usr/lib when it is not there).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/native"
OPENCV_SO="$1"
if [ ! -e "$OPENCV_SO" ]; then
    OPENCV_SO=$(ls /usr/lib/jni/libopencv_java4*.so /usr/lib/*/jni/libopencv_java4*.so 2>/dev/null | head -1)
fi
ln -sf "$OPENCV_SO" "$T/native/libopencv_java4.so"

RES_ARGS=(-S src/main/res -S src/main/res-idatalib)
PKGS=com.lorrevan.idatalib
for a in "$T"/aar/*.aar; do
    d="${a%.aar}"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$T/classes"
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt (not aapt2) knows ids only as <item type="id">
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' {} +
        RES_ARGS+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        if [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ]; then
            PKGS="$PKGS:$pkg"
        fi
    fi
done
ASSETS=()
if [ -d src/main/assets ]; then
    ASSETS=(-A src/main/assets)
fi
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" "${ASSETS[@]}" \
    -I "$FRAMEWORK" -m -J "$T/generated-sources/r" --extra-packages "$PKGS" -F "$T/resources.ap_"
