#!/bin/sh
# Starts the app image on this Linux machine with the stand-ins of stubs/: the stand-in server
# installed beside the starter, macOS's open on PATH and its netstat at /usr/sbin/netstat (where
# nothing is there yet; needs root), the scanner's library on the library path (barcodes are typed
# into this terminal, a line a code); discovery pings go to 127.0.0.1.
set -e
cd "$(dirname "$0")/.."
image=target/starter
[ -x $image/bin/starter ] || mvn -B -q package -DskipTests
[ -e /usr/sbin/netstat ] || install -m 755 stubs/macos/netstat /usr/sbin/netstat
mkdir -p $image/server
cp stubs/server/start.sh stubs/server/stop.sh stubs/server/Server.java $image/server/
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o target/native/libBarcodeHandlerJNI.so \
    stubs/barcode/BarcodeHandlerJNI.c -lpthread
LD_LIBRARY_PATH="$PWD/target/native" PATH="$PWD/stubs/macos:$PATH" JAVA_TOOL_OPTIONS=-Dstarter.pingAddress=127.0.0.1 exec $image/bin/starter
