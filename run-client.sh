#!/usr/bin/env bash
# Starts the client in MicroEmulator's window. Usage: ./run-client.sh [PORT] [extra MicroEmulator args]
# Every HTTP request goes through the JVM proxy setting to the stand-in server on 127.0.0.1:PORT.
# The --patch-module/--add-opens pair lets the code's "".getClass().getResourceAsStream("/res/...")
# find the images on Java 17, as it does on a phone.
set -e
cd "$(dirname "$0")"
PORT=${1:-8080}; shift || true
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
  --patch-module java.base=src/main/resources --add-opens java.base/res=ALL-UNNAMED \
  -cp "target/classes:$(cat target/cp.txt)" \
  org.microemu.app.Main --usesystemclassloader --resizableDevice 240 320 "$@" zalbenix.main.GameMIDlet
