#!/usr/bin/env bash
# Called by pom.xml (generate-sources): unpacks the AndroidX AARs and jars that it copied into
# target/aars onto the class path, packages the app's resources with Debian's aapt (v1) into
# target/resources.ap_, and compiles the R class of the app and of every library.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/aar-x $t/gen $t/classes $t/test-classes
res=() packages=()
for f in $t/aars/*.jar; do unzip -qo "$f" -d $t/classes; done
for f in $t/aars/*.aar $t/test-aars/*.aar; do
  d=$t/aar-x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  out=$t/classes
  [[ $f == $t/test-aars/* ]] && out=$t/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  if [[ $out == $t/classes && -d $d/res ]]; then
    # aapt v1 knows neither android:lStar (API 31) nor aapt2's <id name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -J $t/gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
# androidx.core reads the dropped lStar attribute's index: give it the index of its own lStar.
sed -i 's/^\(\s*public static final int ColorStateListItem_\)lStar\(.*\)$/&\n\1android_lStar\2/' \
  $t/gen/androidx/core/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
