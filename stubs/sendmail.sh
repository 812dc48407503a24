#!/bin/sh
# STAND-IN for the mail transfer agent /usr/sbin/sendmail (delivering mail is other machines' work):
# "sendmail.sh <folder> <recipient>..." keeps the message read from standard input as
# <folder>/<time>.<pid>.mail, after a first line "X-Envelope-To: <recipients>". site/db.sh
# installs it as /usr/sbin/sendmail, keeping the mails in target/site/var/mail, where there is no
# mail transfer agent.
dir=$1; shift
mkdir -p "$dir" && { echo "X-Envelope-To: $*"; cat; } > "$dir/$(date +%s%N).$$.mail"
