/*
 * Serializable row describing one history entry of a node run: its rdn, status, several
 * timestamps, messages, queue, agent, command ID, priority and an extension string. Rows are
 * either filled through setters or rebuilt from a JSONObject by fromJson, which reads each field
 * from the key of the same name with a per-field fallback. toString gives a short one-line
 * summary.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

import net.sf.json.JSONObject;

public class HistoryRow implements Serializable {
	private static final long serialVersionUID = -5957756971045175246L;
	
	/**
	 * Instance constant, not static; it seeds priority for every new row.
	 */
	public final int DEFAULT_PRIORITY = 50;

	String rdn = null;
	int status = -1;
	/**
	 * Time fields start at -1, the same fallback fromJson passes for absent time keys.
	 */
	long orgTime = -1;
	long time = -1;
	long exeTime = -1;
	long insertTime = -1;
	
	long opTime = -1;
	long appOptime = -1;
	
	String msg = null;
	String errDetail = null;
	String trace = null;
	String queue = null;
	String runAgent = null;
	String runCmdID = null;
	String extend = null;
	int priority = DEFAULT_PRIORITY;
	
	/**
	 * Builds a fresh row and copies each field from the JSON key of the same name, passing
	 * ToolUtilities a fallback value per field. priority and extend are not read here, so they
	 * keep DEFAULT_PRIORITY and null.
	 */
	public static HistoryRow fromJson(JSONObject jO) {
		HistoryRow row = new HistoryRow();
		row.rdn = ToolUtilities.getJsonString(jO, "rdn", null);
		// The status fallback here is 9, not the field's initial -1, so a row rebuilt from JSON
		// without a status key reads 9.
		row.status = ToolUtilities.getJsonInt(jO, "status", 9);
		
		row.orgTime = ToolUtilities.getJsonLong(jO, "orgTime", -1);
		row.time = ToolUtilities.getJsonLong(jO, "time", -1);
		row.exeTime = ToolUtilities.getJsonLong(jO, "exeTime", -1);
		row.insertTime = ToolUtilities.getJsonLong(jO, "insertTime", -1);
		row.opTime = ToolUtilities.getJsonLong(jO, "opTime", -1);
		row.appOptime = ToolUtilities.getJsonLong(jO, "appOptime", -1);
		
		row.msg = ToolUtilities.getJsonString(jO, "msg", null);
		row.errDetail = ToolUtilities.getJsonString(jO, "errDetail", null);
		row.trace = ToolUtilities.getJsonString(jO, "trace", null);
		row.queue = ToolUtilities.getJsonString(jO, "queue", null);
		row.runAgent = ToolUtilities.getJsonString(jO, "runAgent", null);
		row.runCmdID = ToolUtilities.getJsonString(jO, "runCmdID", null);
		
		return row;
	}
	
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
	
	public long getExeTime() {
		return exeTime;
	}
	
	public void setExeTime(long exeTime) {
		this.exeTime = exeTime;
	}
	
	public long getInsertTime() {
		return insertTime;
	}
	
	public void setInsertTime(long nanoTime) {
		this.insertTime = nanoTime;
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

	public long getOpTime() {
		return opTime;
	}

	public void setOpTime(long opTime) {
		this.opTime = opTime;
	}

	public long getAppOptime() {
		return appOptime;
	}

	public void setAppOptime(long appOptime) {
		this.appOptime = appOptime;
	}
	
	public String getExtend() {
		return extend;
	}
	
	public void setExtend(String extend) {
		this.extend = extend;
	}
	
	/**
	 * Includes only rdn, status, queue and command ID; times, messages and priority are left out.
	 */
	@Override
	public String toString() {
		return new StringBuffer().
				append("RDN=").append(getRdn()).append(",").
				append("Status=").append(getStatus()).append(",").
				append("Queue=").append(getQueue()).append(",").
				append("CMD=").append(getRunCmdID()).toString();
	}
}
