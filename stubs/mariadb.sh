#!/usr/bin/env bash
# Stands in for the MySQL host (jdbc:mysql: in ConnOrm): Debian's MariaDB on localhost:3306, installed when
# missing and started in the background (no systemd here). Creates the database and user the config window
# is given (README): database quareTor, user quareTor, password quareTor; the user may also create and drop
# the tests' databases quareTor_test_*.
set -euo pipefail
if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld /var/log/mysql && chown mysql:mysql /run/mysqld /var/log/mysql
    [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    nohup setsid /usr/sbin/mariadbd --user=mysql --datadir=/var/lib/mysql --log-error=/var/log/mysql/error.log \
        >/dev/null 2>&1 </dev/null &
    for _ in $(seq 120); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 0.5; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS quareTor;
    CREATE USER IF NOT EXISTS 'quareTor'@'localhost' IDENTIFIED BY 'quareTor';
    GRANT ALL PRIVILEGES ON \`quareTor%\`.* TO 'quareTor'@'localhost';"
