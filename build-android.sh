#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run from pom.xml after the AARs are copied:
# the AARs are unpacked,
# aapt links the app's and the libraries' resources into R.java and target/resources.ap_ (for Robolectric),
# R is compiled, the AARs' classes are gathered into jars, and Kotlin gets a copy of android-all
# without the Kotlin module metadata that Kotlin 1.7 cannot read.
set -euo pipefail
cd "$(dirname "$0")"
T=target
ANDROID_ALL="$1"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/aar-res $T/generated-sources/r $T/aars $T/aar-classes $T/test-aar-classes
mkdir -p $T/aar-res $T/generated-sources/r $T/classes $T/aar-classes $T/test-aar-classes $T/test-classes/com/android/tools
mkdir -p $T/aars
for f in $T/aar-files/*.aar; do unzip -qo "$f" -d "$T/aars/$(basename "$f" .aar)"; done

libres=()
packages=()
for d in $T/aars/*/; do
  name=$(basename "$d")
  unzip -qo "$d/classes.jar" -d $T/aar-classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/aar-classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" $T/aar-res/$name
    # aapt 10 rejects three forms that newer library resources use.
    find $T/aar-res/$name -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find $T/aar-res/$name -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    libres+=(-S $T/aar-res/$name)
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/aar-classes/META-INF/*.SF $T/aar-classes/META-INF/*.RSA
(cd $T/aar-classes && zip -qr ../aar-classes.jar .)

for f in $T/test-aar-files/*.aar; do
  unzip -p "$f" classes.jar > $T/test-aar-classes.tmp.jar
  unzip -qo $T/test-aar-classes.tmp.jar -d $T/test-aar-classes
done
rm -f $T/test-aar-classes.tmp.jar
(cd $T/test-aar-classes && rm -f ../test-aar-classes.jar && zip -qr ../test-aar-classes.jar .)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" -A src/main/assets \
  -I $FRAMEWORK -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
javac -nowarn --release 8 -d $T/classes $(find $T/generated-sources/r -name R.java)

if [ ! -f $T/android-all-kotlin.jar ]; then
  cp "$ANDROID_ALL" $T/android-all-kotlin.jar
  zip -qd $T/android-all-kotlin.jar 'META-INF/*.kotlin_module' || true
fi

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pelrerex.coolmath
PROPS
