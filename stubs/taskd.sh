#!/bin/bash
# STAND-IN for the task daemon, a host program that is not part of this one. Run it to carry out,
# once and oldest first, the tasks that Helper.startTask queued as $TMP/taskd.<queue>.<ms>.<n>:
# a task of kind "class" (e.g. "cases.Dcreg -f "<file>" -s "<study>" -r") is run as
# bin/imscript.sh <command>. Each task file is removed before its task runs; other kinds stay.
#   stubs/taskd.sh
cd "$(dirname "$0")/.."
tmp=$(sed -n 's/^TMP=//p' target/site/etc/setenv.prp)
for f in $(ls -1tr "$tmp"/taskd.* 2>/dev/null | grep -v '\.tmp$'); do
  [ "$(sed -n 's/^kind=//p' "$f")" = "class" ] || continue
  cmd=$(sed -n 's/^command=//p' "$f")
  rm -f "$f"
  echo "taskd: $cmd"
  printf '%s\n' "$cmd" | xargs bin/imscript.sh || echo "taskd: exit code $? from $cmd" >&2
done
