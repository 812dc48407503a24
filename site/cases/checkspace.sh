#!/bin/bash
# Measures the repositories (DATA_DIR, PROCESSED_DIR and CACHE_DIR of setenv.prp) into $VAR/disk_info,
# the file that mellevex.util.MakeSpaceTask reads: for each, its section ("DATA:", ...), then its
# file system (FS=), the file system's TOTAL, USED and FREE and the repository's own use (MYUSED),
# all in KB. A repository that does not exist yet is made.
setting() { sed -n "s/^$1=//p" "$(dirname "$0")/../etc/setenv.prp"; }
info=$(setting VAR)/disk_info
for kind in DATA PROCESSED CACHE; do
  dir=$(setting ${kind}_DIR)
  mkdir -p "$dir"
  df -Pk "$dir" | awk -v k=$kind -v my="$(du -Lks "$dir" | cut -f1)" \
    'NR==2 { print k ":"; print "FS=" $1; print "TOTAL=" $2; print "USED=" $3; print "MYUSED=" my; print "FREE=" $4 }'
done > "$info.tmp" && mv "$info.tmp" "$info"
