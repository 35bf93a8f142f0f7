#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class paths,
# then runs aapt once: R for the app and each library package, and the resource apk Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$base/target}
aars=$out/aars
exploded=$out/exploded-aars
rm -rf "$exploded" "$out/generated-sources/r"
mkdir -p "$exploded" "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$base/src/main/assets"

res_args=(-S "$base/src/main/res")
asset_args=(-A "$base/src/main/assets")
packages=()
for aar in $(find "$aars" -name '*.aar' | sort); do
  scope=$(basename "$(dirname "$aar")")
  dir=$exploded/$scope/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  classes=$out/classes
  [ "$scope" = test ] && classes=$out/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x "META-INF/*" > /dev/null 2>&1 || true
  done
  if [ "$scope" != test ]; then
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

# jQuery is outside code: it is taken from its webjar at build time, never committed
jq=$(find "$out/webjars" -name jquery.min.js 2>/dev/null | head -1 || true)
if [ -n "$jq" ]; then
  mkdir -p "$out/webjar-assets"
  cp "$jq" "$out/webjar-assets/jquery-1.11.1.min.js"
  asset_args+=(-A "$out/webjar-assets")
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.renronor.browser.app
PROPS
