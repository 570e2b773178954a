#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin wrote the paths of all
# resolved AARs to target/aars.txt. Maven never puts an AAR on a class path, so: unzip each AAR, copy its
# classes.jar (and libs/*.jar) into target/classes, then compile src/main/res plus every AAR's res/ with one
# aapt (v1) run into target/resources.ap_ (read by Robolectric through
# src/test/resources/com/android/tools/test_config.properties) and R.java for the app and for each library
# package whose code uses an R class, all with the same ids.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
rm -rf "$gen" target/aars && mkdir -p "$gen" target/aars target/classes
dirs=(-S src/main/res) pkgs=()
aars=$(< target/aars.txt)
for aar in ${aars//:/ }; do
  d=target/aars/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt2-only syntax that aapt v1 rejects: <id name=".."/>, a format on a re-used android: attr,
    # and "@id/x" used before the "@+id/x" that declares it
    find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g;
      s/<attr format="[^"]*" name="android:/<attr name="android:/g; s/"@id\//"@+id\//g' {} +
    dirs+=(-S "$d/res")
  fi
  pkg=$(grep -o '[[:space:]]package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if grep -qa "${pkg//.//}/R\\$" <(unzip -p "$d/classes.jar"); then pkgs+=("$pkg"); fi
done
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${dirs[@]}" "${assets[@]}" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
