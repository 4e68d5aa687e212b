#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aar, puts their classes into
# target/classes, and links the app's resources with theirs (Debian's aapt) into
# target/resources.ap_ and R.java for the app and for each library package.
set -eu
cd "$(dirname "$0")/.."
out=target
rm -rf $out/aars
mkdir -p $out/aars $out/classes $out/generated-sources/r
res=()
packages=()
for aar in $out/aar/*.aar; do
    dir=$out/aars/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $out/classes
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -J $out/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_
