#!/usr/bin/env bash
# Stops what start.sh started: parse-server, then the PostgreSQL cluster.
cd "$(dirname "$0")"
RUN=$PWD/run
if [ -f "$RUN/server.pid" ]; then
  pid=$(cat "$RUN/server.pid")
  kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
  rm -f "$RUN/server.pid"
fi
runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$RUN/pgdata" -m fast -w stop > /dev/null
