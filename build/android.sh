#!/usr/bin/env bash
# Android half of the Maven build: puts the classes inside each AAR on the classpath (Maven only
# sees the .aar files), makes R for the app and for every library that has resources with Debian's
# aapt, and writes the config that Robolectric reads to find the binary resources.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated/r
work=$target/aar/unpacked
rm -rf "$gen" "$work" "$target/res-fixed"
mkdir -p "$gen" "$work" "$target/classes" "$target/test-classes" "$target/assets"

unpack() { # aar, class output folder
    local dir="$work/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'
    done
    return 0
}

res_args=()
packages=()
for aar in "$target"/aar/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir="$work/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        # aapt v1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31).
        fixed="$target/res-fixed/$(basename "$aar" .aar)"
        mkdir -p "$fixed"
        cp -r "$dir/res/." "$fixed/"
        find "$fixed" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
        res_args+=(-S "$fixed")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aar/all/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# The app's Compose resources are read from the assets, as on a device.
rm -rf "$target/assets/composeResources"
mkdir -p "$target/assets/composeResources"
cp -r src/main/composeResources/. "$target/assets/composeResources/"

app_res=()
[ -d src/main/res ] && app_res=(-S src/main/res)
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$framework" \
    "${app_res[@]}" "${res_args[@]}" -A "$target/assets" -F "$target/resources.ap_" -m -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# androidx.core reads the lStar index under its android: name; it stands at the same index.
core_r="$gen/androidx/core/R.java"
sed -i -E 's#^(\s*public static (final )?int) ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1 ColorStateListItem_android_lStar = \3;#' "$core_r"
javac -nowarn -d "$target/classes" $(find "$gen" -name R.java) 2>&1 | grep -v '^Note:' || true

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$target/assets
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.bravitor.app
PROPS
