#!/usr/bin/env bash
# Unpacks the aar dependencies that maven-dependency-plugin copied into TARGET/aars: their classes
# go to TARGET/classes (androidx.test's, which Robolectric uses, to TARGET/test-classes), and aapt
# builds R for the app and each aar from src/main/res and the aars' res/, with the resource
# package and the test_config.properties that Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=(-S "$base/src/main/res")
packages=com.fenvavel.libs.help:com.fenvavel.libs.ui
for aar in "$target"/aars/*.aar; do
    dir=$target/unpacked-aars/$(basename "$aar" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q "$aar" -d "$dir"
    out=$target/classes
    case $(basename "$aar") in androidx.test*) out=$target/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    [ "$out" = "$target/classes" ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages=$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
    --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.fenvavel.laws.id
PROPS
