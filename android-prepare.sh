#!/bin/bash
# Called by pom.xml (generate-sources): unpacks the AARs that Maven copied to target/aars and
# target/test-aars onto the class paths, then runs aapt for R and the resource apk Robolectric reads.
set -e
t=target gen=target/generated-sources/aapt
mkdir -p $t/classes $t/test-classes $gen
res= pkgs=
for aar in $t/aars/*/*.aar $t/test-aars/*/*.aar; do
  d=${aar%.aar}
  [ -d $d ] || { mkdir -p $d; unzip -qo $aar -d $d; }
  case $aar in
    $t/test-aars/*) out=$t/test-classes ;;
    *) out=$t/classes
       [ -d $d/res ] && res="$res -S $d/res"
       pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1) ;;
  esac
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f $j ] && unzip -qo $j -d $out -x 'META-INF/*'
  done
done
assets=
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen -F $t/resources.ap_ --extra-packages ${pkgs#:}
