#!/bin/sh
# Appliance stand-in for the embedded database tool (/opt/vmware/hms/bin/embedded-db.sh). The
# appliance's database is a database and its owner on the PostgreSQL the site uses, as
# /opt/vmware/hms/conf/embedded_db.cfg names them (EMB_DB_INSTANCE //host:port/name, EMB_DB_USER,
# EMB_DB_PASSWORD; EMB_DB_INSTALL_DIR holds PostgreSQL's programs), reached as its superuser postgres.
#   --check -y     creates the user (or sets its password) and the database where absent
#   --status       prints "ok" when the database holds tables (a configured server's schema)
#   --recreate -y  drops the database and creates it again, empty
set -e
. /opt/vmware/hms/conf/embedded_db.cfg
hostport=${EMB_DB_INSTANCE#//}; hostport=${hostport%%/*}
db=${EMB_DB_INSTANCE##*/}
sql() {
   "$EMB_DB_INSTALL_DIR/psql" -h "${hostport%:*}" -p "${hostport##*:}" -U postgres -qtAX -v ON_ERROR_STOP=1 \
      -v user="$EMB_DB_USER" -v pw="$EMB_DB_PASSWORD" -v db="$db" "$@"
}
create() {
   sql -d postgres <<'SQL'
SELECT format(CASE WHEN EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user')
   THEN 'ALTER ROLE %I LOGIN PASSWORD %L' ELSE 'CREATE ROLE %I LOGIN PASSWORD %L' END, :'user', :'pw') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
   WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
}
case "$1" in
--check) create ;;
--status)
   n=$(echo "SELECT count(*) FROM information_schema.tables WHERE table_schema = 'public'" | sql -d "$db" 2>/dev/null || echo 0)
   if [ "${n:-0}" -gt 0 ]; then echo ok; else echo "no schema"; fi ;;
--recreate)
   echo "SELECT format('DROP DATABASE IF EXISTS %I', :'db') \gexec" | sql -d postgres
   create ;;
*) echo "usage: $0 --check -y | --status | --recreate -y" >&2; exit 2 ;;
esac
