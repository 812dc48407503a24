#!/bin/bash
# STAND-IN for $ASROOT (the privileged helper) running remotedir.asr, and for the SMB shares of the
# client PCs, which are other machines. A client's shares are the folders $HOME/var/smb/<host>/<share>;
# a host or share folder that has a file <folder>.login ("user:password") refuses other logins.
#   asroot.sh remotedir.asr gethostbyip <ip>      hostname=/workgroup= lines (host name by getent)
#   asroot.sh remotedir.asr getsharelist <host> <workgroup> <ip> [<user> <password>]
#                                                 the share list on stderr, as smbclient -L prints it
#   asroot.sh remotedir.asr addmountpoint <ip> smb <name> //<host>/<share> <ip> <workgroup> [<user> <password>]
#                                                 "mounts" the share as the link /mnt/<name>
#   asroot.sh remotedir.asr delmountpoint <ip>    removes the links /mnt/<ip>_*
[ "$1" = remotedir.asr ] || { echo "unknown helper $1" >&2; exit 1; }
smb="$HOME/var/smb"
login() { [ ! -f "$1.login" ] || [ "$(cat "$1.login")" = "$2:$3" ] || { echo "session setup failed: NT_STATUS_LOGON_FAILURE" >&2; exit 1; }; }
case "$2" in
gethostbyip)
  host=$(getent hosts "$3" | awk '{ print $2; exit }')
  [ -n "$host" ] || { echo "no host name for $3" >&2; exit 1; }
  printf 'hostname=%s\nworkgroup=WORKGROUP\n' "$host" ;;
getsharelist)
  [ -d "$smb/$3" ] || { echo "Connection to $3 failed (Error NT_STATUS_HOST_UNREACHABLE)" >&2; exit 1; }
  login "$smb/$3" "$6" "$7"
  { echo; printf '\t%-15s %-10.10s%s\n' Sharename Type Comment --------- ---- ------- 'IPC$' IPC 'Remote IPC'
    for d in "$smb/$3"/*/; do [ -d "$d" ] && printf '\t%-15s %-10.10s%s\n' "$(basename "$d")" Disk ''; done; } >&2 ;;
addmountpoint)
  share=${6#//*/}
  dir="$smb/$(echo "$6" | cut -d/ -f3)/${share//\\040/ }"
  [ -d "$dir" ] || { echo "tree connect failed: NT_STATUS_BAD_NETWORK_NAME" >&2; exit 1; }
  login "$dir" "$9" "${10}"
  ln -sfn "$dir" "/mnt/$5" ;;
delmountpoint)
  for l in /mnt/"$3"_*; do [ -L "$l" ] && rm -f "$l"; done; exit 0 ;;
*) echo "unknown command $2" >&2; exit 1 ;;
esac
