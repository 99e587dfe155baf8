#!/bin/sh
# Compile app + AAR resources with Debian's aapt and put AAR classes on the classpath.
# Run by exec-maven-plugin in generate-sources (cwd = project basedir), after
# maven-dependency-plugin copied the AARs to target/aar-files/{main,all}.
set -eu
B=$(pwd)
T=$B/target
AARS=$T/aars
GEN=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk

rm -rf "$AARS" "$GEN"
mkdir -p "$AARS" "$GEN" "$T/classes" "$T/test-classes" "$T/test-config/com/android/tools"

RES_ARGS=""
EXTRA=""
for a in "$T"/aar-files/all/*.aar; do
  f=$(basename "$a"); d=$AARS/${f%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "$a")
  if [ -f "$T/aar-files/main/$f" ]; then
    out=$T/classes          # compile/runtime AAR -> main classpath (javac, kotlinc, surefire, exec)
  else
    out=$T/test-classes     # test-only AAR (androidx.test:monitor, espresso-idling-resource)
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && jar xf "$j")
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$d/res" ]; then
    RES_ARGS="$RES_ARGS -S $d/res"
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && EXTRA="$EXTRA${EXTRA:+:}$p"
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# -m: write R.java into package dirs (without it Debian's aapt writes every R to gen/R.java,
#     each extra package overwriting the previous one).
# app res first = highest priority; AAR res merged in via --auto-add-overlay.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res $RES_ARGS \
  -A src/main/assets \
  -I "$FW" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$T/resources.ap_"

# Robolectric binary-resources config (only android_resource_apk is strictly required).
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=com.renratia
PROPS
