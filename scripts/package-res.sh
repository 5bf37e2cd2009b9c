#!/usr/bin/env bash
# Unpacks the AARs listed by dependency:list ($1) into target/, adds their classes to the class path, runs aapt for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD/target gen=target/generated-sources/r
rm -rf target/aars "$gen"
mkdir -p "$gen" target/classes target/test-classes/com/android/tools
res=() pkgs=()
while IFS=: read -r group artifact type version scope file; do
  dir=$base/aars/$group.$artifact
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$file")
  out=$base/classes
  if [ "$scope" = test ]; then out=$base/test-classes; fi
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
  done
  if [ -d "$dir/res" ]; then  # Debian's aapt rejects <id name="x"/>
    find "$dir/res" -path '*/values*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done < <(grep -o '[^ ]*:aar:[^ ]*' "$1")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F target/resources.ap_
rm -f "$gen"/com/example/bluetoothalert/wear/R.java  # the hand-written R.java is the app's R
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
