#!/usr/bin/env bash
# Installs MariaDB, Redis, RabbitMQ, ffmpeg and tesseract from Debian's packages, starts them on this machine and creates the
# database and its user (names and password as in core/src/main/resources/application.yml).
set -e
# ffmpeg/ffprobe and tesseract: the file library (011_jeecg) reads videos and images with them
if ! command -v ffmpeg >/dev/null 2>&1 || ! command -v tesseract >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq ffmpeg tesseract-ocr >/dev/null
fi
if ! command -v mysqld >/dev/null 2>&1 && ! command -v mariadbd >/dev/null 2>&1 || ! command -v redis-server >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi
# RabbitMQ: the simple flows' signal queues (016's mq/listener, the stand-in RabbitMqClient), guest on localhost:5672
if ! command -v rabbitmq-server >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rabbitmq-server >/dev/null
fi
if ! rabbitmqctl status >/dev/null 2>&1; then
  (rabbitmq-server >/dev/null 2>&1 &)
  for i in $(seq 1 60); do rabbitmqctl status >/dev/null 2>&1 && break; sleep 1; done
fi
# the file library's folder (jeecg.path.scanFiles, ~/Videos by default): the watcher takes it up
# only if it exists when the server starts
mkdir -p "$HOME/Videos"
# the captions' full-text search (011_jeecg, MATCH ... AGAINST) takes words of two characters such as 快攻:
# InnoDB indexes words from one character on (read when MariaDB starts)
if [ -d /etc/mysql/mariadb.conf.d ] && [ ! -e /etc/mysql/mariadb.conf.d/99-youeden.cnf ]; then
  printf '[mysqld]\ninnodb_ft_min_token_size = 1\n' > /etc/mysql/mariadb.conf.d/99-youeden.cnf
fi
mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
if ! mysqladmin ping >/dev/null 2>&1; then
  (mysqld_safe --user=mysql >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
if ! redis-cli ping >/dev/null 2>&1; then
  redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --dir /tmp >/dev/null
  for i in $(seq 1 30); do redis-cli ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS youeden DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'youeden'@'localhost' IDENTIFIED BY 'youeden';
CREATE USER IF NOT EXISTS 'youeden'@'127.0.0.1' IDENTIFIED BY 'youeden';
GRANT ALL PRIVILEGES ON youeden.* TO 'youeden'@'localhost';
GRANT ALL PRIVILEGES ON youeden.* TO 'youeden'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB, Redis and RabbitMQ are up"
