#!/bin/sh
# Stand-in for the competition server's stop script: ends the server that start.sh started.
cd "$(dirname "$0")" || exit 1
PATH=/usr/bin:/bin
[ -f server.pid ] && kill "$(cat server.pid)" && rm -f server.pid
