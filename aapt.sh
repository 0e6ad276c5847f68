#!/usr/bin/env bash
# Called by the build with the resolved AAR paths (colon-separated). Maven puts no AAR on a class path,
# so their classes go into target/classes, and Debian's aapt links their resources with ours into R
# and the resource table that Robolectric loads.
set -euo pipefail
T=target
X=$T/aar
rm -rf "$X" && mkdir -p "$X/r" "$T/classes" "$T/test-classes/com/android/tools"
S=() P=()
IFS=: read -ra AARS <<< "$1"
for a in "${AARS[@]}"; do
  d=$X/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'; done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects aapt2's <id name="x"/> shorthand.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id (name="[^"]*") */>#<item type="id" \1/>#g' {} +
    S+=(-S "$d/res")
  fi
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$X/r" -F "$T/resources.ap_"
javac --release 17 -nowarn -d "$T/classes" $(find "$X/r" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
