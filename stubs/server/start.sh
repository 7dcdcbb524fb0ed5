#!/bin/sh
# Stand-in for the competition server's start script: starts the stand-in server (Server.java) in
# the background and returns. MacNativeActions runs it in the server root with an empty environment.
cd "$(dirname "$0")" || exit 1
PATH=/usr/bin:/bin
nohup java Server.java "Testserver" >server.log 2>&1 &
echo $! >server.pid
