#!/usr/bin/env bash
# Android build step that Maven has no plug-in for: puts the AARs' classes on the class paths,
# compiles src/main/res with the AARs' res into R classes and target/resources.ap_ (with the
# assets), and points Robolectric at them through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
  $SUDO apt-get update -q && $SUDO apt-get install -y -q aapt android-framework-res
fi

rm -rf "$T/aar/x" "$T/generated-sources/aapt"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"
RES_ARGS=()
PACKAGES=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$T/classes
  if [[ $aar == */test/* ]]; then
    [ -f "$T/aar/main/$name.aar" ] && continue
    dest=$T/test-classes
  fi
  x=$T/aar/x/$name
  unzip -q -o "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
  done
  [[ $aar == */test/* ]] && continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  # The first commit holds androidx/cardview/R.java itself.
  if [ "$pkg" != androidx.cardview ] && [ -f "$x/classes.jar" ] &&
     unzip -p "$x/classes.jar" | grep -aF "${pkg//./\/}/R\$" >/dev/null; then
    PACKAGES+=("$pkg")
  fi
  if [ -d "$x/res" ]; then
    # What aapt 10 rejects in AAR resources.
    find "$x/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' \
      -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    find "$x/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    RES_ARGS+=(-S "$x/res")
  fi
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${RES_ARGS[@]}" -A src/main/assets -J "$T/generated-sources/aapt" \
  --extra-packages "$EXTRA" -F "$T/resources.ap_"
# aapt's javadoc makes R.java seven times larger.
find "$T/generated-sources/aapt" -name R.java -exec perl -0pi -e 's#/\*\*.*?\*/\s*##gs' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.teltavo.ble.coolmotor
EOF
