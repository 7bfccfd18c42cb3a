#!/usr/bin/env bash
# Unpacks the AARs Maven fetched, maps pagerslidingtabstrip and slidinguppanel onto androidx, puts their classes in target/classes
# (on the compile and test class paths), and runs Debian's aapt to make R (app and libraries) and the resource APK Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p $target/aar $target/classes
for aar in $target/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    [ -d "$dir" ] && continue
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # Debian's aapt knows neither android:lStar (API 31) nor the short <id> tag
    sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/<id name=/<item type="id" name=/' "$dir/res/values/values.xml" 2>/dev/null || true
    if [[ $name == pagerslidingtabstrip-* || $name == library-* ]]; then
        java -cp $target/tools/asm-9.7.jar:$target/tools/asm-commons-9.7.jar build/Jetify.java "$dir/classes.jar" "$dir/classes-androidx.jar"
        mv "$dir/classes-androidx.jar" "$dir/classes.jar"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $target/classes -x 'META-INF/*' > /dev/null
    done
done

packages=$(for m in $target/aar/*/AndroidManifest.xml; do grep -o 'package="[^"]*"' "$m" | cut -d'"' -f2; done | sort -u | paste -sd:)
resources=$(for d in $target/aar/*/res; do [ -d "$d" ] && echo "-S $d"; done)
mkdir -p $target/generated-sources/r
aapt package -f -m -J $target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $resources \
    -A src/main/assets --auto-add-overlay -I $framework -F $target/resources.apk --extra-packages "$packages"

mkdir -p $target/test-classes/com/android/tools
cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$target/resources.apk
android_custom_package=com.brimetia.waiterapp
PROPS

# the backend stand-in's certificate and the trust store the tests give the JVM
sh stubs/backend/make-cert.sh $target > /dev/null 2>&1
