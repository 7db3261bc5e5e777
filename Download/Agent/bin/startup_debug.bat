@echo off
rem As startup.bat, with the Java debugger listening on the port given as the first argument.
set AGENT_DEBUG_OPTION=-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=*:%~1
call "%~dp0startup.bat"
