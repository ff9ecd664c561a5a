#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each unpacked AAR's classes into
# target/classes and makes R for the app and for every library with resources, plus the
# resource apk that Robolectric loads, with Debian's aapt.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r libres
S=() P=()
for a in aar/*.aar; do
  d=aar/$(basename "$a" .aar)
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes -x 'META-INF/MANIFEST.MF'
  [ -d "$d/res" ] || continue
  n=libres/$(basename "$d")
  rm -rf "$n" && cp -r "$d/res" "$n"
  # aapt v1 reads neither <id name=".."/> nor android:lStar (API 31, absent from framework-res).
  find "$n" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  S+=(-S "$n")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J generated-sources/r -F resources.ap_
