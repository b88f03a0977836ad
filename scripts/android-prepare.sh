#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes (androidx.* test helpers to target/test-classes), their res/ dirs feed aapt,
# which makes R (target/generated-sources/r) and the resources apk Robolectric reads.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aapt
res=()
for aar in $t/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    out=$t/classes
    case $(basename "$dir") in androidx.*) out=$t/test-classes ;; esac
    # exit code 11: the jar holds nothing but META-INF (an umbrella AAR such as support-v4)
    unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
  fi
  case $(basename "$dir") in androidx.*) continue ;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:android.support.v7.appcompat:android.support.v7.cardview:com.facebook.common:com.facebook.login:com.facebook.share:com.omadahealth.github.swipyrefreshlayout.library:com.google.android.gms.base:com.google.android.gms.common \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  -I "$framework" -J $t/generated-sources/r -F $t/aapt/resources.ap_
