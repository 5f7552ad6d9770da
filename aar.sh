#!/bin/bash
# Run by Maven (exec-maven-plugin) after copy-dependencies has put the AARs in target/aar: unpacks
# their classes into target/classes, and makes the library R classes and the resource table that
# Robolectric reads (target/kanon.ap_) with Debian's aapt.
set -e
cd target
rm -rf aar-x gen
mkdir -p classes aar-x gen
res=() pkgs=()
for aar in aar/*.aar; do
    d=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # Debian's aapt (Android 10) reads neither <id name=…/> nor core's android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F kanon.ap_ -J gen \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R is src/main/java/com/example/kanon/R.java, with its fixed ids.
find gen -name R.java ! -path 'gen/com/example/kanon/*' -print0 | xargs -0 javac -nowarn -d classes
