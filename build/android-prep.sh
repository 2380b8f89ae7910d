#!/bin/bash
# Builds the Android side of the Maven build (see README.md). Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR
# to target/aars/<artifactId>-<version>.aar.  Args: <basedir> <target dir>
set -euo pipefail
B=$1; T=$2
AARS=$T/aars-x; CLS=$T/classes; LRES=$T/lres; GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$AARS" "$LRES" "$GEN"; mkdir -p "$AARS"
for a in "$T"/aars/*.aar; do n=$(basename "$a" .aar); unzip -qo "$a" -d "$AARS/$n"; done
mkdir -p "$CLS" "$LRES" "$GEN" "$T/test-classes/com/android/tools"

pkgs=(); resargs=()
for d in "$AARS"/*/; do
  n=$(basename "$d")
  # code: classes.jar and libs/*.jar go straight into target/classes (on every class path Maven builds)
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$CLS"; fi
  done
  # package name, for an R class of that package
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
  # resources, rewritten for Debian's aapt 1
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    cp -r "$d"res "$LRES/$n"
    find "$LRES/$n" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d'
    resargs+=(-S "$LRES/$n")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

# Debian's framework-res is API 29: aapt gets a copy of the manifest without the attribute values it
# does not know (localeConfig, API 33; foregroundServiceType microphone/shortService, API 30/34).
# Robolectric reads the real manifest.
mkdir -p "$T/aapt"
sed -e 's/ android:localeConfig="[^"]*"//' -e 's/ android:foregroundServiceType="[^"]*"//' \
  "$B/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$T/aapt/AndroidManifest.xml" -S "$B/src/main/res" "${resargs[@]}" \
  -I "$FRAMEWORK" -J "$GEN" -F "$T/resources.ap_" --extra-packages "$extra"
# the release that the updates stand-in offers (stubs/, UpdatesStub signs it): the same app at the next version
aapt package -f --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" -S "$B/src/main/res" "${resargs[@]}" \
  -I "$FRAMEWORK" -F "$T/test-classes/update-release.apk" --version-code 104 --version-name 0.1.103 --replace-version
# the app's own R.java is committed with fixed ids (res/values/public.xml pins them): compile that one
rm -f "$GEN/org/belvotro/app/R.java"

# Robolectric (binary resources mode) reads /com/android/tools/test_config.properties from the test
# class path; 4.18.1's DefaultManifestFactory reads only these three keys (assets: put them in the apk, aapt -A)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=org.belvotro.app
PROPS
echo "android-prep: $(ls -d "$AARS"/*/ | wc -l) AARs, $(echo "$extra" | tr : '\n' | wc -l) R packages"
