@echo off
rem Starts the SSH agent of the folder above bin\ (the deploy fills in JAVA_HOME, MXPARAM, MSPARAM).
cd /d "%~dp0.."
if not exist logs mkdir logs
set CP=lib\*
if exist conf\classpath.txt set /p CPX=<conf\classpath.txt
if defined CPX set CP=%CP%;%CPX%
start "Agent" /b "$JAVA_HOME\bin\java" %MXPARAM% %MSPARAM% %JAVA_EXT_OPTION% %AGENT_DEBUG_OPTION% --add-exports jdk.jdi/com.sun.tools.jdi=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED -cp "%CP%" com.telrito.sshAgent.StartSshAgentMain > logs\startup.log 2>&1
