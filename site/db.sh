#!/bin/bash
# Installs MariaDB and dcmtk (dcmodify, for cases/splitstudy.sh) from Debian when they are missing,
# starts MariaDB, and creates the database imagemedical with the user of setenv.prp (no password,
# over TCP) and the schema of schema.sql.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null || ! command -v dcmodify >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server dcmtk >/dev/null
fi
if ! mysqladmin ping --silent 2>/dev/null; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
  (mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mysqladmin ping --silent 2>/dev/null && break; sleep 1; done
fi
mysql -u root <<SQL
CREATE DATABASE IF NOT EXISTS imagemedical;
CREATE USER IF NOT EXISTS 'imagemedical'@'localhost';
CREATE USER IF NOT EXISTS 'imagemedical'@'127.0.0.1';
GRANT ALL ON imagemedical.* TO 'imagemedical'@'localhost';
GRANT ALL ON imagemedical.* TO 'imagemedical'@'127.0.0.1';
SQL
mysql -u root imagemedical < schema.sql
# Without a mail transfer agent, /usr/sbin/sendmail (the fixed path of DcNotify) becomes the stand-in
# stubs/sendmail.sh, which keeps the mails in /var/mail/imagemedical (see README).
if [ ! -e /usr/sbin/sendmail ] || grep -q 'imagemedical stand-in' /usr/sbin/sendmail; then
  install -m 755 ../stubs/sendmail.sh /usr/sbin/sendmail
fi
