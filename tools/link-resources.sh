#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar,
# puts their classes on the class path and links their resources and the app's with Debian's
# aapt2 into target/resources.ap_ and R.java (see pom.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar/x" "$t/res"
mkdir -p "$t/aar/x" "$t/res" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
links=()
packages=()
for scope in main test; do
    out="$t/classes"
    [ "$scope" = test ] && out="$t/test-classes"
    for aar in "$t/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        # target/aar/test holds the main AARs too.
        [ "$scope" = test ] && [ -e "$t/aar/main/$name.aar" ] && continue
        dir="$t/aar/x/$name"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        [ "$scope" = main ] && [ -d "$dir/res" ] || continue
        # Folders for API 30 and above name framework resources that API 29's framework-res lacks.
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v\([3-9][0-9]\|[1-9][0-9][0-9]\)$' -exec rm -rf {} +
        aapt2 compile --dir "$dir/res" -o "$t/res/$name.zip"
        links+=(-R "$t/res/$name.zip")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
aapt2 compile --dir src/main/res -o "$t/res/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${links[@]}" -R "$t/res/app.zip" -A src/main/assets \
    --java "$t/generated-sources/r" --extra-packages "$extra" -o "$t/resources.ap_"
