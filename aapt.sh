#!/bin/bash
# Unpacks the AARs, puts their classes on the class path and makes R.java for the app and
# for each library with resources, with the compiled resources that Robolectric reads.
set -e
t=$(realpath "$1"); cd "$(dirname "$0")"
res=(-S src/main/res); pk=()
mkdir -p "$t/classes" "$t/generated-sources/r"
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$a")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
  # androidx AARs (brought by play-services 17) redefine the support library's attributes: classes only
  case $(basename "$a") in androidx.*) continue;; esac
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res"); pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pk[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# the app keeps its own Manifest.java (the permission constant)
rm -f "$t/generated-sources/r/com/ixralor/goods/Manifest.java"
