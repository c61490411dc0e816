#!/usr/bin/env bash
# Run by the build in target/: puts the AARs' classes beside the app's and the tests' own, and has
# aapt make R and the resource apk that Robolectric finds through test_config.properties.
# Arguments: the project folder, then the framework-res.apk to link against.
set -e
base=$1
for f in aar/*/*.aar; do rm -rf "${f%.aar}"; unzip -qo "$f" -d "${f%.aar}"; done
for j in aar/main/*/classes.jar; do unzip -qo "$j" -d classes -x 'META-INF/*'; done
for j in aar/test/*/classes.jar; do unzip -qo "$j" -d test-classes -x 'META-INF/*'; done
rm -rf r
mkdir -p r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -J r -F resources.ap_ -I "$2" -M "$base/src/main/AndroidManifest.xml" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -S "$base/src/main/res" $(for s in aar/main/*/res; do echo -S "$s"; done)
# The project's own Manifest.java holds the permission class that aapt writes again here.
rm r/com/solnovel/no1l/Manifest.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.solnovel.no1l\n' \
    "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
