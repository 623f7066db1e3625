#!/usr/bin/env bash
# Android part of the Maven build (called by the pom in generate-sources):
# 1. puts the classes of each library AAR on the class path (target/classes, test AARs in target/test-classes);
# 2. compiles src/main/res with the libraries' resources through Debian's aapt2 into target/app.ap_,
#    keeping the ids that the given com.jp.runtime.shell.R holds (package 0x70), and writes R.java for
#    com.jp.app and for each library package into target/generated-sources/r;
# 3. tells Robolectric where the resources and the manifest are.
set -euo pipefail
target=$(cd "$1" && pwd)
root=$(cd "$(dirname "$0")/../.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
mkdir -p "$work/res" "$target/classes" "$target/test-classes/com/android/tools"

unpack_classes() { # aar, destination
  local stamp="$work/stamps/$(basename "$1").$2"
  mkdir -p "$work/stamps"
  [ -e "$stamp" ] && [ "$stamp" -nt "$1" ] && return 0
  local tmp="$work/classes.jar"
  for jar in $(unzip -Z1 "$1" | grep -E '^(classes\.jar|libs/.*\.jar)$' || true); do
    unzip -p "$1" "$jar" > "$tmp"
    unzip -qo "$tmp" -d "$target/$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
  done
  touch "$stamp"
}

for aar in "$target"/aar/main/*.aar; do unpack_classes "$aar" classes; done
for aar in "$target"/aar/test/*.aar; do [ -e "$aar" ] && unpack_classes "$aar" test-classes; done

# Library resources. The framework that aapt2 links against is API 29: attributes it lacks are dropped.
packages=()
overlays=()
for aar in "$target"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -Z1 "$aar" | grep '^res/.' > /dev/null || continue
  lib="$work/lib/$name"
  if [ ! -e "$lib.flata" ] || [ "$aar" -nt "$lib.flata" ] || [ "$0" -nt "$lib.flata" ]; then
    rm -rf "$lib" && mkdir -p "$lib"
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$lib"
    # values of API levels above the framework's refer to attributes it does not have
    find "$lib/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    find "$lib/res" -name '*.xml' -exec sed -i -E '/android:(lStar|windowSplashScreen[A-Za-z]*)/d' {} +
    aapt2 compile --dir "$lib/res" -o "$lib.flata"
  fi
  overlays+=(-R "$lib.flata")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
done

aapt2 compile --dir "$root/src/main/res" -o "$work/res/app.flata"

# Stable ids: each name of the given com.jp.runtime.shell.R keeps its value in package com.jp.app.
awk '/static final class|public static final class/ { t=$5 }
     /public static int/ { gsub(/;/, ""); print "com.jp.app:" t "/" $4 " = " $6 }' \
  "$root/src/main/java/com/jp/runtime/shell/R.java" > "$work/stable-ids.txt"

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
# the runtime packages that name their own R (com.jp.runtime.shell.R is given)
packages+=(com.jp.runtime.shorts)
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt2 link -o "$target/app.ap_" -I "$framework" \
  --manifest "$root/src/main/AndroidManifest.xml" \
  --package-id 0x70 --allow-reserved-package-id --stable-ids "$work/stable-ids.txt" \
  --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
  --java "$target/generated-sources/r" "${assets[@]}" \
  "${overlays[@]}" -R "$work/res/app.flata"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.jp.app
EOF
