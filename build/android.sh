#!/usr/bin/env bash
# Android part of the build, run by Maven (antrun) before compiling:
# jetifies the android.support AARs, unpacks every AAR's classes into target/classes (test-only AARs into
# target/test-classes), makes R for the app and each AAR package with Debian's aapt, and writes the
# resource package and test_config.properties that Robolectric reads.
# usage: android.sh <basedir> <framework-res.apk> <jetifier class path>
set -euo pipefail
base=$1 framework=$2 jetifier_cp=$3
t=$base/target
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  echo "aapt or $framework missing: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
for f in "$t"/jetify-in/*.aar; do
  [ -e "$f" ] || continue
  out=$t/aars/$(basename "$f")
  [ -f "$out" ] || java -cp "$jetifier_cp" "$base/build/Jetify.java" "$f" "$out"
done
unpack() { # aar, classes dir
  local dir=$t/aar/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    # aapt1 rejects <id name="x"/> in values
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
  mkdir -p "$2"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}
res=() pkgs=()
for f in "$t"/aars/*.aar; do
  unpack "$f" "$t/classes"
  dir=$t/aar/$(basename "$f" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for f in "$t"/test-aars/*.aar; do [ -e "$f" ] && unpack "$f" "$t/test-classes"; done
mkdir -p "$t/generated-sources/r" "$t/assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" -A "$t/assets" -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=net.evmebex.bokaiyun
PROPS
