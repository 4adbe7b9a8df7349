#!/bin/bash
# Installs and starts the local Firebird 3 server (Debian's firebird3.0-server) and creates the
# stand-in for the products' server side: the database GDI_SYSTEM with the function getfilepath.
# Run as root; safe to run again.
set -e
cd "$(dirname "$0")"
if ! command -v isql-fb >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y firebird3.0-server firebird3.0-utils
fi
CONF=/etc/firebird/3.0/databases.conf
grep -q '^GDI_SYSTEM' "$CONF" || grep -v '^#' databases.conf >> "$CONF"
service firebird3.0 start || service firebird3.0 restart
. /etc/firebird/3.0/SYSDBA.password
DB=/var/lib/firebird/3.0/data/gdi_system.fdb
for i in $(seq 1 30); do
    (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null && break
    sleep 1
done
if [ ! -e "$DB" ]; then
    echo "CREATE DATABASE 'localhost:$DB' USER '$ISC_USER' PASSWORD '$ISC_PASSWORD';" > /tmp/gdi_system_create.sql
    cat gdi_system.sql >> /tmp/gdi_system_create.sql
    isql-fb -q -i /tmp/gdi_system_create.sql
    rm -f /tmp/gdi_system_create.sql
fi
