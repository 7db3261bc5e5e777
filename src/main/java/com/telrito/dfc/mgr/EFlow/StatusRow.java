/*
 * Serializable row for the current status of a node run, close to HistoryRow but adding a resource
 * string, a nano time and pending settings. All state sits in package fields behind plain getters
 * and setters; toString prefixes the formatted time.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

public class StatusRow implements Serializable {
	private static final long serialVersionUID = 1172345212506563150L;

	/**
	 * Instance constant, not static; it seeds priority for each new row.
	 */
	public final int DEFAULT_PRIORITY = 50;
	
	String rdn = null;
	int status = -1;
	/**
	 * Time fields start at -1 until a setter fills them.
	 */
	long orgTime = -1;
	long time = -1;
	long nanoTime = -1;
	long exeTime = -1;
	
	String msg = null;
	String errDetail = null;
	String trace = null;
	String queue = null;
	String res = null;
	String runAgent = null;
	String runCmdID = null;
	int priority = DEFAULT_PRIORITY;
	
	/**
	 * Pending delay in seconds, 60 unless setPendSecond changes it.
	 */
	int pendSecond = 60;
	/**
	 * Codes for pendReason: 0 for the default case, 1 when pending is caused by a resource;
	 * setPendReason accepts any int and does not check against these.
	 */
	public final static int PEND_REASON_DEFAULT = 0;
	public final static int PEND_REASON_RESOURCE = 1;
	int pendReason = PEND_REASON_DEFAULT;
	
	String extend = null;
	
	public String getRdn() {
		return rdn;
	}
	public void setRdn(String rdn) {
		this.rdn = rdn;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public long getOrgTime() {
		return orgTime;
	}
	public void setOrgTime(long orgTime) {
		this.orgTime = orgTime;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public long getNanoTime() {
		return nanoTime;
	}
	public void setNanoTime(long nanoTime) {
		this.nanoTime = nanoTime;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getTrace() {
		return trace;
	}
	public void setTrace(String trace) {
		this.trace = trace;
	}
	public String getRunAgent() {
		return runAgent;
	}
	public void setRunAgent(String runAgent) {
		this.runAgent = runAgent;
	}
	public String getRunCmdID() {
		return runCmdID;
	}
	public void setRunCmdID(String runCmdID) {
		this.runCmdID = runCmdID;
	}
	public String getQueue() {
		return queue;
	}
	public void setQueue(String queue) {
		this.queue = queue;
	}
	public String getErrorDetail() {
		return errDetail;
	}
	public void setErrorDetail(String errDetail) {
		this.errDetail = errDetail;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public int getPendSecond() {
		return pendSecond;
	}
	public void setPendSecond(int pendingSecond) {
		this.pendSecond = pendingSecond;
	}
	public int getPendReason() {
		return pendReason;
	}
	public void setPendReason(int pendReason) {
		this.pendReason = pendReason;
	}
	public long getExeTime() {
		return exeTime;
	}
	public void setExeTime(long exeTime) {
		this.exeTime = exeTime;
	}
	public String getExtend() {
		return extend;
	}
	public void setExtend(String extend) {
		this.extend = extend;
	}
	public String getRes() {
		return res;
	}
	public void setRes(String res) {
		this.res = res;
	}
	
	/**
	 * Starts with the time passed through ToolUtilities.time2String, then rdn, status, queue and
	 * command ID; other fields are left out.
	 */
	@Override
	public String toString() {
		return new StringBuffer().append(ToolUtilities.time2String(getTime())).
				append(" - RDN=").append(getRdn()).append(",").
				append("Status=").append(getStatus()).append(",").
				append("Queue=").append(getQueue()).append(",").
				append("CMD=").append(getRunCmdID()).toString();
	}
	
}
