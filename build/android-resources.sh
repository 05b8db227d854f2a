#!/usr/bin/env bash
# Android build step that Maven has no plug-in for, run by pom.xml at generate-sources:
# - unpacks the AARs that Maven copied and puts their classes on the main class path (target/classes)
#   for those of target/aar/main, in target/aar-test-classes for those that only the tests bring;
# - runs Debian's aapt over src/main/res and the AARs' res/ to write R.java for the app and the
#   libraries' packages, and the resource package that Robolectric loads;
# - names the manifest and that package in com/android/tools/test_config.properties for Robolectric.
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
main_classes="$target/classes"
test_classes="$target/aar-test-classes"
mkdir -p "$main_classes" "$test_classes/com/android/tools" "$target/generated-sources/r"

res_args=(-S "$base/src/main/res")
packages=()
for file in "$target"/aar/all/*.aar; do
    name=$(basename "$file" .aar)
    aar="$target/aar/unpacked/$name/"
    rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    if [ -f "$target/aar/main/$name.aar" ]; then into=$main_classes; else into=$test_classes; fi
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && (cd "$into" && jar xf "$jar")
    done
    if [ "$into" = "$main_classes" ] && [ -d "$aar/res" ]; then
        # aapt takes an id only as <item type="id" name="..."/>
        find "$aar/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$test_classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.dynaformsv1
EOF
