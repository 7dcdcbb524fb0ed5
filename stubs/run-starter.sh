#!/bin/sh
# Starts the app image on this Linux machine with the stand-ins of stubs/: the stand-in server
# installed beside the starter, macOS's open on PATH and its netstat at /usr/sbin/netstat (where
# nothing is there yet; needs root); discovery pings go to 127.0.0.1.
set -e
cd "$(dirname "$0")/.."
image=target/starter
[ -x $image/bin/starter ] || mvn -B -q package -DskipTests
[ -e /usr/sbin/netstat ] || install -m 755 stubs/macos/netstat /usr/sbin/netstat
mkdir -p $image/server
cp stubs/server/start.sh stubs/server/stop.sh stubs/server/Server.java $image/server/
PATH="$PWD/stubs/macos:$PATH" JAVA_TOOL_OPTIONS=-Dstarter.pingAddress=127.0.0.1 exec $image/bin/starter
