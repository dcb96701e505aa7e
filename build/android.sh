#!/bin/bash
# Unpacks the AARs (classes into target/classes) and links src/main/res (with the res of the AARs) against Debian's framework-res.apk: R classes for the app and
# for each library, the resource package that Robolectric loads, and test_config.properties pointing at it.
set -e
T="$1"; B="$(cd "$(dirname "$0")/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
GEN="$T/generated-sources/r"; mkdir -p "$GEN" "$T/test-classes/com/android/tools"
unpack() { # $1 aar, $2 folder for its classes
  local n="$T/aars/$(basename "$1" .aar)"
  [ -d "$n" ] && return
  mkdir -p "$n" "$2" && unzip -qq -o "$1" -d "$n"
  # Debian's aapt reads neither <id name=".."/> nor a format on an android: attribute, and its framework (API 29)
  # has no android:lStar: an own attribute keeps the R field's name (ColorStateListItem_android_lStar)
  find "$n/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[a-z]*" name="\(android:[a-zA-Z]*\)"/>#<attr name="\1"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} + 2>/dev/null || true
  find "$n/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
  for j in "$n"/classes.jar "$n"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -x 'META-INF/*' -d "$2"; done; return 0
}
for f in "$T"/aar-files/*.aar; do unpack "$f" "$T/classes"; done
for f in "$T"/aar-test-files/*.aar; do [ -f "$T/aar-files/$(basename "$f")" ] || unpack "$f" "$T/test-classes"; done
RES=(-S "$B/src/main/res"); PKGS=()
for f in "$T"/aar-files/*.aar; do d="$T/aars/$(basename "$f" .aar)"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
PKGS+=(com.lorlavan.tpvvinapplibrary)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$GEN" -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" \
  "${ASSETS[@]}" -I "$FW" --extra-packages "$EXTRA" -F "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/app.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=com.pelvera.android.framework
P
