#!/usr/bin/env bash
# Android half of the Maven build; exec-maven-plugin runs it in generate-sources,
# after maven-dependency-plugin has copied every AAR to target/aar/<scope>/<group>.<artifact>-<version>.aar
#  0. the sources (src/main/java and stubs/)
#     -> target/src, which kotlinc and javac compile; BuildConfig -> target/generated-sources/r
#  1. classes.jar of each non-test AAR (and jars inside its libs/) -> target/classes;
#     classes.jar of each test-scope AAR (androidx.test:monitor, ...) -> target/test-classes
#  2. Debian's aapt links src/main/res + every AAR's res against framework-res.apk:
#     R.java for the app and for every library package, and the resources apk
#  3. com/android/tools/test_config.properties tells Robolectric where they are (binary resources)
set -euo pipefail
command -v aapt >/dev/null || { echo "android-res.sh: needs Debian packages aapt and android-framework-res" >&2; exit 1; }
base=$(cd "$(dirname "$0")" && pwd)
target=${1:-$base/target}
out=$target/android
gen=$target/generated-sources/r
mkdir -p "$out/assets" "$gen/com/norronix/workspace" "$target/classes" "$target/test-classes/com/android/tools"

rm -rf "$target/src"; mkdir -p "$target/src"
for dir in "$base/src/main/java" "$base"/stubs/*/; do if [ -d "$dir" ]; then cp -r "$dir"/. "$target/src/"; fi; done

cat > "$gen/com/norronix/workspace/BuildConfig.java" <<JAVA
package com.norronix.workspace;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.norronix.workspace";
    public static final boolean home_show_nav_bar = true;
    public static final boolean enable_login = true;
    public static final boolean home_show_home_toolbar = true;
    public static final boolean home_show_host_meeting = true;
    public static final boolean home_show_my_meeting = true;
    public static final boolean enable_webconference = true;
}
JAVA

libs=()
for aar in "$target"/aar/*/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  if [[ $aar == "$target/aar/test/"* ]]; then
    unzip -qo "$dir/classes.jar" -d "$target/test-classes"
  else
    unzip -qo "$dir/classes.jar" -d "$target/classes"; libs+=("$dir")
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
  fi
done
rm -rf "$target/classes/META-INF/"*.version "$target/classes/META-INF/"*.kotlin_module

res=(-S "$base/src/main/res")          # first -S wins, libraries are added as overlays
pkgs=()
for aar in "${libs[@]}"; do
  if [ -d "$aar/res" ]; then res+=(-S "$aar/res"); fi
  # R.txt lists the fields of the library's own R class (empty: the library has none)
  if [ -s "$aar/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

cp "$base/src/main/AndroidManifest.xml" "$out/AndroidManifest.xml"   # the app's manifest is the merged manifest
aapt package -f -m --auto-add-overlay \
  -M "$out/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" \
  -J "$gen" --extra-packages "$extra" \
  -F "$out/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/AndroidManifest.xml
android_merged_assets=$out/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.norronix.workspace
PROPS
