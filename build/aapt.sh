#!/usr/bin/env bash
# Compiles the app's resources with the libraries' ones (Debian's aapt v1) and writes:
#   target/generated-sources/r          R.java for the app and for each library package
#   target/resources.ap_                the resource table Robolectric loads
#   target/test-classes/com/android/tools/test_config.properties   where Robolectric finds them
# Arguments: the framework-res.apk to link against, then the class path (each jar with an .aar
# beside it is an Android library whose res/ and manifest are unpacked under target/aar/).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
framework=$1
classpath=$2
target=$top/target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/debug" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
IFS=: read -ra jars <<< "$classpath"
for jar in "${jars[@]}"; do
  aar=${jar%.jar}.aar
  [ -f "$aar" ] || continue
  name=$(basename "${jar%.jar}")
  out=$target/aar/$name
  mkdir -p "$out"
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$out" 2>/dev/null || true
  [ -f "$out/AndroidManifest.xml" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    # aapt v1 reads neither <id name="x"/> nor attributes newer than its framework (API 29).
    find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:(lStar|[a-zA-Z]*ScrollCapture[a-zA-Z]*)"\s*\/>/d' {} +
    res_args+=(-S "$out/res")
  fi
done

# The debug manifest the tests run with (Robolectric reads activities from the resource table):
# the app's, plus the empty ComponentActivity that Compose UI tests host their content in (what
# androidx.compose.ui:ui-test-manifest merges into debug builds).
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$top/src/main/AndroidManifest.xml" > "$target/debug/AndroidManifest.xml"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.telrelia\.app$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/debug/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
  -A "$top/src/main/assets" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$target/debug/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.telrelia.app
EOF
