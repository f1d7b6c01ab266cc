#!/bin/bash
# Called by pom.xml (initialize): puts the library AARs' classes on the class paths and links the
# resources with aapt into R classes and the resource APK that Robolectric loads.
set -e
T=target; FR=/usr/share/android-framework-res/framework-res.apk; A=$T/aapt
if [ ! -f $T/aars.done ]; then
  for kind in main:classes test:test-classes; do
    out=$T/${kind##*:}; mkdir -p $out
    for aar in $T/aars/${kind%%:*}/*.aar; do
      x=$T/unpacked/${kind%%:*}/$(basename $aar .aar); rm -rf $x; mkdir -p $x; unzip -q -o $aar -d $x
      for j in $x/classes.jar $x/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $out; done
    done
  done
  touch $T/aars.done
fi
rm -rf $A; mkdir -p $A/lstar/res/values $A/res $A/gen
# framework-res.apk predates android:lStar, which the library resources use.
echo '<manifest package="android"/>' > $A/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $A/lstar/res/values/attrs.xml
aapt package -f -x -M $A/lstar/AndroidManifest.xml -S $A/lstar/res -I $FR -F $A/lstar.apk
dirs=(-S src/main/res); pkgs=()
for x in $T/unpacked/main/*; do
  [ -d $x/res ] && [ -n "$(ls $x/res)" ] || continue
  cp -r $x/res $A/res/$(basename $x)
  # aapt v1 does not know aapt2's <id name="x"/> shorthand.
  grep -rl '<id name=' $A/res/$(basename $x) | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
  dirs+=(-S $A/res/$(basename $x))
  [ -s $x/R.txt ] && pkgs+=($(grep -o 'package="[^"]*"' $x/AndroidManifest.xml | cut -d'"' -f2))
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${dirs[@]}" \
  -I $FR -I $A/lstar.apk --extra-packages $extra -J $A/gen -F $T/resources.apk > $A/aapt.log 2>&1 || { grep -v 'beyond type entryCount' $A/aapt.log; exit 1; }
# The app's own R is the one in src/main/java.
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources; rm $A/gen/br/garneza/player/R.java; mv $A/gen $T/generated-sources/r
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=br.garneza.player\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.apk" > $T/test-classes/com/android/tools/test_config.properties
