#!/usr/bin/env bash
# Run by the pom (generate-sources): unpacks the aars that maven-dependency-plugin copied to
# target/aar, puts the support libraries' classes into target/classes, makes R.java and the
# resource apk with aapt, and writes the test_config.properties by which Robolectric finds them.
set -e
T=target
for a in $T/aar/*/*.aar; do rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=
for d in $T/aar/main/*/; do
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.mediacompat:android.support.transition:android.support.v7.recyclerview \
  -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=se.valledex.wt\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
