#!/bin/sh
# Run by exec-maven-plugin in generate-sources, cwd = project basedir.
# 1) classes.jar of every AAR -> target/classes (main AARs) / target/test-classes (test-only AARs)
# 2) aapt: R.java (public static final ids) + binary resource apk for Robolectric
# 3) com/android/tools/test_config.properties (absolute paths) for Robolectric
set -eu
B=$PWD
T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk

explode() { # $1 = dir holding *.aar (from dependency:copy-dependencies), $2 = class dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    tmp=$T/aar/x/$(basename "$aar" .aar)
    rm -rf "$tmp" && mkdir -p "$tmp"
    (cd "$tmp" && jar xf "$aar" classes.jar)
    if [ -f "$tmp/classes.jar" ]; then (cd "$2" && jar xf "$tmp/classes.jar"); fi
  done
  rm -rf "$2/META-INF"
}
explode "$T/aar/main" "$T/classes"
explode "$T/aar/test" "$T/test-classes"

mkdir -p "$T/generated-sources/r"
aapt package -f -m \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.apk"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.velrotro.gpms365
PROPS
