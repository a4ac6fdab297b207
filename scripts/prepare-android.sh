#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin would: unpacks the AARs that Maven copied
# to target/aar, merges the assets, packages them with all resources through aapt and builds the
# JNI library.
# Usage: prepare-android.sh JAVA_HOME (run from the project's root, called by pom.xml).
set -euo pipefail
java_home=$1
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target
resources=(-S src/main/res -S "$capacitor/res")
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/merged-assets" "$out/native"

for aar in "$out"/aar/*.aar; do
  dir="$out/aar-unpacked/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ]; then
    # aapt 1 does not take <id name="..."/>; it takes the same id as an item.
    find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    resources+=(-S "$dir/res")
  fi
done

cp -r "$capacitor/assets/." src/main/assets/. "$out/merged-assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
  -A "$out/merged-assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" -J "$out/generated-sources/r" \
  --custom-package com.getcapacitor.android \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  src/main/cpp/welravia_dds.c -ldds -o "$out/native/libwelravia_dds.so"
