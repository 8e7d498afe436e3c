#!/usr/bin/env bash
# Creates the alert processor's local folders, its self-signed TLS keystore and its two SQLite databases.
# Usage: config/setup.sh [folder]   (default: run, the folder that config/oshiAlertProcessor.properties names)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
dir=${1:-$root/run}
mkdir -p "$dir/data" "$dir/db" "$dir/users"
if [ ! -f "$dir/keystore.jks" ]; then
  keytool -genkeypair -storetype JKS -keystore "$dir/keystore.jks" -storepass changeit -keypass changeit -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
fi
for db in UserReplication SystemMonitoring; do
  sqlite3 "$dir/db/$db.db" < "$root/src/main/resources/com/galnemex/oshialertprocessor/sql/$db.sql"
done
