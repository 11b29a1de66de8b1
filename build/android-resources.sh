#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the library AARs that copy-dependencies put in
# target/aar, puts their classes on the class path, and has Debian's aapt make R and the resource
# package that Robolectric reads (test_config.properties).
# Usage: build/android-resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
target=$PWD/target
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$gen"

res_args=()
packages=()
# What Debian's aapt v1 (API 29) rejects in material 1.6 and constraintlayout 2.0 resources:
# configurations newer than API 29, a format on the framework's android: attributes, and an @id
# used before the layout that gives it (declared here as an id item).
patch_res() {
  rm -rf "$1"/*-v3[0-9]
  [ -f "$1/values/values.xml" ] && sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g; s/(<attr name="android:[A-Za-z]+") format="[^"]*"/\1/g; s|<dimen name="([A-Za-z0-9_]+)">([0-9.]+%)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|' "$1/values/values.xml"
  local ids
  ids=$(comm -23 <(grep -rhoE '"@id/[A-Za-z0-9_]+"' "$1"/layout* 2>/dev/null | tr -d '"' | sed 's|@id/||' | sort -u) \
    <(grep -rhoE '<item [^>]*type="id"[^>]*name="[A-Za-z0-9_]+"|<item [^>]*name="[A-Za-z0-9_]+"[^>]*type="id"' "$1" \
      | sed -E 's/.*name="([A-Za-z0-9_]+)".*/\1/' | sort -u))
  [ -n "$ids" ] && { echo '<resources>'; printf '<item type="id" name="%s"/>\n' $ids; echo '</resources>'; } > "$1/values/forward_ids.xml"
  return 0
}

# unpack <aar folder> <class output>
unpack() {
  for aar in "$target/aar/$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    local dir=$unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
      done
      [ -d "$dir/res" ] && patch_res "$dir/res"
    fi
    if [ "$1" = main ]; then
      [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$gen" --custom-package org.quavilia.taxi42.mobile.driver \
  --extra-packages "$extra" -F "$target/resources.ap_"

# R classes that the tree already holds (androidx/fragment/R.java) stay as committed.
(cd src/main/java && find . -name R.java) | while read -r r; do rm -f "$gen/$r"; done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=org.quavilia.taxi42.mobile.driver
EOF
