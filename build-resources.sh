#!/usr/bin/env bash
# Called by the build (pom.xml) in target/: unpacks each .aar's classes into classes/, links every
# library's res/ with the app's into the one resource table Robolectric loads (app.apk), writes the
# libraries' R classes into r/, and makes the hosts file and certificate for the stand-in (stubs/).
set -e
base=$1 framework=$2
rm -rf aar-x flat r; mkdir -p aar-x flat r classes
link=
for a in aar/*.aar; do
  n=$(basename "$a" .aar); d=aar-x/$n
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
  # core-splashscreen's values-v31 sets android:windowSplashScreen* (API 31), which Debian's
  # aapt2 (API 29) does not know; it is left out of the link.
  rm -rf "$d/res/values-v31"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o "flat/$n.zip"
    link="$link -R flat/$n.zip"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    # androidx.fragment.R is committed, so it is not written again
    [ "$p" = androidx.fragment ] || link="$link --extra-packages $p"
  fi
done
aapt2 compile --dir "$base/src/main/res" -o flat/app.zip
aapt2 link -o app.apk -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay $link -R flat/app.zip --java r
rm r/ir/brivivio/app/R.java   # the committed one is compiled
mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=ir.brivivio.app\n' \
  "$PWD/app.apk" "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
echo '127.0.0.1 localhost portal.example updates.example academy.example' > hosts
[ -f stub.p12 ] || keytool -genkeypair -keystore stub.p12 -storepass changeit -alias stub -keyalg RSA \
  -dname CN=portal.example -ext SAN=dns:portal.example,dns:updates.example,dns:academy.example -validity 3650
