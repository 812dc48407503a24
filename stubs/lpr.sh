#!/bin/sh
# STAND-IN for lpr (the printers are other machines): "lpr.sh <folder> -P <printer> [-T <title>]
# [file...]" keeps each print job as <folder>/<printer>/<time>.<pid>.txt: the line "Title: <title>",
# then the files (or standard input). Exit code 1 without a printer.
dir=$1; shift
while getopts P:T: o; do case $o in P) printer=$OPTARG ;; T) title=$OPTARG ;; *) exit 1 ;; esac; done
shift $((OPTIND - 1))
case "$printer" in ""|*/*|.*) echo "lpr.sh: no printer" >&2; exit 1 ;; esac
mkdir -p "$dir/$printer" && { echo "Title: $title"; cat "$@"; } > "$dir/$printer/$(date +%s%N).$$.txt"
