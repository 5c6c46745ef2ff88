#!/bin/bash
# Makes R and the resource package (target/app.ap_) with Debian's aapt, from src/main/res and the AARs' res.
set -euo pipefail
T=target; AARS=$T/aars; GEN=$T/generated-sources/r
mkdir -p "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); rm -rf "$AARS/$n"; mkdir -p "$AARS/$n"; unzip -qo "$f" -d "$AARS/$n"
done
RES_ARGS=(); PKGS=()
for d in "$AARS"/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/classes/META-INF"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
MANIFEST=$(readlink -f src/main/AndroidManifest.xml); APK=$(readlink -f "$T")/app.ap_
aapt package -f -m -J "$GEN" -M "$MANIFEST" -S src/main/res "${RES_ARGS[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F "$APK" --extra-packages "$EXTRA"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zentatix.lib.privacy\n' \
  "$MANIFEST" "$APK" > "$T/test-classes/com/android/tools/test_config.properties"
