#!/bin/sh
# Run by exec-maven-plugin (generate-sources) after dependency:copy-dependencies put the AARs in target/aar.
set -e
T=target A=target/aar G=target/generated-sources/r S= P=
[ -f $T/android.stamp ] && [ -z "$(find pom.xml $0 src/main/AndroidManifest.xml src/main/res src/main/assets src/main/cpp -newer $T/android.stamp)" ] && exit 0
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $f -d $d
  # library classes go straight into target/classes: on javac's and surefire's class path with no extra config
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  [ -d $d/res ] && S="$S -S $d/res"
  [ -s $d/R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
# aapt v1 vs. AARs built for aapt2: <id name=x/>, android: attrs redeclared with format, forward @id refs in layouts
find $A -path '*/res/values/*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find $A -path '*/res/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
rm -rf $G; mkdir -p $G $T/native
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S -A src/main/assets \
  -J $G --extra-packages ${P#:} -F $T/resources.ap_
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" src/main/cpp/*.c -o $T/native/libAudioLibs.so -lpthread -lm
touch $T/android.stamp
