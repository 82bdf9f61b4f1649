#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into target/aar,
# puts their classes where kotlinc, javac and surefire see them, and has aapt build the resources that
# Robolectric loads (target/resources.ap_) and the R classes of the libraries.
set -euo pipefail
cd "$(dirname "$0")/target"
for kind in main test; do
  out=classes; [ $kind = main ] || out=test-classes
  mkdir -p $out
  for f in aar/$kind/*; do
    if [[ $f == *.aar ]]; then
      d=unpacked/$kind/$(basename "$f" .aar)
      mkdir -p "$d" && unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $out; done
    else
      unzip -qo "$f" -d $out
    fi
  done
done
# aapt1 reads neither <id name=…/>, android:lStar nor the API 31+ system colours of the -v3x folders.
res=() packages=()
for d in unpacked/main/*; do
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v3?
  find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
  res+=(-S "$d/res")
  [ ! -s "$d/R.txt" ] || packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  -F resources.ap_ -J r --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is the checked-in one.
rm r/xyz/ralrilia/closecircuit/R.java
javac -nowarn -d classes $(find r -name R.java)
