#!/usr/bin/env bash
# Installs Debian's PostgreSQL and MariaDB servers where missing, starts both on this machine
# (loopback only), and makes on each a fresh database gisdb with user gis (password gis) that
# holds the schema and the example rows.
set -euo pipefail
cd "$(dirname "$0")/.."
export DEBIAN_FRONTEND=noninteractive
if ! dpkg -s postgresql mariadb-server >/dev/null 2>&1; then
    apt-get update
    apt-get install -y postgresql mariadb-server
fi

# PostgreSQL: the newest installed version's cluster "main", listening on localhost only
pgversion=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
pg_lsclusters -h | grep -q "^$pgversion main" || pg_createcluster "$pgversion" main
pg_ctlcluster "$pgversion" main status >/dev/null 2>&1 || pg_ctlcluster "$pgversion" main start -- -o "-c listen_addresses=localhost"
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
DROP DATABASE IF EXISTS gisdb;
DROP ROLE IF EXISTS gis;
CREATE ROLE gis LOGIN PASSWORD 'gis';
CREATE DATABASE gisdb OWNER gis;
SQL
for sql in src/main/resources/schema.sql example/data.sql; do
    PGPASSWORD=gis psql -q -v ON_ERROR_STOP=1 -h localhost -U gis -d gisdb -f "$sql"
done

# MariaDB, listening on localhost only
if ! mariadb-admin ping >/dev/null 2>&1; then
    install -d -o mysql -g mysql /run/mysqld
    setsid mariadbd-safe --bind-address=localhost >/dev/null 2>&1 < /dev/null &
    for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb <<'SQL'
DROP DATABASE IF EXISTS gisdb;
CREATE DATABASE gisdb;
CREATE OR REPLACE USER 'gis'@'localhost' IDENTIFIED BY 'gis';
GRANT ALL ON gisdb.* TO 'gis'@'localhost';
SQL
cat src/main/resources/schema.sql example/data.sql | mariadb -h localhost -u gis -pgis gisdb
echo "PostgreSQL and MariaDB serve gisdb"
