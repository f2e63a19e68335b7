#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the androidx AARs that Maven copied to
# target/aar, puts their classes on the class path (target/classes), and links the app's resources
# with theirs into target/app.ap_ and the libraries' R classes. The app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")"
out=$PWD/target
gen=$out/generated-sources/aapt
rm -rf "$out/aar-unpacked" "$gen"
mkdir -p "$out/classes" "$gen"
res=()
pkgs=()
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$out/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 reads no <id name="x"/> in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out/app.ap_"
rm "$gen/com/example/myapplication/R.java"
