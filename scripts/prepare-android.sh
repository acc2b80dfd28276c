#!/usr/bin/env bash
# Unpacks the AARs and androidx jars that Maven copied to target/libs onto the class paths, then
# makes the resource apk and the libraries' R classes with aapt, and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
[ -f $T/.android-prepared ] && [ $T/.android-prepared -nt pom.xml ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $T/.android-prepared)" ] && exit 0
unpack() { # $1: folder of copied libraries, $2: classes folder
  mkdir -p "$2"
  for f in "$1"/*; do
    n=$(basename "$f"); n=${n%.*}
    if [[ $f == *.aar ]]; then
      rm -rf $T/aar/$n; mkdir -p $T/aar/$n; unzip -q -o "$f" -d $T/aar/$n
      for j in $T/aar/$n/classes.jar $T/aar/$n/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$2" || [ $? = 11 ]; fi
      done
    else
      unzip -q -o "$f" -d "$2" || [ $? = 11 ]
    fi
  done
}
unpack $T/libs/main $T/classes
unpack $T/libs/test $T/test-classes
rm -f $T/classes/META-INF/MANIFEST.MF $T/test-classes/META-INF/MANIFEST.MF
# aapt 1 reads neither <id name=".."/> nor android:lStar
res=() pkgs=()
for d in $T/aar/*/; do
  if [ -d $d/res ]; then
    find $d/res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S $d/res)
  fi
  if [ -f $d/R.txt ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"); fi
done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f --auto-add-overlay --no-crunch -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.apk
rm -f $T/generated-sources/r/xyz/obdanix/applib/R.java  # the app's R is src/main/java's
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=xyz.obdanix.applib
PROPS
touch $T/.android-prepared
