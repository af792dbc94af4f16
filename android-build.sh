#!/bin/bash
# Run by Maven at generate-sources: puts the classes of the AndroidX AARs that Maven copied into
# target/aar (test-only ones into target/aar-test) on the class path, and builds R and the
# resource package (target/resources.ap_) with Debian's aapt; Robolectric reads the package.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-res"
unpack() {  # aar, class dir
    local dir="$T/aar-res/$(basename "$1" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    UNPACKED=$dir
}
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
    unpack "$aar" "$T/classes"
    if [ -d "$UNPACKED/res" ] && [ -n "$(ls -A "$UNPACKED/res")" ]; then
        # aapt under the API 29 framework: plain <id> tags and the android:lStar attribute fail.
        find "$UNPACKED/res" -path '*values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$UNPACKED/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$UNPACKED/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$T"/aar-test/*.aar; do
    [ -f "$T/aar/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done
aapt package -f -m --auto-add-overlay --max-res-version 30 -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# core's ColorStateListInflaterCompat reads the dropped attribute's index under its own name.
grep -rl 'ColorStateListItem_lStar = ' "$T/generated-sources/r" | xargs sed -i \
    's/\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
PROPS
