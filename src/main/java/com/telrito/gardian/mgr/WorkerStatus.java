/*
 * Holds a serializable snapshot of one worker: its model, the owning agent's name, a connection
 * flag, the last error, work info, loading and start time, laid out like AgentStatus.
 */
package com.telrito.gardian.mgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.gardian.AgentSysInfo;

import java.io.Serializable;

import modeldef.com.telrito.dfc.physical.AgentWorker;

public class WorkerStatus implements Serializable {
	String _agentName = null;
	AgentWorker _woker = null;
	boolean _connected = false;
	Throwable _error = null;
	long _loading = 0;
	long _agentStartTime = 0;
	AgentSysInfo _workerInfo = null;

	public String getAgentName() {
		return _agentName;
	}

	public void setAgentName(String name) {
		_agentName = name;
	}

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
	 * Converts non-serializable throwables so the status can still be serialized when it is sent
	 * remotely.
	 */
	public void setError(Throwable _error) {
		if (!ToolUtilities.isObjectSerializable(_error))
			_error = ToolUtilities.convertException2Remote(_error);
		this._error = _error;
	}

	public AgentSysInfo getWorkerInfo() {
		return _workerInfo;
	}

	public void setWorkerInfo(AgentSysInfo info) {
		_workerInfo = info;
	}

	public AgentWorker getWorkerMO() {
		return _woker;
	}

	public void setWorkerMO(AgentWorker woker) {
		this._woker = woker;
	}

	public long getAgentStartTime() {
		return _agentStartTime;
	}

	public void setAgentStartTime(long sgentSTime) {
		this._agentStartTime = sgentSTime;
	}

	/**
	 * Yields -1 when no worker model is set instead of failing.
	 */
	public int getRmiPort() {
		return getWorkerMO() == null ? -1 : getWorkerMO().getRmiPort();
	}

}
