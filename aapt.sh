#!/usr/bin/env bash
# Run by the Maven build (generate-sources). Puts the classes of the AndroidX AARs in target/aar
# into target/classes, links the app's resources with theirs through Debian's aapt into the
# resource file that Robolectric reads, and writes the AndroidX R classes and Robolectric's test
# config. The app's own R.java is the hand-written one in src/main/java.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
gen=$target/generated-sources/aapt
rm -rf "$target/aar-unpacked" "$gen"
mkdir -p "$target/aar-unpacked" "$target/classes" "$gen" "$target/test-classes/com/android/tools"
resources=() packages=()
for aar in "$target"/aar/*/*.aar; do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  [ -d "$dir/res" ] || continue
  # aapt v1 reads no <id name="..."/>.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  resources+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I "$target/aapt-android.jar" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
rm "$gen/com/selletro/app/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.selletro.app
EOF
