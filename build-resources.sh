#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the class path (androidx.test's on the test class path only),
# builds one resource package with Debian's aapt from the app's res, Capacitor's and the AARs', and
# writes the R classes of Capacitor and the libraries. The app's own R is the committed one.
set -euo pipefail
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res -S "$cap/res")
packages=()
# With several -S folders the first one wins: dependents before their dependencies.
others=$(ls "$t/aars" | sed 's/\.aar$//' | grep -vxE 'appcompat|appcompat-resources|fragment|core')
for name in appcompat appcompat-resources fragment $others core; do
    dir=$t/aar/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$t/aars/$name.aar")
    out=$t/classes
    case $name in monitor | espresso-idling-resource) out=$t/test-classes ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$out" && jar xf "$jar"); fi
    done
    if [ -f "$dir/res/values/values.xml" ]; then
        # aapt1 knows neither aapt2's <id name="x"/> nor API 31's android:lStar; a local attr
        # keeps the styleable field ColorStateListItem_android_lStar that androidx.core reads.
        sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' \
            -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' \
            "$dir/res/values/values.xml"
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$cap/assets" \
    -F "$t/app.apk" -m -J "$t/generated-sources/r" --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# Robolectric reads the manifest and the resource package from here.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.apk
android_custom_package=net.talretia.app
PROPERTIES
