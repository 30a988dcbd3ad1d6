#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies (one folder each, classes into target/classes), then packages
# src/main/res with every AAR's res into a resource apk and generates R (Debian's aapt).
# Usage: aapt.sh <aar-files-dir> <unpacked-aars-dir> <gen-dir> <out.ap_> <classes-dir>
set -euo pipefail
files=$1 aars=$2 gen=$3 out=$4 classes=$5
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$gen" "$aars" "$classes"
for f in "$files"/*; do
  d="$aars/$(basename "${f%.*}")"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  fi
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d "$classes" -x "META-INF/*" || [ $? = 11 ]; }
done
args=() pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --auto-add-overlay --extra-packages "$extra" -F "$out"
