#!/usr/bin/env bash
# Unpacks the AARs and jars that the pom copies into target/aars, links the app's res with every
# AAR's res through Debian's aapt (R for each package and target/applite.ap_), and points
# Robolectric at the linked package.
set -euo pipefail
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes/com/android/tools
res=(-S src/main/res)
packages=()
for jar in $t/aars/*.jar; do
    unzip -qo "$jar" -d $t/classes -x 'META-INF/*'
done
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        # The AARs' res is written for aapt2; these three fixes let aapt v1 read it.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/applite.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
echo "android_resource_apk=$PWD/$t/applite.ap_" > $t/classes/com/android/tools/test_config.properties
