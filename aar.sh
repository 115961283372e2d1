#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) as: sh aar.sh ${project.build.directory}
# 1. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test)
# 2. runs aapt v1 over src/main/res + every AAR's res/ -> R.java for the app and each library package,
#    and the resource apk target/app.ap_ that Robolectric loads (see test_config.properties)
set -e
T=$1
RES="" PKGS=""
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
for scope in main test; do
  out="$T/classes"; [ $scope = test ] && out="$T/test-classes"
  for aar in "$T"/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ -d "$d/res" ]; then  # aapt v1 does not know aapt2's <id name=".."/> shorthand
      find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      RES="$RES -S $d/res"
    fi
    [ -s "$d/R.txt" ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  done
done
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay $ASSETS \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $RES --extra-packages "${PKGS#:}" \
  -J "$T/generated-sources/r" -F "$T/app.ap_"
