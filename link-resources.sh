#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): Maven puts no AAR on a class path,
# so this unpacks the androidx AARs that it copied, puts their classes beside the app's, and links
# the app's resources with theirs, writing each library's R class and the resource APK that
# Robolectric reads. Needs Debian's aapt, android-framework-res and unzip.
set -euo pipefail
target=$1
cd "$(dirname "$0")"

unpack() { rm -rf "${1%.aar}" && unzip -q "$1" -d "${1%.aar}"; }

resources=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    unpack "$aar"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        # Debian's aapt reads no <id name="..."/> tag
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resources+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.fragment's R is committed; androidx.appcompat's is written as the main one below
    case $package in androidx.fragment|androidx.appcompat) ;; *) packages+=("$package") ;; esac
done
for aar in "$target"/test-aar/*.aar; do
    unpack "$aar"
done

# The manifest's own R is committed too, so the main R is written for androidx.appcompat instead.
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --custom-package androidx.appcompat \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
