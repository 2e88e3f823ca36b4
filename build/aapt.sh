#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes in target/aar-classes,
# and builds the resource apk and the libraries' R classes with Debian's aapt.
# Robolectric finds the apk through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
T=$root/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aar-classes" "$T/generated-sources/aapt" "$T/lstar"
mkdir -p "$T/aar" "$T/aar-classes" "$T/generated-sources/aapt" "$T/lstar/res/values" "$T/classes/com/android/tools"

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/aar-classes" && jar xf "$j")
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 wants <item type="id" name="x"/> where AARs write <id name="x"/>
    { grep -rlE '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[^/>]*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.recyclerview keeps the R.java committed in src/main/java
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.recyclerview ]; then
    packages+=("$pkg")
  fi
done
rm -rf "$T/aar-classes/META-INF"

# framework-res.apk (API 29) lacks android:lStar, which androidx.core's resources use
cat > "$T/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$T/lstar/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FRAMEWORK" -F "$T/lstar/lstar.apk"

first=${packages[0]}
extra=$(IFS=:; echo "${packages[*]:1}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -I "$T/lstar/lstar.apk" \
  -J "$T/generated-sources/aapt" --custom-package "$first" --extra-packages "$extra" \
  -F "$T/resources.apk" 2>"$T/aapt.log" || { cat "$T/aapt.log"; exit 1; }
grep -v 'beyond type entryCount' "$T/aapt.log" >&2 || true

cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.taldavel.mobilelib
EOF
