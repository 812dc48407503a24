#!/bin/bash
# Removes the stale session folders of a user: IMRequest runs "removesessiondirs.sh <user>" (env HOME)
# before it makes the session folder of a new login. A folder $USERS_DATA/<user>/Session_<sid> that
# nothing has changed for a day belongs to a login that has long timed out.
users=$(sed -n 's/^USERS_DATA=//p' "$HOME/etc/setenv.prp")
case "$1" in ""|*/*|.*) exit 2 ;; esac
find "$users/$1" -mindepth 1 -maxdepth 1 -type d -name 'Session_*' -mmin +1440 -exec rm -rf {} + 2>/dev/null
exit 0
