#!/usr/bin/env bash
# Makes the Android libraries usable by Maven (run by exec-maven-plugin in generate-sources, from the
# project root, after maven-dependency-plugin copied the AARs to target/aars/main and target/aars/test):
#  - each AAR's classes.jar and libs/*.jar are unpacked into target/classes (main AARs; Maven puts that
#    folder on the compile and test class paths) or target/test-aar-classes (test-only AARs; Surefire
#    adds it to the test class path);
#  - one aapt run makes R.java for the app and for every library that has resources
#    (target/generated-sources/r) and the resource APK that Robolectric reads (target/resources.ap_).
set -euo pipefail

JAR=${JAR:-jar}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
target=$PWD/target
unpacked=$target/aars/unpacked

mkdir -p "$unpacked" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r"

# Unpacks the jar $1 into the folder $2, leaving out its META-INF.
unjar() {
	local tmp
	tmp=$(mktemp -d "$target/aars/jar.XXXXXX")
	(cd "$tmp" && "$JAR" xf "$1")
	rm -rf "$tmp/META-INF"
	cp -R "$tmp/." "$2"
	rm -rf "$tmp"
}

res_args=()
packages=()
for aar in "$target"/aars/test/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$unpacked/$name
	if [ -e "$target/aars/main/$name.aar" ]; then
		dest=$target/classes
	else
		dest=$target/test-aar-classes
	fi
	# Unpacked once per target folder (mvn clean starts over).
	if [ ! -e "$dir.done" ]; then
		rm -rf "$dir"
		mkdir -p "$dir"
		(cd "$dir" && "$JAR" xf "$aar")
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			if [ -f "$jar" ]; then
				unjar "$jar" "$dest"
			fi
		done
		touch "$dir.done"
	fi
	if [ "$dest" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done

# The assets go into the APK too: AssetManager.openFd reads them from there, stored uncompressed.
asset_args=()
if [ -d src/main/assets ]; then
	asset_args=(-A src/main/assets)
fi

extra=$(IFS=:; echo "${packages[*]}")
"$AAPT" package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml \
	-S src/main/res "${res_args[@]}" "${asset_args[@]}" \
	--extra-packages "$extra" \
	-I "$FRAMEWORK_RES" \
	-J "$target/generated-sources/r" \
	-F "$target/resources.ap_"
