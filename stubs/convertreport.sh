#!/bin/bash
# STAND-IN for $SR_HOME/convertreport.sh, the converter of report objects of an older format
# version, which is not part of this program. It converts nothing: it appends its arguments
# to $HOME/var/log/stubs.log and exits 0.
mkdir -p "$HOME/var/log"
echo "$(date '+%F %T') convertreport.sh $*" >> "$HOME/var/log/stubs.log"
