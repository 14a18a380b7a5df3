#!/usr/bin/env bash
# Installs PostgreSQL where it is missing (Debian's package), starts it, and creates the module's
# database, user and custom_properties table, as stubs' alfresco-global.properties names them.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
if ! command -v pg_lsclusters >/dev/null || [ -z "$(pg_lsclusters -h)" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
if ! pg_isready -q -h localhost; then
  read -r version cluster _ < <(pg_lsclusters -h | head -n 1)
  pg_ctlcluster "$version" "$cluster" start
  for _ in $(seq 30); do pg_isready -q -h localhost && break; sleep 1; done
fi
as_postgres() { su postgres -c "psql -q -v ON_ERROR_STOP=1 $*"; }
[ "$(as_postgres "-tAc \"SELECT 1 FROM pg_roles WHERE rolname = 'jalradex'\"")" = 1 ] \
  || as_postgres "-c \"CREATE USER jalradex PASSWORD 'jalradex'\""
[ "$(as_postgres "-tAc \"SELECT 1 FROM pg_database WHERE datname = 'jalradex'\"")" = 1 ] \
  || as_postgres "-c \"CREATE DATABASE jalradex OWNER jalradex\""
PGPASSWORD=jalradex psql -q -h localhost -U jalradex -d jalradex -v ON_ERROR_STOP=1 \
  -f "$root/src/main/resources/alfresco/module/jalradex-platform/custom_properties.sql"
