#!/usr/bin/env bash
# Starts the local stand-ins for the app's servers: PostgreSQL + parse-server (stubs/parse, :1337) and the stub HTTP server (stubs/server, :8089); stop with stubs/stop.sh.
set -euo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(dirname "$STUBS")"
RUN="${STUBS_RUN_DIR:-$ROOT/target/stubs}"
PGDATA="${STUBS_PGDATA:-/tmp/propertyforce-stubs/pgdata}"
PGPORT="${STUBS_PGPORT:-55432}"
PGBIN="${PGBIN:-$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)}"
PARSE_URL=http://127.0.0.1:1337/parse
STUB_URL=http://127.0.0.1:8089
mkdir -p "$RUN"
echo "$PGDATA" > "$RUN/pgdata"

# The master key stays on this machine: taken from the environment or made once and kept in the run directory.
if [ -z "${PARSE_MASTER_KEY:-}" ]; then
  [ -s "$RUN/parse-master-key" ] || (umask 077; od -An -N16 -tx1 /dev/urandom | tr -d ' \n' > "$RUN/parse-master-key")
  PARSE_MASTER_KEY="$(cat "$RUN/parse-master-key")"
fi
export PARSE_MASTER_KEY PARSE_SERVER_URL="$PARSE_URL"
export PARSE_DATABASE_URI="postgres://postgres@127.0.0.1:$PGPORT/propertyforce"
export OUTBOX_DIR="${OUTBOX_DIR:-$ROOT/target/outbox}"

# initdb and the server refuse to run as root: use the postgres account then.
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

wait_for() { # name, command...
  local name="$1"; shift
  for _ in $(seq 1 120); do "$@" >/dev/null 2>&1 && return 0; sleep 0.5; done
  echo "$name did not come up; see $RUN/*.log" >&2; return 1
}

# 1. PostgreSQL
[ -x "$PGBIN/pg_ctl" ] || { echo "PostgreSQL is not installed (apt-get install postgresql)" >&2; exit 1; }
if ! "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PGPORT"; then
  if [ ! -s "$PGDATA/PG_VERSION" ]; then
    mkdir -p "$PGDATA"
    [ "$(id -u)" = 0 ] && chown postgres: "$PGDATA"
    chmod 700 "$PGDATA"
    as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 > "$RUN/initdb.log"
  fi
  as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/server.log" -w -t 60 \
    -o "-p $PGPORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=$PGDATA" start > "$RUN/postgres.log"
fi
"$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'propertyforce'" | grep -q 1 \
  || "$PGBIN/createdb" -h 127.0.0.1 -p "$PGPORT" -U postgres propertyforce

# 2. parse-server
if ! curl -sf "$PARSE_URL/health" > /dev/null; then
  [ -d "$STUBS/parse/node_modules" ] || (cd "$STUBS/parse" && npm ci --no-audit --no-fund > "$RUN/npm.log" 2>&1)
  setsid node "$STUBS/parse/index.js" > "$RUN/parse.log" 2>&1 < /dev/null &
  echo $! > "$RUN/parse.pid"
  wait_for parse-server curl -sf "$PARSE_URL/health"
fi
node "$STUBS/parse/index.js" seed

# 3. stub server
if ! curl -sf "$STUB_URL/outbox" > /dev/null; then
  JAR="$STUBS/server/target/stub-server.jar"
  if [ ! -f "$JAR" ] || [ -n "$(find "$STUBS/server/src" "$STUBS/server/pom.xml" -newer "$JAR" | head -1)" ]; then
    mvn -B -q -f "$STUBS/server/pom.xml" package > "$RUN/build.log" 2>&1 || { cat "$RUN/build.log" >&2; exit 1; }
  fi
  # 3>&- : the server keeps no descriptor of a caller's lock file (flock ... start.sh holds it on fd 3)
  setsid java -Dstub.data="$STUBS/server/data" -jar "$JAR" > "$RUN/server.log" 2>&1 < /dev/null 3>&- &
  echo $! > "$RUN/server.pid"
  wait_for "stub server" curl -sf "$STUB_URL/outbox"
fi

echo "stand-ins up: $PARSE_URL (app id propertyforce), $STUB_URL/ (outbox $OUTBOX_DIR), PostgreSQL 127.0.0.1:$PGPORT"
