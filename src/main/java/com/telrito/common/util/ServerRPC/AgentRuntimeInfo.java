package com.telrito.common.util.ServerRPC;

import java.io.Serializable;
import java.net.InetAddress;

/** Where a job runs: the agent (name, RDN, address, RMI port), or the server's own process. */
public class AgentRuntimeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The name of the agent that stands for the server's own process. */
	public static final String SERVER_INTERNAL_PROCESS = "Server Internal Process";

	private String _agentName;
	private String _agentRDN;
	private String _IP;
	private int _rmiPort;

	/** The info of a job run inside the server process. */
	public static AgentRuntimeInfo getInternalProcessWorkerInfo() {
		AgentRuntimeInfo info = new AgentRuntimeInfo();
		info.setAgentName(SERVER_INTERNAL_PROCESS);
		try {
			info.setIP(InetAddress.getLocalHost().getHostAddress());
		} catch (Exception err) {
			info.setIP("127.0.0.1");
		}
		return info;
	}

	/** No agent named, or the server process's agent. */
	public static boolean isServerInternalProcess(String agentName) {
		return agentName == null || agentName.trim().isEmpty() || SERVER_INTERNAL_PROCESS.equals(agentName.trim());
	}

	public String getAgentName() {
		return _agentName;
	}

	public void setAgentName(String agentName) {
		_agentName = agentName;
	}

	public String getAgentRDN() {
		return _agentRDN;
	}

	public void setAgentRDN(String agentRDN) {
		_agentRDN = agentRDN;
	}

	public String getIP() {
		return _IP;
	}

	public void setIP(String ip) {
		_IP = ip;
	}

	public int getRmiPort() {
		return _rmiPort;
	}

	public void setRmiPort(int rmiPort) {
		_rmiPort = rmiPort;
	}

	public String toString() {
		return _agentName + " (" + _IP + ":" + _rmiPort + ")";
	}
}
