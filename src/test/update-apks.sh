#!/bin/sh
# Builds the update APKs that AppUpdateTest serves: the app's own manifest at versionCode 117,
# signed by the installed app's key and by another. $1 is the framework-res.apk to link against.
set -e
cd target
aapt package -f --replace-version --version-code 117 --version-name 0.1.17 \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res -I "$1" -F update-unsigned.apk
for key in app other; do
  rm -f $key.jks
  keytool -genkeypair -keystore $key.jks -storepass password -alias $key -dname CN=$key -keyalg RSA -validity 30
  jarsigner -keystore $key.jks -storepass password -signedjar update-$key.apk update-unsigned.apk $key
done
