#!/bin/bash
# Resource step, run by Maven in generate-sources: unpacks the AARs (classes onto the class
# path, res/ linked with the app's), links all resources with Debian's aapt (R for the app,
# com.syvavex.base and each AAR package), writes Robolectric's test_config.properties and the
# stand-in certificate for the loop-back HTTPS servers.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
S=""; P="com.syvavex.base"
for f in $T/aars/*.aar; do
  n=$(basename $f .aar); mkdir -p $T/aar/$n; (cd $T/aar/$n && unzip -qo ../../../$f)
  [ -f $T/aar/$n/classes.jar ] && (cd $T/classes && unzip -qo ../aar/$n/classes.jar -x 'META-INF/*')
  if [ -n "$(ls $T/aar/$n/res 2>/dev/null)" ]; then
    S="$S -S $T/aar/$n/res"; P="$P:$(grep -o 'package="[^"]*"' $T/aar/$n/AndroidManifest.xml | cut -d'"' -f2)"
  fi
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -0 ogg --extra-packages $P -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.torvitec.pyramids
EOT
if [ ! -f $T/stub-trust.p12 ]; then
  SAN=$(grep -v '^#' stubs/hosts | awk '{for(i=2;i<=NF;i++) printf "dns:%s,", $i}')
  keytool -genkeypair -keystore $T/stub-server.p12 -storetype PKCS12 -storepass stubpass -alias stub \
    -keyalg RSA -dname CN=stub -validity 3650 -ext "SAN=${SAN%,}" >/dev/null 2>&1
  keytool -exportcert -keystore $T/stub-server.p12 -storepass stubpass -alias stub -file $T/stub.cer >/dev/null 2>&1
  keytool -importcert -noprompt -keystore $T/stub-trust.p12 -storetype PKCS12 -storepass stubpass -alias stub -file $T/stub.cer >/dev/null 2>&1
fi
