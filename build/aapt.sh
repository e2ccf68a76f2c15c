#!/usr/bin/env bash
# Called by the pom (antrun, phase generate-sources) after dependency:copy-dependencies has put
# the AARs in target/aar-files (compile/runtime) and target/test-aar-files (all, test included).
#  1. unpacks every AAR to target/aar/<name>/ and its classes.jar + libs/*.jar into
#     target/classes (test-only AARs: into target/test-classes), so javac and Robolectric see them;
#  2. runs Debian's aapt over src/main/res + every AAR's res/ (as overlays) and the merged
#     assets: R.java for the app and for every AAR package that has an R.txt, and a resources apk;
#  3. writes com/android/tools/test_config.properties (read by Robolectric) into target/test-classes.
# Usage: aapt.sh <basedir> <build dir>
set -euo pipefail

basedir=$1
target=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$basedir/src/main/AndroidManifest.xml
aars=$target/aar
gen=$target/generated-sources/r
assets=$target/merged-assets
apk=$target/resources.ap_
classes=$target/classes
test_classes=$target/test-classes
config_dir=$test_classes/com/android/tools

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

# unpack <aar> <classes dir>
unpack() {
    local dir=$aars/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    rm -rf "$2/META-INF"   # the jars' manifests; nothing of the project's is there yet
}

rm -rf "$aars" "$gen" "$assets"
mkdir -p "$aars" "$gen" "$assets" "$config_dir"
shopt -s nullglob
# test-aar-files holds every AAR; the test-only ones (androidx.test:monitor...) go to test-classes.
for f in "$target"/test-aar-files/*.aar; do
    [ -f "$target/aar-files/$(basename "$f")" ] || unpack "$f" "$test_classes"
done
res_args=(-S "$basedir/src/main/res")
packages=()
for f in "$target"/aar-files/*.aar; do
    unpack "$f" "$classes"
    aar=$aars/$(basename "$f" .aar)
    # res/: every non-empty one becomes an overlay; the app's own res (first -S) wins.
    if [ -d "$aar/res" ] && [ -n "$(find "$aar/res" -type f -print -quit)" ]; then
        res_args+=(-S "$aar/res")
    fi
    # assets/: merged into one folder; the app's own assets are copied last so they win.
    [ -d "$aar/assets" ] && cp -R "$aar/assets/." "$assets/"
    # An R class for the library's own package (its code reads its R's fields at run time).
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(manifest_package "$aar/AndroidManifest.xml")")
    fi
done
[ -d "$basedir/src/main/assets" ] && cp -R "$basedir/src/main/assets/." "$assets/"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
    -M "$manifest" \
    "${res_args[@]}" \
    -A "$assets" \
    -I "$framework" \
    -J "$gen" \
    --extra-packages "$extra" \
    -F "$apk"

cat > "$config_dir/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$(manifest_package "$manifest")
PROPS
