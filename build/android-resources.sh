#!/usr/bin/env bash
# The Android part of the Maven build (run in generate-sources): puts the AARs' classes on the class
# path, compiles the app's, Capacitor's and the AARs' res with Debian's aapt into the R classes and
# the resource table, and writes the config through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
capacitor=node_modules/@capacitor/android/capacitor/src/main
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)

rm -rf target/aar-res target/generated-sources/r
mkdir -p target/classes target/aar-res target/generated-sources/r target/test-classes/com/android/tools

res_dirs=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in target/aars/*.aar; do
    dir=target/aar-res/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qqo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" || true
    if [ -f "$dir/classes.jar" ]; then
        unzip -qqo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 with the API 29 framework knows neither the <id/> tag nor API 31's android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
            -e '/android:lStar/d' {} +
        res_dirs+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$packages"

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_merged_assets=$root/$capacitor/assets
android_custom_package=$app_package
PROPS
