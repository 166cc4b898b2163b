#!/bin/bash
# Helper run by exec-maven-plugin.
#   android-build.sh res <basedir> <builddir> <framework-res.apk>   (generate-sources)
#   android-build.sh tls <builddir>                                  (generate-test-resources)
set -euo pipefail
mode=$1; shift

if [ "$mode" = res ]; then
  base=$1 out=$2 fw=$3
  aars=$out/aars
  gen=$out/generated-sources/r   # added as source root by exec-maven-plugin <sourceRoot>
  classes=$out/classes
  patched=$out/aar-res           # patched copies of AAR res/ folders
  stamp=$classes/.aar-classes.stamp
  # up to date? (keeps `mvn test` re-runs from recompiling everything)
  if [ -f "$stamp" ] && [ -f "$out/resources.ap_" ] && [ -d "$gen" ] && [ -z "$(find "$base/src/main/res" \
       "$base/src/main/AndroidManifest.xml" "$out/aar-files" "$0" -newer "$out/resources.ap_" | head -1)" ]; then
    echo "aapt: up to date"; exit 0
  fi
  rm -rf "$gen" "$patched"; mkdir -p "$gen" "$classes" "$patched"
  # .aar files were copied by dependency:copy-dependencies (includeTypes=aar); unpack them here
  # (plexus-archiver, used by dependency:unpack*, has no 'aar' unarchiver)
  rm -rf "$aars"; mkdir -p "$aars"
  for a in "$out"/aar-files/*.aar; do unzip -qo "$a" -d "$aars/$(basename "$a" .aar)"; done
  resargs=(-S "$base/src/main/res")   # app resources first = highest priority
  pkgs=()
  for m in $(find "$aars" -name AndroidManifest.xml | sort); do
    d=$(dirname "$m")
    pkg=$(grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2)
    # 1) AAR code -> target/classes (compile + test classpath, no system-scope deps needed)
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes"; fi
    # 2) AAR resources -> overlays; 3) an R class for every AAR that has an R.txt with entries
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      p=$patched/$pkg; cp -r "$d/res" "$p"
      # aapt v1 quirks: (a) no <id name=".."/> shorthand (aapt2-only) -> <item type="id">;
      # (b) Debian's framework-res.apk is API 29: drop refs to newer framework attrs (android:lStar = API 31)
      find "$p" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/name="android:lStar"/d' {} +
      resargs+=(-S "$p")
    fi
    if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  done
  extra=$(IFS=:; echo "${pkgs[*]}")
  echo "aapt: ${#pkgs[@]} library R packages: $extra"
  aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$fw" "${resargs[@]}" \
    --extra-packages "$extra" \
    -J "$gen" -F "$out/resources.ap_"
  touch "$stamp"
  echo "aapt: wrote $out/resources.ap_ and $(find "$gen" -name R.java | wc -l) R.java files"

elif [ "$mode" = tls ]; then
  out=$1; dir=$out/stub-tls; pw=changeit
  if [ ! -f "$dir/truststore.p12" ]; then
    mkdir -p "$dir"; rm -f "$dir"/*.p12 "$dir"/*.pem
    keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
      -dname CN=app.property.hk -ext SAN=dns:app.property.hk,dns:app.listing-host.example,dns:backend.homes-portal.example,dns:agent-portal.example,dns:localhost,ip:127.0.0.1 \
      -storetype PKCS12 -keystore "$dir/server.p12" -storepass $pw -keypass $pw
    keytool -exportcert -rfc -alias stub -keystore "$dir/server.p12" -storepass $pw -file "$dir/stub.pem"
    keytool -importcert -noprompt -alias stub -file "$dir/stub.pem" \
      -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass $pw
  fi
else
  echo "unknown mode $mode" >&2; exit 2
fi
