#!/bin/bash
# STAND-IN for $IFACE_HOME/processorder.sh, the order interface that completes an order study
# (-f <file of tag edits> -u <user>), which is not part of this program. It changes nothing:
# it appends its arguments and the edits to $HOME/var/log/stubs.log and exits 0.
mkdir -p "$HOME/var/log"
{
  echo "$(date '+%F %T') processorder.sh $*"
  [ "$1" = "-f" ] && [ -f "$2" ] && sed 's/^/  /' "$2"
} >> "$HOME/var/log/stubs.log"
exit 0
