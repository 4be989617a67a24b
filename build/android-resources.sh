#!/usr/bin/env bash
# Puts the AARs' classes on Maven's class paths and makes R and the resource package with Debian's aapt.
# Run by the build (generate-sources) after maven-dependency-plugin copied the AARs to target/aar/{main,test}.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/aapt"
mkdir -p "$t/aar-x" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets"
args=(); pkgs=()
for aar in "$t"/aar/test/*.aar; do
  n=$(basename "$aar" .aar); d=$t/aar-x/$n
  unzip -qo "$aar" -d "$d"
  out=$t/test-classes
  [ -f "$t/aar/main/$n.aar" ] && out=$t/classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = "$t/classes" ] || continue
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # Debian's aapt v1 knows neither aapt2's <id name="x"/> shorthand nor API 31's android:lStar.
    find "$d/res" -name '*.xml' -exec perl -0pi -e 's#<id name="([^"]+)"\s*/>#<item name="$1" type="id"/>#g; s#^.*android:lStar.*\n##mg' {} +
    args+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/app.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.solretia.myapp
PROPS
