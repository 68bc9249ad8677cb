#!/usr/bin/env bash
# Starts the game in MicroEmulator's window: ./run.sh [file.jad]   (no display: xvfb-run -a ./run.sh)
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="$(cat target/classpath.txt)"
# the phone-side http fix (emulator/) goes ahead of MicroEmulator's own class
javac -nowarn -d target/emulator -cp "$CP" emulator/org/microemu/cldc/http/Connection.java
exec java -cp "target/emulator:emulator:target/classes:$CP" org.microemu.app.Main \
    --device org/microemu/device/default/siemens.xml --propertiesjad "${1:-FF42D.jad}" com.ixtatec.game.FF42D
