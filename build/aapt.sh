#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks the
# AARs it copied (their classes into target/classes, the test ones into target/test-classes), makes
# R and the resource apk with one aapt call for the app, the library and every AAR, and writes the
# config that tells Robolectric where the manifest and the resources are.
set -euo pipefail
target=$1 framework=$2
command -v aapt >/dev/null && [ -f "$framework" ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
res=(-S src/main/res) packages=net.parentlink.common
unpack() { # $1 = folder of AARs, $2 = where their classes go
	mkdir -p "$2"
	for aar in "$1"/*.aar; do
		[ -e "$aar" ] || continue
		dir=$target/aar/unpacked/$(basename "$aar" .aar)
		rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
		done
		if [ "$2" = "$target/classes" ]; then
			[ -d "$dir/res" ] && res+=(-S "$dir/res")
			packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
		fi
	done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
	--extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.torrotec.testing.marioncsorg
END
