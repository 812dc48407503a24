#!/bin/bash
# Splits a study in the background: mellevex.jsputil.Splitter starts "splitstudy.sh <study>" (env HOME,
# LOG_USER) after it has locked the study as #SYSTEM# and written $TMP/<study>_list_<i> (ACCNO=...,
# COPY_REPORTS=true|false, then one FNAME of the study a line). Each list becomes a new study: copies
# of its objects get a new Study Instance UID and the accession number (dcmtk's dcmodify) in the new
# study's DATA folder and are registered (cases.Dcreg). The old study's files that no list names are
# its reports; they go along into the new studies whose list says COPY_REPORTS=true. When all
# registrations succeeded, all these objects leave the old study (cases.Dcunreg). In the end the list
# files, the wizard's split.<study>_<i> files and the lock go. Output: $LOG_DIR/splitstudy.log.
study=$1
setting() { sed -n "s/^$1=//p" "$HOME/etc/setenv.prp"; }
TMP=$(setting TMP)
DATA=$(setting DATA_DIR)
log=$(setting LOG_DIR)
mkdir -p "$log" && exec >>"$log/splitstudy.log" 2>&1 </dev/null
echo "$(date '+%F %T') split $study by $LOG_USER"
case "$study" in ""|*/*|.*) echo "bad study"; exit 2 ;; esac
lock="$(setting VAR)/studylocks/$study.lock"
trap '[ "$(cat "$lock" 2>/dev/null)" = "#SYSTEM#" ] && rm -f "$lock"; echo "$(date "+%F %T") split $study done"' EXIT
run() { java -Duser.home="$HOME" -cp "$(setting CLASSPATH)" mellevex.util.IMScript "$@"; }
IFS=$'\n'
lists=$(ls "$TMP/$study"_list_*) || exit 1
listed=$(sed '/^ACCNO=/d;/^COPY_REPORTS=/d' $lists)
reports=$(cd "$DATA/$study" && for f in *; do [ -f "$f" ] && ! grep -qxF "$f" <<<"$listed" && echo "$f"; done)
ok=yes
for list in $lists; do
  files=$(sed '/^ACCNO=/d;/^COPY_REPORTS=/d' "$list")
  grep -qx COPY_REPORTS=true "$list" && files="$files"$'\n'"$reports"
  new="$TMP/split.$$"
  rm -rf "$new" && mkdir "$new" && (cd "$DATA/$study" && cp $files "$new/") || { ok=no; continue; }
  first=$(ls "$new" | head -1)
  dcmodify -nb -gst "$new/$first"
  uid=$(dcmdump -q +P 0020,000d "$new/$first" | sed 's/.*\[\(.*\)\].*/\1/')
  dcmodify -nb -i "(0020,000d)=$uid" -i "(0008,0050)=$(sed -n 's/^ACCNO=//p' "$list")" "$new"/*
  [ -n "$uid" ] && mv "$new" "$DATA/$uid" || { ok=no; continue; }
  echo "new study $uid: "$files
  for f in $files; do run cases.Dcreg -f "$f" -s "$uid" -u "$LOG_USER" || ok=no; done
done
if [ $ok = yes ]; then run cases.Dcunreg -s "$study" $listed $reports; else echo "not all objects were registered: $study keeps them"; fi
rm -f $lists "$TMP/split.$study"_*
