#!/usr/bin/env bash
# Android build step that Maven has no plugin for. Run by exec-maven-plugin in phase generate-sources,
# after maven-dependency-plugin copy-dependencies has copied the project's current AAR dependencies
# to $TARGET/aars/<scope>/<artifactId>-<version>.aar (that directory is emptied first on every build).
#
#  1. unzip each AAR once to $TARGET/aar-unpacked/<artifactId>-<version>/
#  2. classes.jar + libs/*.jar of compile/runtime/provided AARs -> $TARGET/classes      (compile + test class path)
#     classes.jar + libs/*.jar of test-scope AARs              -> $TARGET/test-classes (test class path only)
#     (a class directory is emptied first whenever its set of AARs changed, so no stale classes stay)
#  3. AAR res/: rewrite the aapt2-only <id name="x"/> to <item type="id" name="x"/> (same meaning)
#  4. aapt package: app res + every AAR's res/ -> $TARGET/android/resources.ap_ (read by Robolectric)
#     and R.java (-J $TARGET/android/r) for the manifest package, $EXTRA_R_PACKAGES and the package of
#     every AAR that has resources (non-empty R.txt): AARs ship no R class, their classes.jar refers to one.
#     Framework attributes newer than the API-29 framework-res ($FRAMEWORK_EXTRA_ATTRS, e.g.
#     "lStar=0x01010647:float") are declared at their real android.R.attr ids in a small extra framework
#     package that aapt gets with a second -I.
#
# Environment (set in pom.xml): BASEDIR TARGET APP_PACKAGE EXTRA_R_PACKAGES FRAMEWORK_RES FRAMEWORK_EXTRA_ATTRS
set -euo pipefail

: "${BASEDIR:?}" "${TARGET:?}" "${APP_PACKAGE:?}"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
EXTRA_R_PACKAGES="${EXTRA_R_PACKAGES:-}"
FRAMEWORK_EXTRA_ATTRS="${FRAMEWORK_EXTRA_ATTRS:-}"

die() { echo "android-prepare: $*" >&2; exit 1; }
command -v aapt  >/dev/null || die "aapt not found: run tools/install-debian-packages.sh"
command -v unzip >/dev/null || die "unzip not found: run tools/install-debian-packages.sh"
[ -f "$FRAMEWORK_RES" ]     || die "$FRAMEWORK_RES not found: run tools/install-debian-packages.sh"

AARS="$TARGET/aars"
UNPACKED="$TARGET/aar-unpacked"
GEN="$TARGET/android"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
mkdir -p "$UNPACKED" "$GEN"
manifest_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
[ "$manifest_pkg" = "$APP_PACKAGE" ] || die "$MANIFEST has package '$manifest_pkg', pom.xml android.package is '$APP_PACKAGE'"

# --- 1. unzip ---------------------------------------------------------------------------------
main_aars=()   # unpacked dirs, compile/runtime/provided scope
test_aars=()   # unpacked dirs, test scope only
reunzipped=0
for scope in compile provided system runtime test; do
  for aar in "$AARS/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    dir="$UNPACKED/$(basename "$aar" .aar)"
    if [ ! -f "$dir/.unzipped" ] || [ "$aar" -nt "$dir/.unzipped" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      # exit code 11 (with "caution: filename not matched"): an AAR without libs/, res/ or assets/
      rc=0; out=$(unzip -qo "$aar" 'AndroidManifest.xml' 'R.txt' 'classes.jar' 'libs/*' 'res/*' 'assets/*' -d "$dir" 2>&1) || rc=$?
      [ $rc -eq 0 ] || [ $rc -eq 11 ] || die "unzip $aar failed ($rc): $out"
      touch "$dir/.unzipped"; reunzipped=1
    fi
    if [ "$scope" = test ]; then test_aars+=("$dir"); else main_aars+=("$dir"); fi
  done
done

# --- 2. class files ---------------------------------------------------------------------------
unpack_classes() {   # <class dir> <unpacked AAR dirs...>
  local dest="$1"; shift
  local list="$dest/META-INF/aar-classes.list" want
  want=$(for d in "$@"; do basename "$d"; done | sort)
  if [ $reunzipped = 0 ] && [ -f "$list" ] && [ "$(cat "$list")" = "$want" ]; then return 0; fi
  rm -rf "$dest"; mkdir -p "$dest/META-INF"   # AARs changed: start from an empty class dir
  for d in "$@"; do
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
  done
  echo "$want" > "$list"
}
unpack_classes "$TARGET/classes" "${main_aars[@]}"
unpack_classes "$TARGET/test-classes" "${test_aars[@]}"

# --- 3. resources of the AARs -----------------------------------------------------------------
res_args=(-S "$BASEDIR/src/main/res")       # first -S wins: app resources override the AARs'
if [ -d "$BASEDIR/stubs/res" ]; then res_args+=(-S "$BASEDIR/stubs/res"); fi   # the stand-ins' resources
packages="$EXTRA_R_PACKAGES"
aar_list="$GEN/aars.list"
for d in "${main_aars[@]}"; do basename "$d"; done > "$aar_list.new"
if [ $reunzipped = 0 ] && cmp -s "$aar_list.new" "$aar_list"; then rm "$aar_list.new"; else mv "$aar_list.new" "$aar_list"; fi
inputs=("$MANIFEST" "$BASEDIR/src/main/res" "$aar_list" "$0")
if [ -d "$BASEDIR/stubs/res" ]; then inputs+=("$BASEDIR/stubs/res"); fi

rm -rf "$GEN/assets"; mkdir -p "$GEN/assets"
for d in "${main_aars[@]}"; do
  if [ -d "$d/res" ]; then
    { grep -rlZ --include='*.xml' '<id ' "$d/res" || true; } \
      | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$d/res")
  fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$GEN/assets/"; fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then packages="${packages:+$packages:}$pkg"; fi
  fi
done
if [ -d "$BASEDIR/src/main/assets" ]; then cp -r "$BASEDIR/src/main/assets/." "$GEN/assets/"; inputs+=("$BASEDIR/src/main/assets"); fi

# --- framework attributes the API-29 framework-res lacks ----------------------------------------
include_args=(-I "$FRAMEWORK_RES")
if [ -n "$FRAMEWORK_EXTRA_ATTRS" ]; then
  stub="$GEN/framework-extra"
  mkdir -p "$stub/res/values"
  {
    echo '<resources>'
    for a in $FRAMEWORK_EXTRA_ATTRS; do     # name=id:format, space separated
      name="${a%%=*}"; rest="${a#*=}"; id="${rest%%:*}"; format="${rest#*:}"
      [ "$format" != "$rest" ] || die "FRAMEWORK_EXTRA_ATTRS: '$a' is not name=0x0101xxxx:format"
      echo "  <attr name=\"$name\" format=\"$format\"/>"
      echo "  <public type=\"attr\" name=\"$name\" id=\"$id\"/>"
    done
    echo '</resources>'
  } > "$stub/attrs.xml.new"
  if [ ! -f "$stub.apk" ] || ! cmp -s "$stub/attrs.xml.new" "$stub/res/values/attrs.xml"; then
    mv "$stub/attrs.xml.new" "$stub/res/values/attrs.xml"
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$stub/AndroidManifest.xml"
    # -x: framework-style resource ids (package 0x01)
    aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub.apk" > "$stub.log" 2>&1 \
      || { cat "$stub.log" >&2; die "building $stub.apk failed"; }
  else
    rm -f "$stub/attrs.xml.new"
  fi
  include_args+=(-I "$stub.apk")
  inputs+=("$stub.apk")
fi

# --- 4. aapt ----------------------------------------------------------------------------------
APK="$GEN/resources.ap_"
RDIR="$GEN/r"
if [ -f "$APK" ] && [ -d "$RDIR" ] && [ -z "$(find "${inputs[@]}" -newer "$APK" -print -quit)" ]; then
  exit 0   # nothing changed since the last run
fi
rm -rf "$RDIR" "$APK"; mkdir -p "$RDIR"
cmd=(aapt package -f -m --auto-add-overlay
     -M "$MANIFEST"
     "${include_args[@]}"
     "${res_args[@]}"
     -A "$GEN/assets"
     -J "$RDIR"
     --extra-packages "$packages"
     -F "$APK")
printf '%q ' "${cmd[@]}" > "$GEN/aapt-command.txt"; echo >> "$GEN/aapt-command.txt"
"${cmd[@]}" > "$GEN/aapt.log" 2>&1 || { cat "$GEN/aapt.log" >&2; die "aapt failed (command in $GEN/aapt-command.txt)"; }
