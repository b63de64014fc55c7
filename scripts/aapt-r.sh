#!/usr/bin/env bash
# Takes classes.jar (and libs/) out of each AAR that Maven copied, into the classes folders, then makes
# R.java for the app and for every library package, and the resource APK that Robolectric loads,
# with Debian's aapt. $1 is the build folder.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes"
res=(-S "$root/src/main/res")
pkgs=()
for scope in main test; do
  classes=$target/classes; [ $scope = test ] && classes=$target/test-classes
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ $scope = test ] && [ -e "$target/aars/main/${aar##*/}" ] && continue
    d=${aar%.aar}
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml 2>/dev/null || true
      # aapt (v1) reads an id only in its item form, and its framework (API 29) lacks lStar.
      find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$classes"; done
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && pkgs+=("$p")
    [ -d "$d/res" ] && res+=(-S "$d/res")
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
