#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar: puts each AAR's classes on
# the class path (target/classes), links every AAR's resources with the app's into one resource APK with
# Debian's aapt2, writes the R classes to target/generated-sources/r, and tells Robolectric where the
# manifest and the APK are.
set -euo pipefail
t=$PWD/target
rm -rf "$t/res" "$t/generated-sources/r"
mkdir -p "$t/res" "$t/classes/com/android/tools"
links=() packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
  [ -d "$dir/res" ] || continue
  # framework-res.apk is API 29 and has no android:lStar (API 31).
  sed -i '/android:lStar/d' "$dir/res/values/values.xml" 2>/dev/null || true
  aapt2 compile --dir "$dir/res" -o "$t/res/$name.zip"
  links+=(-R "$t/res/$name.zip")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt2 compile --dir src/main/res -o "$t/res/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --java "$t/generated-sources/r" --non-final-ids --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${links[@]}" "$t/res/app.zip" -o "$t/app.apk"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.apk
android_custom_package=app.barista
PROPS
