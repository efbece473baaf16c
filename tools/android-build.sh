#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources:
#  1. explode every AAR that maven-dependency-plugin copied to target/aar/{main,test}/ (G.A.aar)
#     into target/aar/exploded/<G.A>/, and unzip its classes.jar (+ libs/*.jar) into
#     target/classes (compile-scope AARs) or target/test-classes (test-scope AARs, e.g. androidx.test:monitor);
#  2. run Debian's aapt over src/main/res plus every AAR's res/:
#       target/generated-sources/r/**/R.java  R for the app package and for every library package
#       target/resources.ap_                  resource APK for Robolectric (test_config.properties: android_resource_apk)
# Usage: tools/android-build.sh <project basedir> <build dir>
set -euo pipefail

BASEDIR=${1:?usage: android-build.sh BASEDIR BUILDDIR}
TARGET=${2:?usage: android-build.sh BASEDIR BUILDDIR}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${AAPT_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
RES=$BASEDIR/src/main/res
ASSETS=$BASEDIR/src/main/assets
AAR=$TARGET/aar
EXPLODED=$AAR/exploded
GEN=$TARGET/generated-sources/r
APK=$TARGET/resources.ap_

# unzip if present (fast), else the JDK's jar tool
extract() { # extract ZIP DESTDIR [entries...]
  local zip=$1 dest=$2; shift 2
  mkdir -p "$dest"
  if [ -z "${NO_UNZIP:-}" ] && command -v unzip >/dev/null 2>&1; then
    # 11 = no matching entries; grep drops unzip's "excluded filename not matched" remark
    { unzip -q -o "$zip" "$@" -d "$dest" 2>&1 || [ $? -eq 11 ]; } | { grep -v 'excluded filename not matched' || true; }
  else
    (cd "$dest" && jar xf "$zip")   # jar has no exclude: META-INF/*.version files come along, harmless
  fi
}

# ---- 1. AARs ---------------------------------------------------------------------------------
explode_all() { # explode_all SCOPE_DIR CLASSES_DIR
  local from=$1 classes=$2 aar name dir
  [ -d "$from" ] || return 0
  for aar in "$from"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$EXPLODED/$name
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      rm -rf "$dir"
      extract "$aar" "$dir"
      touch "$dir/.done"
    fi
    if [ ! -f "$classes/.aar-$name" ]; then
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && extract "$jar" "$classes" -x 'META-INF/*'
      done
      touch "$classes/.aar-$name"
    fi
  done
}
mkdir -p "$TARGET/classes" "$TARGET/test-classes"
explode_all "$AAR/main" "$TARGET/classes"
explode_all "$AAR/test" "$TARGET/test-classes"

# ---- 2. aapt ---------------------------------------------------------------------------------
command -v "$AAPT" >/dev/null 2>&1 || { echo "android-build.sh: '$AAPT' not found; run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-build.sh: $FRAMEWORK_RES missing; run: apt-get install -y android-framework-res" >&2; exit 1; }

inputs=("$MANIFEST" "$RES" "$BASEDIR/tools/android-build.sh")
[ -d "$ASSETS" ] && inputs+=("$ASSETS")
[ -d "$AAR/main" ] && inputs+=("$AAR/main")
if [ -f "$APK" ] && [ -d "$GEN" ] && [ -z "$(find "${inputs[@]}" -newer "$APK" -print -quit)" ]; then
  echo "android-build.sh: resources up to date"
  exit 0
fi

args=(package -f -m --auto-add-overlay
      -M "$MANIFEST" -I "$FRAMEWORK_RES"
      -J "$GEN" -F "$APK.tmp"
      -S "$RES")
[ -d "$ASSETS" ] && args+=(-A "$ASSETS")

# Each compile-scope AAR: its res/ is an overlay (-S; on a clash the first -S wins, so the app's res/ is first),
# and its package gets an R class (--extra-packages), since its classes.jar refers to <package>.R.
pkgs=(); declare -A seen=()
for aar in "$AAR"/main/*.aar; do
  [ -e "$aar" ] || continue
  dir=$EXPLODED/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    # animated-vector-drawable and support-vector-drawable share a package: list each package once
    if [ -n "$pkg" ] && [ -z "${seen[$pkg]:-}" ]; then seen[$pkg]=1; pkgs+=("$pkg"); fi
  fi
done
[ ${#pkgs[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")

rm -rf "$GEN"; mkdir -p "$GEN"
printf '%q ' "$AAPT" "${args[@]}" > "$TARGET/aapt-command.txt"; echo >> "$TARGET/aapt-command.txt"
"$AAPT" "${args[@]}"
mv -f "$APK.tmp" "$APK"
echo "android-build.sh: aapt wrote $(find "$GEN" -name R.java | wc -l) R.java files and $APK"
