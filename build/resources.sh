#!/usr/bin/env bash
# Unpacks the AARs onto the classpath and makes the resources with Debian's aapt (run by Maven in
# generate-sources, after copy-dependencies). Maven's own plugins can't unpack AARs.
set -euo pipefail
t=target; gen=$t/generated-sources/r; framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aar $t/classes $t/test-classes $gen
res=(); packages=()
unpack() { # aar, classes folder
  local dir=$t/aar/$(basename "$1" .aar)
  if [ ! -d "$dir" ]; then
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'module-info.class' 'META-INF/versions/*'
    done
    # aapt 10 knows the framework of API 29 only: ids in the old form, and lStar (API 31) made private.
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="lStarCompat" format="float"/>#g' \
      -e 's# android:lStar="[^"]*"##g' {} +
  fi
  [ "$2" = $t/classes ] || return 0
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  return 0
}
for aar in $t/aars/main/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/aars/test/*.aar; do [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" $t/test-classes; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I $framework -J $gen --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/app.ap_
find $gen -name R.java -exec sed -i 's/ColorStateListItem_lStarCompat/ColorStateListItem_android_lStar/' {} +

# The committed R.java keeps its ids: aapt's copy of it is moved out and compared.
mv $gen/com/lanlalor/colourstudio/R.java $t/R-aapt.java
while read -r type name id; do
  found=$(awk "/class $type /,/^    }/" $t/R-aapt.java | grep -c "int $name=$(printf '0x%x' "$id");" || true)
  [ "$found" = 1 ] || { echo "R.$type.$name is not $id in aapt's resources: pin it in res/values/public.xml" >&2; exit 1; }
done < <(awk '/public static final class/ {type=$5} /public static int/ {gsub(/[;=]/, " "); print type, $4, $5}' src/main/java/com/lanlalor/colourstudio/R.java)
