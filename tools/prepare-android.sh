#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every AAR into the output folder,
# links the library's resources with the AARs' by Debian's aapt and writes R for each package, and
# the test_config.properties that Robolectric reads.
# Usage: prepare-android.sh <project dir> <build dir> <framework-res.apk>
set -euo pipefail
base=$1; out=$2; framework=$3
aars=$out/aars; work=$out/aar-unpacked; gen=$out/generated-sources/r
classes=$out/classes; ids=$out/aapt-ids/values
rm -rf "$work" "$gen" "$out/aapt-ids"
mkdir -p "$work" "$gen" "$classes" "$ids" "$out/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res" -S "$out/aapt-ids")
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 10 reads no aapt2-only syntax: rewrite it
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' \
      -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done

# Every @+id declared up front, so layouts may use @id/x before their @+id/x
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$base/src/main/res" "$work"/*/res 2>/dev/null | sed 's#@+id/##' | sort -u |
    sed -E 's#(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'
} > "$ids/ids.xml"

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" -J "$gen" -F "$out/resources.ap_" --custom-package com.dalrotix.lib

# Inner classes of R open, and an R for each AAR package whose classes reach the same ids
rfile=$gen/com/dalrotix/lib/R.java
sed -i -E 's/public static final class ([a-z_]+) \{/public static class \1 {/' "$rfile"
kinds=$(sed -n -E 's/^\s*public static class ([a-z_]+) \{/\1/p' "$rfile")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = com.dalrotix.lib ] && continue
  d=$gen/${pkg//.//}; mkdir -p "$d"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for k in $kinds; do echo "  public static class $k extends com.dalrotix.lib.R.$k {}"; done
    echo "}"
  } > "$d/R.java"
done

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.dalrotix.lib
EOF
