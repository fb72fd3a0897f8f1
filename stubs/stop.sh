#!/usr/bin/env bash
# Stops the stand-ins that stubs/start.sh started (stub server, parse-server, PostgreSQL), by their recorded PIDs and data directory.
set -uo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="${STUBS_RUN_DIR:-$(dirname "$STUBS")/target/stubs}"
PGBIN="${PGBIN:-$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)}"

for name in server parse; do
  pidfile="$RUN/$name.pid"
  [ -s "$pidfile" ] || continue
  pid="$(cat "$pidfile")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "stopped $name ($pid)"
  fi
  rm -f "$pidfile"
done

PGDATA="$(cat "$RUN/pgdata" 2>/dev/null || echo "${STUBS_PGDATA:-/tmp/propertyforce-stubs/pgdata}")"
if [ -s "$PGDATA/postmaster.pid" ] && [ -x "$PGBIN/pg_ctl" ]; then
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop; else "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop; fi
fi
