# Unpacks the support-library AARs into target/classes and makes R and the resource APK with aapt.
set -e
T=target; mkdir -p $T/generated-sources/r $T/classes $T/test-classes
RES=""; PK=""
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename $a .aar); mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'
  [ -d $d/res ] && RES="$RES -S $d/res"
  [ -s $d/R.txt ] && PK="$PK:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
for a in $T/testaars/*.aar; do d=$T/testaar/$(basename $a .aar); mkdir -p $d; unzip -qo $a -d $d; [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/test-classes -x 'META-INF/*'; done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -S src/main/res $RES -A src/main/assets --extra-packages ${PK#:} -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
