#!/usr/bin/env bash
# Copies tools/android-libs.txt (group:version artifact[:jar]...) without transitive resolution, unpacks
# their classes into target/classes, and runs Debian's aapt: R classes and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target C=target/classes
rm -rf $T/aar $C $T/gen && mkdir -p $T/aar $C $T/gen
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
  while read -r gv arts; do for a in $arts; do t=${a#*:}; [ "$t" = "$a" ] && t=aar
    echo "<dependency><groupId>${gv%:*}</groupId><artifactId>${a%:*}</artifactId><version>${gv#*:}</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done; done < tools/android-libs.txt
  echo '</dependencies></project>'; } > $T/libs.xml
mvn -q -B -f $T/libs.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=android-libs
res=() pkgs=()
for f in $T/android-libs/*.jar; do unzip -qo $f -d $C; done
for f in $T/android-libs/*.aar; do
  d=$T/aar/$(basename $f .aar)
  unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d $C
  [ -d $d/res ] && res+=(-S $d/res)
  # Debian's aapt (v1, API 29 framework) rejects aapt2's <id name=..> shorthand and android:lStar (API 31)
  find $d -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' {} +
  pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pkgs[*]}") -J $T/gen -F $T/resources.ap_
javac -nowarn -d $C $(find $T/gen -name R.java)
