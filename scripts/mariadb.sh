#!/usr/bin/env bash
# Installs and starts MariaDB on 127.0.0.1:3306, the MySQL server of the tests, which also stands
# in for HiveServer2; creates database bp and user bp (password bp). Running it twice is harmless.
set -e
if ! command -v mariadbd >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start
fi
for i in $(seq 30); do
  mariadb-admin ping >/dev/null 2>&1 && break
  sleep 1
done
mariadb -e "CREATE DATABASE IF NOT EXISTS bp;
CREATE USER IF NOT EXISTS 'bp'@'localhost' IDENTIFIED BY 'bp';
GRANT ALL ON bp.* TO 'bp'@'localhost';"
