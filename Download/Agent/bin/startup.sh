#!/bin/sh
# Starts the SSH agent of the folder above bin/ (the deploy fills in the Java home and the memory
# options). Its classes: the jars in lib/, and the class path in conf/classpath.txt if there is one.
cd "$(dirname "$0")/.."
mkdir -p logs
CP="lib/*"
[ -f conf/classpath.txt ] && CP="$CP:$(cat conf/classpath.txt)"
nohup "$JAVA_HOME/bin/java" $MXPARAM $MSPARAM $JAVA_EXT_OPTION $AGENT_DEBUG_OPTION \
  --add-exports jdk.jdi/com.sun.tools.jdi=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED \
  --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
  --add-opens java.base/java.lang.invoke=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED \
  --add-opens java.base/sun.nio.cs=ALL-UNNAMED --add-opens java.base/sun.security.action=ALL-UNNAMED \
  --add-opens java.base/sun.util.calendar=ALL-UNNAMED \
  -cp "$CP" com.telrito.sshAgent.StartSshAgentMain > logs/startup.log 2>&1 < /dev/null &
echo $! > ProcessID.txt
