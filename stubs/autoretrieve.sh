#!/bin/bash
# STAND-IN for $PRIOR_HOME/autoretrieve.sh, the service that retrieves the priors of an order
# (<study UID> start|stop). It retrieves nothing: it appends its arguments to
# target/site/var/log/stubs.log and exits 0.
log="$(dirname "$0")/../target/site/var/log"
mkdir -p "$log"
echo "$(date '+%F %T') autoretrieve.sh $*" >> "$log/stubs.log"
