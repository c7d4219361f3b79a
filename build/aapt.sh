#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each AAR in target/aar (classes into target/classes,
# resources beside them), then links the app's and the AARs' resources and assets with Debian's
# aapt into target/app.ap_, writes the androidx R classes and points Robolectric at the .ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar-x" "$out/generated-sources/aapt"
mkdir -p "$out/aar-x" "$out/classes" "$out/generated-sources/aapt" "$out/test-classes/com/android/tools"
res_args=() packages=()
for aar in "$out"/aar/*.aar; do
  dir="$out/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  [ -d "$dir/res" ] || continue
  # aapt v1 takes no <id name="x"/> shorthand.
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
  res_args+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$out/app.ap_" \
  -J "$out/generated-sources/aapt" --custom-package "${packages[0]}" --extra-packages "$extra"
printf 'android_resource_apk=%s\nandroid_merged_manifest=\n' "$PWD/$out/app.ap_" \
  > "$out/test-classes/com/android/tools/test_config.properties"
