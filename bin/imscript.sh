#!/bin/bash
# Runs a script class (an IMScript subclass) on the sample site:
#   bin/imscript.sh <script class> [arguments...]
set -e
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Duser.home="$PWD/target/site" -cp "target/classes:$(cat target/classpath.txt)" mellevex.util.IMScript "$@"
