// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.rmtLaunch;

import java.io.Serializable;
import java.util.Map;

/** What to launch (script, source key, variables, extra classes) and where (server, any agent or a named agent). */
public class RmtLaunchPackage implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Agent name meaning: run in the server's own process. */
	public static final String LAUNCH_IN_LOCAL_PROCESS = "LAUNCH_IN_LOCAL_PROCESS";
	/** Agent name meaning: run on any agent. */
	public static final String LAUNCH_IN_RANDOM_AGENT = "LAUNCH_IN_RANDOM_AGENT";

	String _script;
	String _sourceKey;
	DebugEnvFactory _envFactory;
	Map<String, byte[]> _extClasses;
	String _launchAgent = LAUNCH_IN_LOCAL_PROCESS;
	Object _realLaunchAgentInfo;

	public RmtLaunchPackage() {
	}

	public RmtLaunchPackage(String sourceKey, String script, DebugEnvFactory envFactory) {
		_sourceKey = sourceKey;
		_script = script;
		_envFactory = envFactory;
	}

	public static boolean isLaunchInServer(String agent) {
		return LAUNCH_IN_LOCAL_PROCESS.equals(agent);
	}

	public static boolean isLaunchInRandomAgent(String agent) {
		return LAUNCH_IN_RANDOM_AGENT.equals(agent);
	}

	public boolean isLaunchInServer() {
		return isLaunchInServer(_launchAgent);
	}

	public boolean isLaunchInRandomAgent() {
		return isLaunchInRandomAgent(_launchAgent);
	}

	public String getScript() {
		return _script;
	}

	public void setScript(String script) {
		_script = script;
	}

	/** The source file name the script's lines and breakpoints are known by. */
	public String getSourceKey() {
		return _sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		_sourceKey = sourceKey;
	}

	public DebugEnvFactory getEnvFactory() {
		return _envFactory;
	}

	public void setEnvFactory(DebugEnvFactory envFactory) {
		_envFactory = envFactory;
	}

	/** Extra class bytes by class name, loaded for the run. */
	public Map<String, byte[]> getExtClasses() {
		return _extClasses;
	}

	public void setExtClasses(Map<String, byte[]> extClasses) {
		_extClasses = extClasses;
	}

	public String getLaunchAgent() {
		return _launchAgent;
	}

	public void setLaunchAgent(String agent) {
		_launchAgent = agent;
	}

	/** Where the launch was finally sent, set by the server. */
	public Object getRealLaunchAgentInfo() {
		return _realLaunchAgentInfo;
	}

	public void setRealLaunchAgentInfo(Object info) {
		_realLaunchAgentInfo = info;
	}
}
