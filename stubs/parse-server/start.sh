#!/bin/bash
# Starts the Parse backend for runs and tests: Debian's PostgreSQL (role and database "lifecalendar"),
# then parse-server in the background on http://localhost:1337/parse, and waits until it answers.
# Installs what is missing (PostgreSQL via apt-get: run apt-get update first; node_modules via npm ci).
# Running it again is harmless. RESET=1 drops and recreates the database first.
# Output: logs/server.log, process id: logs/server.pid; stop.sh stops the server (PostgreSQL stays up).
set -euo pipefail
cd "$(dirname "$0")"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund

ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver main " || pg_createcluster "$ver" main
pg_ctlcluster "$ver" main status >/dev/null || pg_ctlcluster "$ver" main start

if [ "${RESET:-}" = 1 ]; then
  ./stop.sh
  runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -v db=lifecalendar <<'SQL'
DROP DATABASE IF EXISTS :"db" WITH (FORCE);
SQL
fi
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -v role=lifecalendar -v pw=lifecalendar -v db=lifecalendar <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'role', :'pw')
  WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'role') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'role')
  WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL

mkdir -p logs
if ! { [ -f logs/server.pid ] && kill -0 "$(cat logs/server.pid)" 2>/dev/null; }; then
  setsid nohup node server.js >>logs/server.log 2>&1 </dev/null &
  echo $! >logs/server.pid
fi
for i in $(seq 120); do
  kill -0 "$(cat logs/server.pid)" 2>/dev/null || break
  if curl -sf http://localhost:1337/parse/health >/dev/null; then
    echo "parse-server is up on http://localhost:1337/parse (pid $(cat logs/server.pid))"
    exit 0
  fi
  sleep 1
done
echo "parse-server did not start; see $(pwd)/logs/server.log" >&2
tail -20 logs/server.log >&2
exit 1
