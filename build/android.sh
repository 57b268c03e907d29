#!/usr/bin/env bash
# Does for Maven what the Android build would: puts the classes of the AARs that Maven fetched
# (target/aar-main, target/aar-test) on the class path, and runs Debian's aapt over the app's
# resources and the AARs' ones. aapt writes R.java for the app and for each library package, and
# links the resources into an APK that Robolectric loads through test_config.properties.
# Usage: android.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # folder of AARs, class output folder
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qqo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' >/dev/null 2>&1 || true
        done
    done
    return 0
}
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
unpack "$target/aar-main" "$target/classes"
[ -d "$target/aar-test" ] && unpack "$target/aar-test" "$target/test-classes"

resources=()
packages=()
for aar in "$target"/aar-main/*/; do
    if [ -d "$aar/res" ]; then
        # aapt 1 knows ids only as <item type="id">, not the newer <id> tag, and API 29 has no
        # android:lStar (API 31).
        find "$aar/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's|<attr name="android:lStar"/>||g' {} +
        resources+=(-S "$aar/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
# aapt 1 links against API 29, which has no specialUse (API 34) service type: it gets a copy
# without it, and Robolectric reads the manifest itself.
grep -v 'android:foregroundServiceType="specialUse"' "$root/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$target/AndroidManifest.xml" -S "$root/src/main/res" "${resources[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.ixverix.k7iii94n8nkzami3r5v69
PROPS
