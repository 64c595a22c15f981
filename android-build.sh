#!/bin/sh
# Build step for the Android parts (run by Maven in generate-sources):
# unpacks each AAR's classes onto the class path and runs Debian's aapt,
# which writes R.java and the resources .ap_ that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aarx
RES=""
PKGS=""
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar)
  d=$T/aarx/$n
  rm -rf "$d"
  mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  case $n in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d $out -x 'META-INF/*' || [ $? -eq 11 ]; }
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res $RES --extra-packages "${PKGS#:}" \
  -J $T/generated-sources/r -F $T/resources.ap_ $ASSETS
