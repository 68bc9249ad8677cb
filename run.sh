#!/usr/bin/env bash
# Starts the game in MicroEmulator's window: ./run.sh [file.jad]   (no display: xvfb-run -a ./run.sh)
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "emulator:target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --device org/microemu/device/default/siemens.xml --propertiesjad "${1:-FF42D.jad}" com.ixtatec.game.FF42D
