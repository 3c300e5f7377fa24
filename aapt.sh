#!/usr/bin/env bash
# Build step that Maven runs (generate-sources) with its target directory as argument. It unpacks
# the AARs that maven-dependency-plugin copied to target/aar (main/: the app's, all/: with the
# tests'), puts their classes on the class path (target/classes, or target/test-classes for the
# tests' own), and links the app's resources with theirs using Debian's aapt. The R classes of the
# libraries land in target/aapt/gen; the app keeps its checked-in R.java, whose ids must match.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/aapt
rm -rf "$out" "$target/aar/x"
mkdir -p "$out/gen" "$target/aar/x" "$target/classes" "$target/test-classes"

res=(-S src/main/res)
packages=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/x/$name
  unzip -q -o "$aar" -d "$dir"
  classes=$target/test-classes
  [ -f "$target/aar/main/$name.aar" ] && classes=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ "$classes" = "$target/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt1 rejects <id name="x"/> in values files ("Found tag id where item is expected").
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# API 29's framework-res has no android:dataExtractionRules: aapt reads a copy without it.
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$out/AndroidManifest.xml" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" -J "$out/gen" -F "$out/resources.ap_"

# The checked-in R.java keeps its numbers: each must be the one that aapt gave.
generated=$out/gen/com/caldavia/app/R.java
type=""
while read -r line; do
  if [[ $line =~ class\ ([a-z]+)\ \{ ]]; then
    type=${BASH_REMATCH[1]}
  elif [[ $line =~ int\ ([A-Za-z0-9_]+)\ =\ ([0-9]+)\; ]]; then
    name=${BASH_REMATCH[1]}
    given=$(awk -v t="class $type " -v n="int $name=" \
      'index($0, t) { inside = 1 } inside && index($0, n) { sub(/.*=/, ""); sub(/;.*/, ""); print; exit }' "$generated")
    if [ -z "$given" ] || (( given != BASH_REMATCH[2] )); then
      echo "R.$type.$name is ${BASH_REMATCH[2]} in R.java but ${given:-missing} in aapt's output" >&2
      exit 1
    fi
  fi
done < src/main/java/com/caldavia/app/R.java
rm "$generated"
