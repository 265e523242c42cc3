#!/usr/bin/env bash
# Starts the app's Parse backend on this machine for runs: a private PostgreSQL 15 cluster
# (Debian's postgresql) under run/ and parse-server 9.10.0 on http://127.0.0.1:1337/parse, then
# seeds App_version and Firmware from seed.json (once). stop.sh stops both.
set -euo pipefail
cd "$(dirname "$0")"
RUN=$PWD/run
PGBIN=/usr/lib/postgresql/15/bin
PGPORT=54329
[ -x $PGBIN/pg_ctl ] || apt-get install -y -qq postgresql > /dev/null
mkdir -p "$RUN"
if [ ! -s "$RUN/pgdata/PG_VERSION" ]; then
  # initdb and pg_ctl refuse root; the cluster listens on 127.0.0.1 only
  install -d -o postgres -g postgres -m 700 "$RUN/pgdata" "$RUN/pgsock"
  runuser -u postgres -- $PGBIN/initdb -D "$RUN/pgdata" -U postgres -E UTF8 --locale=C.UTF-8 \
      --auth-local=trust --auth-host=trust > /dev/null
fi
runuser -u postgres -- $PGBIN/pg_ctl -D "$RUN/pgdata" -l "$RUN/pgsock/pg.log" -w \
  -o "-c listen_addresses=127.0.0.1 -p $PGPORT -k $RUN/pgsock" start > /dev/null
PSQL="$PGBIN/psql -h $RUN/pgsock -p $PGPORT -U postgres -qAt"
$PSQL -c "SELECT 1 FROM pg_roles WHERE rolname='parse'" | grep -q 1 || $PSQL -c "CREATE ROLE parse LOGIN PASSWORD 'parsepw'"
$PSQL -c "SELECT 1 FROM pg_database WHERE datname='parsedb'" | grep -q 1 || $PSQL -c "CREATE DATABASE parsedb OWNER parse"

[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
# run/ is its working directory: the uploaded files and its logs go there
(cd "$RUN" && exec node ../node_modules/parse-server/bin/parse-server ../config.json > server.log 2>&1) &
echo $! > "$RUN/server.pid"
for i in $(seq 1 120); do curl -sf -o /dev/null http://127.0.0.1:1337/parse/health && break; sleep 0.25; done
python3 seed.py
echo "parse-server up on http://127.0.0.1:1337/parse/ (app id sdApp, client key sdClientKey123)"
