#!/bin/bash
# Tells whether a study may be deleted (mellevex.util.MakeSpaceTask runs it before purging a study):
#   isStudyDeletable.sh [-f] -s <study>
# prints what keeps the study: Locked (a user holds its lock), DontDelete (its StoreState says
# dontdelete=yes), else Directory (it has a DATA folder) or None (nothing at all); the last two let
# it go. -f (a full check) is what this form always does. Exit code 2 for wrong arguments.
while getopts fs: o; do case $o in s) study=$OPTARG ;; f) ;; *) exit 2 ;; esac; done
case "$study" in ""|*/*|.*) exit 2 ;; esac
setting() { sed -n "s/^$1=//p" "$(dirname "$0")/../etc/setenv.prp"; }
var=$(setting VAR)
if [ -e "$var/studylocks/$study.lock" ]; then echo Locked
elif grep -qx 'dontdelete=yes' "$var/storestate/$study.rec" 2>/dev/null; then echo DontDelete
elif [ -d "$(setting DATA_DIR)/$study" ]; then echo Directory
else echo None
fi
