#!/usr/bin/env bash
# Links the app's res and every AAR's res with Debian's aapt into target/resources.ap_, writes the
# libraries' R classes, and puts the AARs' classes on Maven's class paths (main and test).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/r-gen" && mkdir -p "$T/aar-x" "$T/r-gen" "$T/aapt" "$T/classes" "$T/test-classes"
resdirs=(); pkgs=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); x="$T/aar-x/$name"
  unzip -qo "$aar" -d "$x"
  dest="$T/test-classes"; [ -f "$T/aar/main/$name.aar" ] && dest="$T/classes"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$dest" -x 'module-info.class' 2>/dev/null || [ $? -eq 11 ]
  done
  # Only the main AARs' resources are linked.
  [ "$dest" = "$T/classes" ] || continue
  if [ -d "$x/res" ]; then
    # aapt 1 reads <id name=".."/> only as <item type="id" .../>, and API 29 has no android:lStar.
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#android:lStar#android_lStar#g' {} +
    find "$x/res" -name '*.xml' ! -path '*values*' -exec sed -i -e 's#android:lStar#android_lStar#g' {} +
    resdirs+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# API 29's aapt knows no foregroundServiceType "microphone"; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.solvevex.phonebuddy \
  --extra-packages "$extra" -F "$T/resources.ap_" -J "$T/r-gen"
# The app keeps its committed R.java; only the libraries' R classes are compiled here.
rm -f "$T/r-gen/com/solvevex/phonebuddy/R.java"
javac -nowarn -d "$T/classes" $(find "$T/r-gen" -name R.java)
cfg="$T/test-classes/com/android/tools"; mkdir -p "$cfg"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.solvevex.phonebuddy\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > "$cfg/test_config.properties"
