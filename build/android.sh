#!/bin/bash
# Unpacks the AARs' classes onto the class path and links the Android resources with aapt2.
# Arguments: the build directory (target) and framework-res.apk.
set -e
target=$1
framework=$2
work=$target/aar
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/res"

unpack() { # list-file classes-dir
  tr ":" "\n" < "$1" | while read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$work/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    fi
    if [ ! -f "$dir/.unpacked" ]; then
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
      done
      touch "$dir/.unpacked"
    fi
    echo "$dir"
  done
}

libs=$(unpack "$target/aars.txt" "$target/classes")
unpack "$target/aars-test.txt" "$target/test-classes" > /dev/null

# Compile each library's resources, then link them under the app's (the app last, highest priority).
links=()
packages=()
for dir in $libs; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    flat=$dir/res.flat.zip
    [ -f "$flat" ] || aapt2 compile --dir "$dir/res" -o "$flat"
    links+=(-R "$flat")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -f "$target/res/app.zip"
aapt2 compile --dir src/main/res -o "$target/res/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt2 link --auto-add-overlay -I "$framework" --manifest src/main/AndroidManifest.xml \
  "${links[@]}" -R "$target/res/app.zip" -A src/main/assets --extra-packages "$extra" \
  --java "$target/generated-sources/r" -o "$target/resources.ap_"

# The stand-in for the native library libzatashima_en (stubs/native), found through java.library.path.
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/libzatashima_en.so" stubs/native/zatashima_en.c
