#!/bin/bash
# Stops the parse-server that start.sh started (PostgreSQL stays up). Harmless when it isn't running.
cd "$(dirname "$0")"
[ -f logs/server.pid ] || exit 0
pid=$(cat logs/server.pid)
if kill "$pid" 2>/dev/null; then
  for i in $(seq 50); do
    kill -0 "$pid" 2>/dev/null || break
    sleep 0.2
  done
fi
rm -f logs/server.pid
