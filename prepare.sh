#!/bin/bash
# Run by Maven at generate-sources: unpacks the AAR dependencies, builds the assets from their
# plain sources, makes the R classes and the resource table with Debian's aapt, builds the native
# stand-ins of stubs/native, and writes Robolectric's test_config.properties.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r $T/assets
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/assets $T/native $T/test-classes/com/android/tools
cp -r src/main/assets/. $T/assets/
python3 - <<'PY'
import os, sqlite3, zipfile
src, out = 'src/main/assets-src', 'target/assets'
def zipdir(folder, name):
    with zipfile.ZipFile(os.path.join(out, name), 'w', zipfile.ZIP_DEFLATED) as z:
        for base, _, files in os.walk(folder):
            for f in sorted(files):
                p = os.path.join(base, f)
                z.write(p, os.path.relpath(p, os.path.dirname(folder) if name == 'company.zip' else folder))
zipdir(os.path.join(src, 'company'), 'company.zip')
zipdir(os.path.join(src, 'registration'), 'registration.zip')
zipdir(os.path.join(src, 'leads'), 'leads.zip')
db = os.path.join(out, 'leads.sqlite')
con = sqlite3.connect(db)
con.executescript(open(os.path.join(src, 'leads.sql'), encoding='utf-8').read())
con.commit()
con.close()
PY
P=""; S=""
for a in $T/aars/*.aar; do
  n=$(basename $a .aar); d=$T/aar/$n
  unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes
  [ -d $d/assets ] && cp -r $d/assets/. $T/assets/
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    S="$S -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    # androidx.cardview.R is a source file of the app: a generated copy would clash with it
    [ "$pkg" != "androidx.cardview" ] && P="$P:$pkg"
  fi
done
P="$P:com.symetix.huntandfish2011:com.symetix.neoapplib:com.symetix.neomapplib:com.symetix.neoprofilelib"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -A $T/assets -F $T/resources.ap_ --extra-packages ${P#:}
# the app holds this Manifest class as a source file
rm -f $T/generated-sources/r/com/symetix/huntandfish2011/Manifest.java
JH=$(dirname $(dirname $(readlink -f $(which javac))))
for lib in eigen texturetext mapmodel; do
  gcc -shared -fPIC -O2 -I$JH/include -I$JH/include/linux -o $T/native/lib$lib.so stubs/native/$lib.c
done
cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.symetix.main.huntandfish2011
CFG
