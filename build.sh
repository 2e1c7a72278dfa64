#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven cannot unpack an aar: this puts the classes of the Android
# libraries (target/aar, copied there by maven-dependency-plugin) into target/classes, and those of
# the test-only androidx.test ones into target/test-classes; then Debian's aapt makes R.java for the
# app and appcompat, and the resource apk that Robolectric reads (src/test/resources/com/android/tools).
set -eu
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r aar/res
for aar in aar/*.aar; do
  case $(basename "$aar") in androidx.*) out=test-classes ;; *) out=classes ;; esac
  unzip -qo "$aar" classes.jar -d aar/x
  unzip -qo aar/x/classes.jar -d "$out"
done
unzip -qo aar/com.android.support.appcompat-v7-*.aar 'res/*' -d aar/res
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res -S aar/res/res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F snipersimulator.ap_
