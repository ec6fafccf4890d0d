#!/usr/bin/env bash
# Installs MariaDB if missing, starts it on localhost and creates the databases teamchat (server)
# and teamchat_test (tests), the user teamchat and the tables of schema.sql.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent 2>/dev/null; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mariadbd-safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &)
    for i in $(seq 60); do mariadb-admin ping --silent 2>/dev/null && break; sleep 1; done
fi
for db in teamchat teamchat_test; do
    mariadb -e "CREATE DATABASE IF NOT EXISTS $db;
        CREATE USER IF NOT EXISTS 'teamchat'@'localhost' IDENTIFIED BY 'teamchat';
        GRANT ALL ON $db.* TO 'teamchat'@'localhost';"
    mariadb "$db" < src/main/resources/new_build/server/database/schema.sql
done
