#!/bin/sh
# As startup.sh, with the Java debugger listening on the port given as the first argument.
AGENT_DEBUG_OPTION="-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=*:$1"
export AGENT_DEBUG_OPTION
exec "$(dirname "$0")/startup.sh"
