#!/usr/bin/env bash
# Puts library AARs on Maven's class path and makes R and the resource APK with Debian's aapt (v1).
# Arguments: basedir, build directory, file listing the main AARs, file listing the test AARs.
# EXTRA_R_PACKAGES (a:b:c) adds R classes for library packages that the app's code reads.
set -euo pipefail
base=$1; out=$2; mainlist=$3; testlist=$4
fwres=/usr/share/android-framework-res/framework-res.apk
unpack() { # kind list classesdir
  local kind=$1 list=$2 dest=$3 n=0 aar dir name
  if [ -f "$out/aar/$kind.files" ]; then
    while IFS= read -r f; do rm -f "$dest/$f"; done < "$out/aar/$kind.files"
  fi
  rm -rf "$out/aar/$kind"; mkdir -p "$out/aar/$kind" "$dest"; : > "$out/aar/$kind.files"
  [ -s "$list" ] || return 0
  local IFS=':'; read -r -a aars < "$list" || true; unset IFS
  for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    n=$((n + 1)); name=$(basename "$aar" .aar); dir=$(printf '%s/aar/%s/%03d-%s' "$out" "$kind" "$n" "$name")
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -Z1 "$jar" | grep -v '/$' | grep -vE '^META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$' >> "$out/aar/$kind.files" || true
      unzip -qq -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || [ $? -eq 1 ] || [ $? -eq 11 ]
    done
  done
}
unpack main "$mainlist" "$out/classes"
unpack test "$testlist" "$out/test-classes"
resargs=(-S "$base/src/main/res"); pkgs=()
for dir in "$out"/aar/main/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resargs+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -f "$dir/classes.jar" ] && [ "$(unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$")" != 0 ]; then pkgs+=("$pkg"); fi
done
[ -n "${EXTRA_R_PACKAGES:-}" ] && pkgs+=(${EXTRA_R_PACKAGES//:/ })
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$out/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fwres" \
  "${resargs[@]}" "${assets[@]}" -J "$out/generated-sources/aapt" -F "$out/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
