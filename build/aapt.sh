#!/usr/bin/env bash
# Unpacks the support library's AARs (classes into target/classes), then makes R and the resources apk
# with Debian's aapt from src/main/res and each AAR's res. Args: aar-dir gen-dir target-dir framework-res.apk
set -eu
aars=$1 gen=$2 target=$3 framework=$4
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=() packages=()
for aar in "$aars"/*.aar; do
  out="$aars/$(basename "$aar" .aar)"
  if [ ! -d "$out" ]; then
    mkdir -p "$out" && unzip -qo "$aar" -d "$out"
    [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$target/classes"
  fi
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    res+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
done
manifest=src/main/AndroidManifest.xml
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -S src/main/res "${res[@]}" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.bellarex.psjoy
PROPS
