#!/bin/bash
# Starts one of the programs after a build: ./run.sh <main class> [arguments...]
cd "$(dirname "$0")"
[ -f target/classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Dh2.bindAddress=127.0.0.1 --add-exports jdk.jdi/com.sun.tools.jdi=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.lang.invoke=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/sun.nio.cs=ALL-UNNAMED --add-opens java.base/sun.security.action=ALL-UNNAMED --add-opens java.base/sun.util.calendar=ALL-UNNAMED -cp "target/classes:$(cat target/classpath.txt)" "$@"
