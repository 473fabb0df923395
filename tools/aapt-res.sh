#!/usr/bin/env bash
# Android resources + AAR unpacking for a Maven build (run by maven-antrun-plugin in
# generate-sources, after maven-dependency-plugin copied every AAR to <build>/aar-files).
#  - unpacks each AAR into <build>/aars/<artifactId>-<version>/
#  - links src/main/res with the res/ of every AAR using Debian's aapt (v1) against the
#    API-29 framework-res.apk, writing R.java for the app package and for every AAR package
#    (--extra-packages) into <build>/generated-sources/r and a resources package
#    <build>/app-resources.ap_ for Robolectric's binary resources mode
#  - writes <build>/test-classes/com/android/tools/test_config.properties for Robolectric
# The AARs' classes.jar are unzipped into target/classes by the antrun step after this script.
# Usage: aapt-res.sh <basedir> <build dir>
set -euo pipefail
base="$1"; build="$2"
aarfiles="$build/aar-files"
aars="$build/aars"
framework=/usr/share/android-framework-res/framework-res.apk
manifest="$base/src/main/AndroidManifest.xml"
rdir="$build/generated-sources/r"
apk="$build/app-resources.ap_"
cfgdir="$build/test-classes/com/android/tools"
stamp="$build/aapt-res.key"

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

# Skip all work when nothing that feeds it changed since the last run.
key=$( { ls -l --time-style=+%s "$aarfiles"; find "$base/src/main/res" "$manifest" "$0" -printf '%p %s %T@\n' | sort; } | sha1sum)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$key" ] && [ -f "$apk" ] && [ -d "$rdir" ] \
   && [ -f "$cfgdir/test_config.properties" ]; then
  exit 0
fi
rm -f "$stamp"
# AAR classes get unzipped into target/classes: start it afresh so classes of an AAR
# version that is no longer used do not linger (javac then recompiles everything).
rm -rf "$build/classes"

rm -rf "$aars"; mkdir -p "$aars"
for f in "$aarfiles"/*.aar; do
  d="$aars/$(basename "$f" .aar)"; mkdir -p "$d"
  if command -v unzip >/dev/null; then unzip -q -o "$f" -d "$d"; else (cd "$d" && jar xf "$f"); fi
done

# Old aapt (v1) rejects three things that newer AARs contain (aapt2 accepts them):
#  <id name="x"/>                        -> <item type="id" name="x"/>
#  <attr name="android:foo" format=".."/> in a declare-styleable (a format on a framework
#     attr: "Attribute android:foo has already been defined") -> drop the format
#  "@id/x" in a layout naming an id declared (@+id/x) only further down ("No resource
#     found that matches the given name") -> "@+id/x", which means the same
find "$aars" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
  s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<attr\s+format="[^"]*"\s+name="(android:[^"]+)"}{<attr name="$1"}g;
  s{<attr\s+name="(android:[^"]+)"\s+format="[^"]*"}{<attr name="$1"}g;'
find "$aars" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's{="\@id/}{="\@+id/}g'

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

# -S order = priority (first wins): the app, then Material, then AppCompat, then the rest.
res_args=(-S "$base/src/main/res")
pkgs=()
for d in $(ls -d "$aars"/material-[0-9]*/ "$aars"/appcompat-[0-9]*/ 2>/dev/null
           ls -d "$aars"/*/ | grep -v -e '/material-[0-9]' -e '/appcompat-[0-9]'); do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # an R class is needed for every AAR with a non-empty R.txt (its code reads <package>.R)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ -n "$p" ]; then pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v -x "$app_pkg" | paste -s -d:)

rm -rf "$rdir"; mkdir -p "$rdir" "$cfgdir"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$manifest" -I "$framework" "${res_args[@]}" \
  -J "$rdir" --extra-packages "$extra" \
  -F "$apk"

# Robolectric 4.18.1 (org.robolectric.internal.DefaultManifestFactory) reads these three keys.
cat > "$cfgdir/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$app_pkg
PROPS
echo "$key" > "$stamp"
