#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path
# (androidx.test's on the test class path) and has Debian's aapt make R and the resource package.
set -euo pipefail
T=target
res=(); pkgs=()
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
for aar in $(cd "$T/aars" && find . -name '*.aar' | sort); do
  dir="$T/aar/${aar%.aar}"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$T/aars/$aar" -d "$dir"
  case "$aar" in ./androidx/test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out"
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 reads <id name="x"/> in values only as <item type="id" name="x"/>
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
