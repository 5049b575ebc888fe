#!/usr/bin/env bash
# Installs MariaDB (the stand-in for Microsoft SQL Server) when it is missing,
# starts it on localhost and loads config/schema.sql. Run it as root.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start
fi
mariadb < config/schema.sql
