#!/usr/bin/env bash
# Run by Maven (generate-sources): links the app's and the unpacked AARs' resources with Debian's
# aapt into R classes and a resource package for Robolectric, and puts the AARs' classes on the
# class path. Usage: build.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
T=$1
FRAMEWORK=$2
rm -rf "$T/src-main" "$T/generated-sources/r" "$T/res-fixed"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/res-fixed" "$T/test-classes/com/android/tools"
cp -r src/main/java "$T/src-main"
rm "$T/src-main/com/minolio/ecommerce/ui/help/HelpListAdapter.kt"

rm -rf "$T/aar"
for f in "$T"/aar-files/*.aar; do n=$(basename "$f" .aar); mkdir -p "$T/aar/$n"; unzip -qo "$f" -d "$T/aar/$n"; done
res=(-S src/main/res)
pkgs=()
for d in "$T"/aar/*/; do
  name=$(basename "$d")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # framework-res here is API 29: drop attributes and qualifiers it doesn't know
    cp -r "$d/res" "$T/res-fixed/$name"
    rm -rf "$T/res-fixed/$name"/*-v3[0-9]* "$T/res-fixed/$name"/*-v3[0-9]
    res+=(-S "$T/res-fixed/$name")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done

# aapt (v1) knows neither <id>, <macro> nor attributes that API 29 lacks: rewrite them its way
python3 - "$T/res-fixed" <<'PY'
import glob, re, sys
files = glob.glob(sys.argv[1] + '/*/values*/*.xml')
macros = {}
for f in files:
    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f).read()))
for f in files:
    s = open(f).read()
    s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', s)
    s = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', s)
    s = re.sub(r'<attr format="[^"]*" name="(android:\w+)"', r'<attr name="\1"', s)
    s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<item name="android:lStar">[^<]*</item>|<attr name="android:lStar"\s*/>', '', s)
    def dedupe(m):
        seen = set()
        def once(a):
            if a.group(1) in seen: return ''
            seen.add(a.group(1)); return a.group(0)
        return re.sub(r'<attr name="(android:\w+)"\s*/>', once, m.group(0))
    s = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, s, flags=re.S)
    open(f, 'w').write(s)
for f in glob.glob(sys.argv[1] + '/*/*/*.xml'):
    s = open(f).read()
    t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
    t = re.sub(r'\s+android:lStar="[^"]*"', '', t).replace('"@id/', '"@+id/')
    if t != s: open(f, 'w').write(t)
PY

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
# android:lStar was stripped above: its styleable index points at the library's own lStar
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's/^(\s*public static (final )?int )(\w+)_lStar( ?= ?[^;]*;)/&\n\1\3_android_lStar\4/' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.minolio.ecommerce
EOF
