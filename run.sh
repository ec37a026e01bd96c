#!/usr/bin/env bash
# Starts the game in MicroEmulator at 320x240: ./run.sh (a window; needs a display) or
# ./run.sh --headless (no display, records kept in memory only).
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
if [ "${1:-}" = "--headless" ]; then
  exec java -Djava.awt.headless=true -cp "$cp" org.microemu.app.Headless --rms memory --appclassloader system --resizableDevice 320 240 Midlet
fi
exec java -cp "$cp" org.microemu.app.Main --appclassloader system --resizableDevice 320 240 Midlet
