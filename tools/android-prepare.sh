#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): puts the classes of every AAR
# that target/aars holds on the class path (target/classes), makes R for the app and for every
# AAR with Debian's aapt, and tells Robolectric where the manifest and the resources are.
# Usage: android-prepare.sh <project dir> <framework-res.apk>
set -euo pipefail
base=$1
framework=$2
target=$base/target
work=$target/aar-x
gen=$target/generated-sources/r
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

packages=()
res_dirs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" </dev/null 2>/dev/null || true
    if [ -f "$dir/classes.jar" ]; then
      # Exit code 11: the jar holds only META-INF; kotlin_module files are kept for kotlinc.
      unzip -q -o "$dir/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$target/classes" </dev/null 2>/dev/null || [ $? -eq 11 ]
    fi
    if [ -d "$dir/res" ]; then
      # aapt 1 is older than these resources: no <id name=>, no android:lStar, no -v31+ folders
      # but layouts (Glance inflates its -v31/-v33 layouts on SDK 35; they use only old attributes).
      find "$dir/res" -maxdepth 1 -type d -regextype posix-extended \
        -regex '.*/(anim|animator|color|drawable|font|interpolator|mipmap|raw|transition|values|xml)[^/]*-v(3[1-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_" </dev/null

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.weltalio.app\n' \
  "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
