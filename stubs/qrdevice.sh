#!/bin/bash
# STAND-IN for a DICOM Q/R device (a device of $TARGETTBL with the service ARtv) and for this
# server's DICOM receiver, which are not part of this program. Debian's dcmtk serves them:
# dcmqrscp is the device QRSTANDIN on 127.0.0.1:<device port>, keeping what it is sent in
# <folder>/db, and it moves studies to this server's AE title ($DICOM_AE_TITLE of the site) at
# 127.0.0.1:<own port>, where storescp writes them into <folder>/received.
#   stubs/qrdevice.sh <device port> <own port> <folder>
ae=$(sed -n 's/^DICOM_AE_TITLE=//p' "$(dirname "$0")/../target/site/etc/setenv.prp")
mkdir -p "$3/db" "$3/received"
cat > "$3/dcmqrscp.cfg" <<CFG
NetworkTCPPort = $1
MaxPDUSize = 16384
MaxAssociations = 16
HostTable BEGIN
self = (${ae:-IMAGEMEDICAL}, 127.0.0.1, $2)
HostTable END
VendorTable BEGIN
VendorTable END
AETable BEGIN
QRSTANDIN $3/db RW (100, 64mb) ANY
AETable END
CFG
trap 'kill $(jobs -p) 2>/dev/null' EXIT
dcmqrscp -c "$3/dcmqrscp.cfg" &
storescp -aet "${ae:-IMAGEMEDICAL}" -od "$3/received" "$2" &
wait
