#!/usr/bin/env bash
# Starts the program with its stand-ins: the Solr and MathHub stand-ins in the background, then
# the host (stubs/ipojo, with the embedded broker) over the build with etc/. Ctrl-C stops all.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
java -cp "$CP" solrstub.SolrStub 8983 &
java -cp target/classes mathhubstub.MathHubStub 8282 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT INT TERM
java -cp "$CP" ipojohost.Host target/classes etc
