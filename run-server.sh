#!/usr/bin/env bash
# Starts the stand-in game server (stubs/standin) on 127.0.0.1:PORT. Usage: ./run-server.sh [PORT [RESOURCE_VERSION]]
set -e
cd "$(dirname "$0")"
mvn -q -B compile
exec java -Djava.awt.headless=true -cp target/classes standin.GameServer "${1:-8080}" "${2:-1}"
