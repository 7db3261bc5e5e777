/*
 * Captures where a job executes as a serializable snapshot: getRpcEnvInfo fills host, address and
 * working folder from this process, takes the agent from the parameter map, and leaves the worker
 * port to be set separately. RunLogFormater prints toString as the first line of a run log.
 */
package com.telrito.common.util.ServerRPC;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Map;

/** The environment a job runs in: agent, host, address, worker port and working folder. */
public class RpcEnvInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private AgentRuntimeInfo _agentInfo;
	private String _hostName;
	private String _IP;
	private int _workerPort;
	private String _workPath;

	/** The environment of this process, with the agent of the run context's "$AgentInfo$". */
	public static RpcEnvInfo getRpcEnvInfo(Map<String, Object> rcParams) {
		RpcEnvInfo info = new RpcEnvInfo();
		Object agt = rcParams == null ? null : rcParams.get("$AgentInfo$");
		// A missing map or another kind of value under the key leaves the agent null, and toString
		// then omits it.
		if (agt instanceof AgentRuntimeInfo)
			info.setAgentInfo((AgentRuntimeInfo) agt);
		try {
			InetAddress addr = InetAddress.getLocalHost();
			info.setHostName(addr.getHostName());
			info.setIP(addr.getHostAddress());
		} catch (Exception err) {
			// On failure the host name stays null and prints as "null".
			info.setIP("127.0.0.1");
		}
		info.setWorkPath(new File("").getAbsolutePath());
		return info;
	}

	public AgentRuntimeInfo getAgentInfo() {
		return _agentInfo;
	}

	public void setAgentInfo(AgentRuntimeInfo agentInfo) {
		_agentInfo = agentInfo;
	}

	public String getHostName() {
		return _hostName;
	}

	public void setHostName(String hostName) {
		_hostName = hostName;
	}

	public String getIP() {
		return _IP;
	}

	public void setIP(String ip) {
		_IP = ip;
	}

	public int getWorkerPort() {
		return _workerPort;
	}

	public void setWorkerPort(int workerPort) {
		_workerPort = workerPort;
	}

	public String getWorkPath() {
		return _workPath;
	}

	public void setWorkPath(String workPath) {
		_workPath = workPath;
	}

	public String toString() {
		return "Run at : " + (_agentInfo == null ? "" : _agentInfo.getAgentName() + ", ") + _hostName + " (" + _IP
				+ (_workerPort > 0 ? ":" + _workerPort : "") + "), Path : " + _workPath;
	}
}
