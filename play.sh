#!/usr/bin/env bash
# Builds ImageMaze, starts the puzzle server stand-in and runs the game in MicroEmulator's window.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/classpath.txt
java stubs/PuzzleServer.java ImageMaze.jad &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/localhost/18090) 2>/dev/null; do sleep 0.2; done
java -cp "target/imagemaze.jar:device:$(cat target/classpath.txt)" org.microemu.app.Main \
    --device imagemaze/device.xml --rms memory --propertiesjad ImageMaze.jad --appclassloader system ImageMaze
