#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs that Maven copied to target/aar (their classes go to
# target/classes, where the Kotlin compile and the tests find them) and makes R and target/lanmetia.ap_ with aapt.
set -euo pipefail
r=$1 x=target/aar-unpacked
rm -rf "$x" && mkdir -p "$x" "$r" target/classes
res=() pkgs=()
for aar in target/aar/*.aar; do
  d=$x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*'
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/lanmetia.ap_
