#!/usr/bin/env bash
# Unpacks the support-library AARs into target/classes and makes R for the app and each library
# package with aapt, linked against Debian's framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar/unpacked
mkdir -p "$out" target/classes target/generated-sources/r
res_dirs=()
pkgs=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/$name"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -J target/generated-sources/r -M src/main/AndroidManifest.xml -A src/main/assets \
  -S src/main/res "${res_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
