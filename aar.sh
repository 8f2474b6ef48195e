#!/bin/sh
# Build step that Maven runs before the compile (see pom.xml): Maven puts no AAR on a class path,
# so this puts the classes of every AAR dependency in target/classes, links the app's resources
# with those of the AARs through Debian's aapt against its framework-res.apk, writes the R classes
# of the AARs' packages (the app's own R.java files are committed) and tells Robolectric where the
# manifest and the linked resources are.
set -e
top=$PWD
out=$top/target
rm -rf "$out/aar-x" "$out/generated-sources/r"
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res="" packages=""
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    (cd "$out/classes" && jar xf "$dir/classes.jar")
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
rm -rf "$out/generated-sources/r/com/tortafen"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.tortafen.fleetmsinstaller
END
