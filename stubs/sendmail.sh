#!/bin/sh
# imagemedical stand-in: STAND-IN for the mail transfer agent /usr/sbin/sendmail (delivering mail is
# other machines' work); site/db.sh installs it there when the machine has no mail transfer agent.
# "sendmail [-option...] [--] <recipient>..." keeps the message read from standard input as
# /var/mail/imagemedical/<time>.<pid>.mail, after a first line "X-Envelope-To: <recipients>"; the
# arguments before "--" that begin with "-" are options, and none of them is acted on here.
while [ $# -gt 0 ]; do case "$1" in --) shift; break;; -*) shift;; *) break;; esac; done
dir=/var/mail/imagemedical
mkdir -p "$dir" && { echo "X-Envelope-To: $*"; cat; } > "$dir/$(date +%s%N).$$.mail"
