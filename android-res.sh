#!/bin/sh
# Unpacks the AARs that Maven copied to target/ (classes into target/classes or target/test-classes)
# and compiles src/main/res with the libraries' res into R.java files and the resource APK.
set -eu
R_PACKAGES=$1
cd target
LIB_RES=""
for aar in aars/*.aar test-aars/*.aar; do
  [ -e "$aar" ] || continue
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../${aar##*/}")
  case $aar in test-aars/*) out=test-classes ;; *) out=classes ;; esac
  mkdir -p "$out" && (cd "$out" && jar xf "../$dir/classes.jar")
  if [ "$out" = classes ] && [ -d "$dir/res" ]; then LIB_RES="$LIB_RES -S $dir/res"; fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $LIB_RES \
  -A ../src/main/assets --extra-packages "$R_PACKAGES" -J generated-sources/r -F resources.ap_
# The app's own it/csp/temporalert/Manifest.java names the permissions; aapt's copy would clash with it.
rm -f generated-sources/r/it/csp/temporalert/Manifest.java
