#!/usr/bin/env bash
# Android resources for a Maven-only build: unpacks the AARs onto the class paths, runs Debian's aapt
# (R.java + target/resources.ap_ for Robolectric), copies libGDX's desktop natives for this machine and
# builds the app's native library (src/main/jni) into NATIVE_DIR.
set -euo pipefail
: "${AAPT:=aapt}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
: "${APP_PACKAGE:?}" "${MANIFEST:?}" "${RES_DIR:?}" "${ASSETS_DIR:?}" "${TARGET:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}"
: "${NATIVE_DIR:=$TARGET/native}" "${JNI_DIR:=}" "${EXTRA_APP_PACKAGES:=}"

# 1. tools
need=()
command -v "$AAPT" >/dev/null 2>&1 || need+=(aapt)
[ -f "$FRAMEWORK_RES" ] || need+=(android-framework-res)
if [ -n "$JNI_DIR" ] && [ -d "$JNI_DIR" ] && [ ! -f /usr/include/jpeglib.h ] && [ ! -f /usr/include/$(gcc -dumpmachine)/jpeglib.h ]; then need+=(libjpeg-dev); fi
if [ ${#need[@]} -gt 0 ]; then
  if [ "$(id -u)" = 0 ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
  else
    echo "missing tools: run apt-get install ${need[*]}" >&2; exit 1
  fi
fi

extract() { # zip dest
  if command -v unzip >/dev/null 2>&1; then unzip -qo "$1" -d "$2"; else (mkdir -p "$2" && cd "$2" && jar xf "$1"); fi
}
list_zip() {
  if command -v unzip >/dev/null 2>&1; then unzip -Z1 "$1"; else jar tf "$1"; fi
}

# 2. AAR classes
for scope in main test; do
  aars="$TARGET/aar/$scope"; out="$TARGET/aar/$scope-unpacked"
  dest=$CLASSES_DIR; [ "$scope" = test ] && dest=$TEST_CLASSES_DIR
  mkdir -p "$out" "$dest" "$aars"
  for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir="$out/$name"
    sum=$(cksum < "$aar")
    if [ ! -f "$dir/.unpacked" ] || [ "$(cat "$dir/.unpacked")" != "$sum" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; extract "$aar" "$dir"
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
      : > "$dir/.classes.list"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        list_zip "$jar" | grep -v '/$' >> "$dir/.classes.list" || true
        extract "$jar" "$dest"
      done
      echo "$sum" > "$dir/.unpacked"
    fi
  done
  for dir in "$out"/*/; do
    [ -d "$dir" ] || continue
    name=$(basename "$dir")
    if [ ! -f "$aars/$name.aar" ]; then
      [ -f "$dir/.classes.list" ] && while read -r f; do rm -f "$dest/$f"; done < "$dir/.classes.list"
      rm -rf "$dir"
    fi
  done
done
rm -rf "$CLASSES_DIR/META-INF" 2>/dev/null || true

# 3. lStar shim (android:lStar is newer than Debian's framework-res)
mkdir -p "$TARGET/aapt/shim/res/values"
cat > "$TARGET/aapt/shim/AndroidManifest.xml" <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
cat > "$TARGET/aapt/shim/res/values/attrs.xml" <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
X
"$AAPT" package -f -x -M "$TARGET/aapt/shim/AndroidManifest.xml" -S "$TARGET/aapt/shim/res" \
  -I "$FRAMEWORK_RES" -F "$TARGET/aapt/android-shim.apk" > "$TARGET/aapt/shim.log" 2>&1 \
  || { cat "$TARGET/aapt/shim.log"; exit 1; }

# 4. aapt
res_args=(-S "$RES_DIR"); pkgs=()
for dir in "$TARGET/aar/main-unpacked"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
[ -n "$EXTRA_APP_PACKAGES" ] && pkgs+=($EXTRA_APP_PACKAGES)
extra=$(IFS=:; echo "${pkgs[*]}")
asset_args=(); [ -d "$ASSETS_DIR" ] && asset_args=(-A "$ASSETS_DIR")
rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" -I "$TARGET/aapt/android-shim.apk" \
  "${res_args[@]}" "${asset_args[@]}" --extra-packages "$extra" \
  -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_" > "$TARGET/aapt/aapt.log" 2>&1 \
  || { cat "$TARGET/aapt/aapt.log"; exit 1; }

# 5. native libraries for the JVM tests: libGDX's desktop natives under the names the app loads, and photobooth
mkdir -p "$NATIVE_DIR"
case "$(uname -m)" in
  aarch64|arm64) suffix=arm64 ;;
  x86_64|amd64) suffix=64 ;;
  *) suffix=64 ;;
esac
for jar in "$TARGET"/natives-jars/*.jar; do
  [ -e "$jar" ] || continue
  for lib in gdx gdx-box2d; do
    if list_zip "$jar" | grep -x "lib$lib$suffix.so" >/dev/null; then
      tmp=$(mktemp -d); extract "$jar" "$tmp" >/dev/null; cp "$tmp/lib$lib$suffix.so" "$NATIVE_DIR/lib$lib.so"; rm -rf "$tmp"
    fi
  done
done
if [ -n "$JNI_DIR" ] && [ -d "$JNI_DIR" ]; then
  jhome=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" "$JNI_DIR"/*.c -ljpeg -o "$NATIVE_DIR/libphotobooth.so"
fi
