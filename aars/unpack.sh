#!/bin/sh
# Unpacks each AAR in $1/aar-files: res/ and the manifest to $1/aars/<name>/, the classes
# (classes.jar and libs/*.jar) to $1/classes.
set -e
target=$(cd "$1" && pwd)
mkdir -p "$target/aars" "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && unzip -q -o "$aar" 'AndroidManifest.xml' 'res/*' 'classes.jar' 'libs/*.jar' 2>/dev/null || true)
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 2>/dev/null || true)
  done
  rm -rf "$dir/classes.jar" "$dir/libs"
  # Debian's aapt knows the framework attributes up to Android 10; android:lStar is newer.
  [ -d "$dir/res" ] && grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/<attr name="android:lStar"\/>/d'
  touch "$dir/.done"
done
