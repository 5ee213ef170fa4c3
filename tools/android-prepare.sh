#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, phase generate-sources), after the aar files were copied
# to target/aar: unpacks each aar's classes onto the class path, generates R for this app and for each
# aar's package from src/main/res with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/aar-unpacked"

rm -rf "$target/classes/META-INF/services" && mkdir -p "$target/classes/META-INF/services"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        rm -rf "$target/jar-tmp" && mkdir -p "$target/jar-tmp"
        unzip -qq -o "$jar" -d "$target/jar-tmp"
        # ServiceLoader registrations (ACRA's plugins) of several jars are joined, not overwritten.
        if [ -d "$target/jar-tmp/META-INF/services" ]; then
            for service in "$target/jar-tmp/META-INF/services"/*; do
                cat "$service" >> "$target/classes/META-INF/services/$(basename "$service")"
            done
        fi
        rm -rf "$target/jar-tmp/META-INF"
        cp -r "$target/jar-tmp/." "$target/classes/"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

# aars only the tests use (Robolectric's androidx.test) go onto the test class path.
for aar in "$target"/aar-test/*.aar; do
    [ -f "$target/aar/$(basename "$aar")" ] && continue
    rm -rf "$target/jar-tmp" && mkdir -p "$target/jar-tmp"
    unzip -qq -o "$aar" classes.jar -d "$target/jar-tmp"
    unzip -qq -o "$target/jar-tmp/classes.jar" -d "$target/test-classes" -x 'META-INF/*' 2>/dev/null || true
done
rm -rf "$target/jar-tmp"

extra=$(IFS=:; echo "${packages[*]}")
# aapt's notes on library resources for other device flavours are dropped from the output.
if ! aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" > "$target/aapt.log" 2>&1; then
    cat "$target/aapt.log"
    exit 1
fi
grep -v "nothing matches overlay file" "$target/aapt.log" || true
# com.lorlemex.loto.Manifest is in the sources already.
rm -f "$target/generated-sources/r/com/lorlemex/loto/Manifest.java"

mkdir -p "$target/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorlemex.loto
PROPS
