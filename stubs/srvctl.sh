#!/bin/sh
# STAND-IN for the control command of the DICOM and HL7 servers, which are other programs.
# "srvctl.sh <record file> restart <dicom|hl7>" restarts nothing: it appends the time and the
# request to the record file.
mkdir -p "$(dirname "$1")"
echo "$(date '+%Y-%m-%d %H:%M:%S') $2 $3" >> "$1"
