#!/usr/bin/env bash
# Installs what is needed (GDAL's Java binding, PostgreSQL, MariaDB), builds, and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/gdal-java.sh
bash scripts/servers.sh
mvn -B package
