#!/usr/bin/env bash
# Android packaging steps that Maven has no plugin for; pom.xml runs this in the initialize phase.
# 1. Unpacks every AAR that maven-dependency-plugin copied to target/aars: its classes.jar and
#    libs/*.jar into target/classes, so kotlinc, kapt, javac and surefire see them.
# 2. Links src/main/res with the libraries' res through aapt2 into target/resources.ap_, the
#    resource package Robolectric reads, and writes R.java for the libraries' packages into
#    target/generated-sources/r. The ids of the committed R.java files are kept (stable ids), and
#    the R classes that are committed are not generated a second time.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
work=$target/android
gen=$target/generated-sources/r
mkdir -p "$work/aar" "$work/flat" "$target/classes" "$target/test-classes"
# aapt2 links against Android 13's resource table (unpacked by pom.xml from android-all 13), stored
# uncompressed in an apk. Debian's framework-res.apk (API 29) lacks android:lStar, which
# androidx.core's resources reference.
framework=$work/framework.apk
[ -f "$framework" ] || (cd "$work/framework" && zip -q -0 "../framework.apk" AndroidManifest.xml resources.arsc)

# Remove app classes of an earlier build: dagger skips writing a factory whose class already exists.
rm -rf "$target/classes/com/example" "$target/classes/com/alipay"

packages=()
libs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    rm -f "$target/classes/META-INF/MANIFEST.MF"
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    flat=$work/flat/$name.zip
    [ -f "$flat" ] || aapt2 compile --dir "$dir/res" -o "$flat"
    libs+=(-R "$flat")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# Stable ids from the committed R.java files (field Theme_Xget stands for style Theme.Xget).
stable=$work/stable-ids.txt
find src/main/java -name R.java | while read -r r; do
  awk '/static final class [a-z]+ /{type=$5} /public static int [A-Za-z_0-9]+ = 0x/{
         name=$4; if (type=="style") gsub("_", ".", name); sub(";", "", $6);
         print "com.example.xget:" type "/" name " = " $6 }' "$r"
done > "$stable"

rm -f "$work/flat/app.zip"
aapt2 compile --dir src/main/res -o "$work/flat/app.zip"
rm -rf "$gen" && mkdir -p "$gen"
aapt2 link -o "$target/resources.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml \
  --java "$gen" --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)" \
  --stable-ids "$stable" --auto-add-overlay "${libs[@]}" "$work/flat/app.zip"
find src/main/java -name R.java | sed 's|^src/main/java/||' | while read -r r; do rm -f "$gen/$r"; done

# Robolectric reads the manifest and resource package from this file on the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.example.xget
EOF
