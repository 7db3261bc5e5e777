/*
 * Serializable snapshot of one agent's state: model object, connection flag, message, error, load
 * figures, start time and system info. Each reported load resets a separate virtual load counter,
 * which counts the calls made since that report.
 */
package com.telrito.sshAgent;

import com.telrito.common.util.ToolUtilities;
import com.telrito.gardian.AgentSysInfo;

import java.io.Serializable;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class SshAgentStatus implements Serializable {

	private static final long serialVersionUID = 2866476263452358166L;

	SshAgentMO _agent = null;

	boolean _connected = false;

	String _msg = "";

	Throwable _error = null;

	long _loading = 0;

	long _agentStartTime = 0; // Agent开始时间

	AgentSysInfo _agentSysInfo = null;

	volatile int virtualLoading = 0; // 调用增加此值, 当更新了loading之后清零

	public long getLoading() {
		return _loading;
	}

	/**
	 * Each real load report starts the virtual count again from zero.
	 */
	public void setLoading(long loading) {
		this._loading = loading;
		clearVirtualLoading();
	}

	public int getVirtualLoading() {
		return virtualLoading;
	}

	/**
	 * Returns the value before the increment: from 0 it returns 0 and leaves the field at 1.
	 */
	public int increaseVirtualLoading() {
		return virtualLoading++;
	}

	public void clearVirtualLoading() {
		virtualLoading = 0;
	}

	public boolean isConnected() {
		return _connected;
	}

	public void setConnected(boolean connected) {
		this._connected = connected;
	}

	public Throwable getError() {
		return _error;
	}

	/**
	 * A throwable that cannot be serialized is first replaced by its converted remote form, so
	 * serializing this status does not fail on the error field.
	 */
	public void setError(Throwable error) {
		if (!ToolUtilities.isObjectSerializable(error))
			error = ToolUtilities.convertException2Remote(error);
		this._error = error;
	}

	public String getMsg() {
		return _msg;
	}

	public void setMsg(String msg) {
		this._msg = msg;
	}

	public AgentSysInfo getAgentSysInfo() {
		return _agentSysInfo;
	}

	public void setAgentSysInfo(AgentSysInfo info) {
		this._agentSysInfo = info;
	}

	public SshAgentMO getAgent() {
		return _agent;
	}

	public void setAgent(SshAgentMO agent) {
		this._agent = agent;
	}

	public long getAgentStartTime() {
		return _agentStartTime;
	}

	public void setAgentStartTime(long startTime) {
		this._agentStartTime = startTime;
	}

}
