/*
 * Holds a serializable snapshot of one flow run: identifiers, pool, job, periodic, two timestamps,
 * status, result and error text, and the agent and worker that ran it. Strings default to empty,
 * timestamps to -1 and status to STATUS_NONE, so an unfilled record still formats without null
 * checks. The text getters turn timestamps and the agent and worker into display strings for
 * toString.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCorePeriodic;

import java.io.Serializable;

import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

import org.mvel2.OpTime;

public class DFlowRunRecord implements Serializable {
	/**
	 * Status codes stored in Status; getStatusDesc maps codes 1 to 3 to text.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_STARTED = 1;
	public static final int STATUS_FINISH_OK = 2;
	public static final int STATUS_FINISH_ERROR = 3;
	
	String UUID = "";
	String FlowName = "";
	String FlowRDN = "";
	DCorePeriodic Periodic = DCorePeriodic.PERIODIC_NONE;
	String PoolRDN = "";
	String PoolName = "";
	String Guid = "";
	String Job = "";
	String Trace = "";
	long OpTime = -1;
	long CreateTime = -1;
	int Status = STATUS_NONE;
	String Result = "";
	String Error = "";
	String Agent = "";
	String Worker = "";
	
	public String getUUID() {
		return UUID;
	}
	public void setUUID(String uuid) {
		UUID = uuid;
	}
	public String getFlowName() {
		return FlowName;
	}
	public void setFlowName(String flowName) {
		FlowName = flowName;
	}
	public String getFlowRDN() {
		return FlowRDN;
	}
	public void setFlowRDN(String flowRDN) {
		FlowRDN = flowRDN;
	}
	public int getStatus() {
		return Status;
	}
	public void setStatus(int status) {
		Status = status;
	}
	/**
	 * Any unknown code, including STATUS_NONE, maps to an empty string.
	 */
	public static String getStatusDesc(int status) {
		switch(status) {
			case STATUS_STARTED: return "Started";
			case STATUS_FINISH_OK:return "Finish OK";
			case STATUS_FINISH_ERROR:return "Finish Error";
			default:return "";
		}
	}
	public DCorePeriodic getPeriodic() {
		return Periodic;
	}
	/**
	 * Wraps a raw periodic code in a DCorePeriodic so the record always stores the object form.
	 */
	public void setPeriodic(int periodic) {
		setPeriodic(new DCorePeriodic(periodic));
	}
	public void setPeriodic(DCorePeriodic periodic) {
		Periodic = periodic;
	}
	public String getPoolRDN() {
		return PoolRDN;
	}
	public void setPoolRDN(String poolRDN) {
		PoolRDN = poolRDN;
	}
	public String getPoolName() {
		return PoolName;
	}
	public void setPoolName(String poolName) {
		PoolName = poolName;
	}
	public String getGuid() {
		return Guid;
	}
	public void setGuid(String guid) {
		Guid = guid;
	}
	public String getJob() {
		return Job;
	}
	public void setJob(String job) {
		Job = job;
	}
	public String getTrace() {
		return Trace;
	}

	public void setTrace(String trace) {
		Trace = trace;
	}
	public long getOpTime() {
		return OpTime;
	}
	public void setOpTime(long opTime) {
		OpTime = opTime;
	}
	public String getOpTimeText() {
		return new OpTime(getOpTime()).toDateTime(true);
	}
	public long getCreateTime() {
		return CreateTime;
	}
	public void setCreateTime(long createTime) {
		CreateTime = createTime;
	}
	public String getCreateTimeText() {
		return ToolUtilities.time2String(getCreateTime(), false);
	}
	public String getResult() {
		return Result;
	}
	public void setResult(String result) {
		Result = result;
	}
	public String getError() {
		return Error;
	}
	public void setError(String error) {
		Error = error;
	}
	public String getAgent() {
		return Agent;
	}
	public void setAgent(String agent) {
		Agent = agent;
	}
	public String getWorker() {
		return Worker;
	}
	public void setWorker(String worker) {
		Worker = worker;
	}
	/**
	 * Joins the agent's display text with the worker, separated by a colon. For worker "w1" the
	 * result is the agent text followed by ":w1". With an empty worker, only the agent text is
	 * returned and no colon is added.
	 */
	public String getAgentWorkerText() {
		String sAgent = SshAgentMO.getAgentText(getAgent());
		String sWorker = getWorker();
		if (!ToolUtilities.isStringEmpty(sWorker)) sWorker = ":" + sWorker;
		return sAgent + sWorker;
	}
	
	public String toString() {
		// Status text here comes from DCoreBase.getStatusDesc, not from this class's own
		// getStatusDesc.
		return getPoolName() + " (Flow:" + getFlowName() + ") : " + DCoreBase.getStatusDesc(this.getStatus()) + ", " + getOpTimeText()  + " ( Time:" + getCreateTimeText() + ")";
	}

}
