#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, runs Debian's aapt over the app's and the AARs' resources (R sources and the
# resources apk that Robolectric loads), puts the AARs' classes on the class paths, and makes
# the certificate of the stand-in servers in stubs/.
set -euo pipefail
framework=$1
t=target
rm -rf $t/aars && mkdir -p $t/aars $t/classes $t/test-classes $t/generated-sources/r
res=() packages=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    d=$t/aars/$(basename "$aar" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$aar")
    [ -f "$d/classes.jar" ] && (cd $out && jar xf "$OLDPWD/$d/classes.jar")
    [ $scope = main ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
# One key for every host name in stubs/hosts; the tests trust it through javax.net.ssl.trustStore.
if [ ! -f $t/stubs.jks ]; then
  san=$(awk '/^[0-9]/ && $2 != "localhost" {printf "%sdns:%s", (n++ ? "," : ""), $2}' stubs/hosts)
  keytool -genkeypair -keystore $t/stubs.jks -storepass stubpass -keypass stubpass -alias stubs \
    -keyalg RSA -validity 3650 -dname CN=stubs -ext "SAN=$san" > /dev/null
fi
