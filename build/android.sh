#!/usr/bin/env bash
# Does for the Maven build what Android's Gradle plugin would: unpacks the AAR libraries that
# dependency:copy-dependencies left in target/aars, puts their classes in target/classes, and has
# Debian's aapt compile the app's and the libraries' resources into R.java and a resource APK.
# Usage: android.sh <basedir> <framework-res.apk>
set -euo pipefail
base=$1
target=$base/target
cd "$target/aars"
rm -rf unpacked && mkdir unpacked
for aar in *.aar; do unzip -qo "$aar" -d "unpacked/$(basename "$aar" .aar)"; done
mkdir -p "$target/classes"
for jar in unpacked/*/classes.jar unpacked/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' unpacked/*/AndroidManifest.xml | sort -u | paste -sd:)
libraryRes=()
for res in unpacked/*/res; do libraryRes+=(-S "$res"); done
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${libraryRes[@]}" \
    -A "$base/src/main/assets" -I "$2" -J "$target/generated-sources/r" --extra-packages "$packages" \
    -F "$target/resources.ap_"
