#!/usr/bin/env bash
# Does what the Android Gradle plugin would: puts the libraries' classes on the class path (target/classes),
# makes R with Debian's aapt from the app's res merged with the AARs' res, and tells Robolectric where
# the manifest and the linked resources are. Run by Maven (exec-maven-plugin) in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res) packages=()
for jar in $t/aar/*.jar; do unzip -qo "$jar" -x 'META-INF/*' -d $t/classes &>/dev/null; done
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -x 'jni/*' 'prefab/*' -d "$d" &>/dev/null
    unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $t/classes &>/dev/null
    # Debian's aapt v1 knows neither <id name="x"/> in values nor the attribute android:lStar.
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=co.veldatec.screenlock
PROPS
