#!/usr/bin/env bash
# Prepares the Android parts that Maven does not: unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path
# (target/classes), and links their res/ with the app's through Debian's aapt into the
# R classes (target/generated-sources/r) and the resource APK that Robolectric loads
# (target/resources.ap_, named in src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"

packages=()
res_dirs=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    if [ ! -e "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$T/classes" && jar xf "$jar")
        done
        rm -rf "$T/classes/META-INF"
        # aapt 1 does not know <id name="x"/>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
        touch "$dir/.done"
    fi
    pkg=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
done

if [ ! -e "$T/framework.apk" ]; then
    (cd "$T/framework-res" && jar cfM ../framework.apk AndroidManifest.xml resources.arsc res)
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_dirs[@]}" \
    -I "$T/framework.apk" \
    -J "$T/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$T/resources.ap_"
