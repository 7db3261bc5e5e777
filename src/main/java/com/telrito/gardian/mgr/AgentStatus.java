/*
 * Holds a serializable snapshot of one agent, built by AgentCache.getAgentStatus: the agent model,
 * whether its guardian answered, the last error, the guardian's work info and its start time.
 * Defaults describe a disconnected agent with no error.
 */
package com.telrito.gardian.mgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.gardian.AgentSysInfo;

import java.io.Serializable;

import modeldef.com.telrito.dfc.physical.AgentMO;

public class AgentStatus implements Serializable {
	private static final long serialVersionUID = 2866476263452358166L;
	AgentMO _agent = null;
	boolean _connected = false;
	Throwable _error = null;
	long _loading = 0;
	long _agentStartTime = 0;
	AgentSysInfo _guardianInfo = null;

	public long getLoading() {
		return _loading;
	}

	public void setLoading(long _loading) {
		this._loading = _loading;
	}

	public boolean isConnected() {
		return _connected;
	}

	public void setConnected(boolean _connected) {
		this._connected = _connected;
	}

	public Throwable getError() {
		return _error;
	}

	/**
	 * Non-serializable throwables are converted so the whole status can still be serialized for
	 * remote callers.
	 */
	public void setError(Throwable _error) {
		if (!ToolUtilities.isObjectSerializable(_error))
			_error = ToolUtilities.convertException2Remote(_error);
		this._error = _error;
	}

	public AgentSysInfo getGuardianInfo() {
		return _guardianInfo;
	}

	public void setGuardianInfo(AgentSysInfo info) {
		_guardianInfo = info;
	}

	public AgentMO getAgent() {
		return _agent;
	}

	public void setAgent(AgentMO _oMO) {
		this._agent = _oMO;
	}

	public long getAgentStartTime() {
		return _agentStartTime;
	}

	public void setAgentStartTime(long sgentSTime) {
		this._agentStartTime = sgentSTime;
	}

}
