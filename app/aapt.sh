#!/bin/sh
# Makes R.java (the app's package, com.zendavel.videocall and every library package, all with the
# same ids) and the resource package that Robolectric loads. Args: src/main, unpacked AARs, R
# output folder, resource package.
set -e
main="$1"; aars="$2"; out="$3"; apk="$4"
res="-S $main/res"
pkgs="com.zendavel.videocall"
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
rm -rf "$out" && mkdir -p "$out"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk $res \
  --extra-packages "$pkgs" -J "$out" -F "$apk"
