#!/usr/bin/env bash
# Unpacks what maven-dependency-plugin copied to target/aar/{main,test}: the classes of each AAR and jar go
# to target/classes or target/test-classes, and aapt makes R for the app and for every library with
# resources from src/main/res and the main AARs' res, linked into target/app.ap_ for Robolectric.
set -euo pipefail
cd target
packages=() resources=()
mkdir -p aar/unpacked
for scope in main test; do
    out=classes; [ $scope = test ] && out=test-classes
    mkdir -p $out
    for file in aar/$scope/*.jar; do
        unzip -qo "$file" -d $out -x 'module-info.class' 'META-INF/versions/*'
    done
    for file in aar/$scope/*.aar; do
        dir=aar/unpacked/$(basename "$file" .aar)
        rm -rf "$dir" && unzip -qo "$file" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'module-info.class' 'META-INF/versions/*'
        done
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            # aapt v1 takes no <id name=".."/> in library values, and API 29's framework has no lStar.
            find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
                -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
            resources+=(-S "$dir/res")
        fi
        if [ $scope = main ] && [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -S ../src/main/res "${resources[@]}"
