#!/bin/bash
# Compiles src/main/res with Debian's aapt into target/resources.ap_ and R.java into
# target/generated-sources/r. Every resource keeps the id that the committed R.java gives it:
# a first pass learns which names res/ defines, then values/public.xml pins those ids.
set -e
FW="$1"
COMMITTED=src/main/java/com/chinamobile/icontacts/im/R.java
T=target/aapt
rm -rf "$T" target/generated-sources/r
mkdir -p "$T/r1" "$T/overlay/values" target/generated-sources/r
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)

aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -I "$FW" -J "$T/r1" -F "$T/r1.ap_"

# "type name" pairs from an R.java
names() { awk '/static final class/ {t=$5} /static final int / {l=$0; sub(/.*static final int /,"",l); sub(/;.*/,"",l); gsub(/ /,"",l); split(l,a,"="); print t, a[1], a[2]}' "$1"; }
names "$COMMITTED" > "$T/committed.txt"
# "type R-name resource-name" for what res/ defines (a style "A.B" has the R name A_B)
aapt dump resources "$T/r1.ap_" | sed -n 's/.*spec resource 0x[0-9a-f]* [^:]*:\([a-z]*\)\/\([^:]*\):.*/\1 \2/p' \
  | awk '{r=$2; gsub(/\./,"_",r); print $1, r, $2}' > "$T/defined.txt"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk 'NR==FNR {id[$1" "$2]=$3; next}
       ($1" "$2) in id {
         if ($1 == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", $2
         printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, $3, id[$1" "$2]
       }' "$T/committed.txt" "$T/defined.txt"
  echo '</resources>'
} > "$T/overlay/values/public.xml"

aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S "$T/overlay" --auto-add-overlay \
  "${ASSETS[@]}" -I "$FW" -J target/generated-sources/r -F target/resources.ap_
