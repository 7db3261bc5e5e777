/*
 * Carries one job's outcome as plain serializable state, filled by the sender and passed to
 * RPCWaiterIntf.notifySignal: result value, resource id, start and end times, a raw set of mirror
 * nodes and the RunLog. No field is checked or defaulted, so each getter returns null or zero
 * until set.
 */
package com.telrito.common.util.ServerRPC;

import java.io.Serializable;
import java.util.Set;

/** The outcome of a job as it is signalled to its waiter: result (or error), times, run log. */
public class RpcResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only Serializable values fit, so the result can travel with the object over RMI.
	 */
	private Serializable _result;
	private String _resourceUuid;
	private long _startTime;
	private long _endTime;
	@SuppressWarnings("rawtypes")
	private Set _mirrorNodes;
	private RunLog _runLog;

	public Serializable getResult() {
		return _result;
	}

	public void setResult(Serializable result) {
		_result = result;
	}

	public String getResourceUuid() {
		return _resourceUuid;
	}

	public void setResourceUuid(String resourceUuid) {
		_resourceUuid = resourceUuid;
	}

	public long getStartTime() {
		return _startTime;
	}

	public void setStartTime(long startTime) {
		_startTime = startTime;
	}

	public long getEndTime() {
		return _endTime;
	}

	public void setEndTime(long endTime) {
		_endTime = endTime;
	}

	@SuppressWarnings("rawtypes")
	public Set getMirrorNodes() {
		return _mirrorNodes;
	}

	@SuppressWarnings("rawtypes")
	public void setMirrorNodes(Set mirrorNodes) {
		_mirrorNodes = mirrorNodes;
	}

	public RunLog getRunLog() {
		return _runLog;
	}

	public void setRunLog(RunLog runLog) {
		_runLog = runLog;
	}
}
