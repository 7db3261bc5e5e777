/*
 * Holds one flow's current record: its RDN, the flow optime and application optime, timestamps,
 * the last run result with its message, error detail and short trace. EFlowStastic keeps one of
 * these, and its getOptime and getAppOptime read from it.
 */
package com.telrito.dfc.mgr.EFlow;

import java.io.Serializable;

public class EFlowRow implements Serializable {

	private static final long serialVersionUID = 1172345212506563150L;

	String  rdn = null;
	long	orgTime = 0;
	long	time = 0;

	long    optime = 0;
	long    appOptime = 0;
	/**
	 * Starts at 1, the same code executeStartCondition writes for a clean start-condition run.
	 */
	int		runResult = 1;
	String	msg = null;
	String  errDetail = null;

	//短跟踪
	String	trace = null;

	public EFlowRow(){
	}

	public EFlowRow(String flowRdn){
		setRdn(flowRdn);
	}

	public String getRdn() {
		return rdn;
	}
	public void setRdn(String rdn) {
		this.rdn = rdn;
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
	public String getErrorDetail() {
		return errDetail;
	}
	public void setErrorDetail(String errDetail) {
		this.errDetail = errDetail;
	}
	public long getOptime() {
		return optime;
	}
	public void setOptime(long optime) {
		this.optime = optime;
	}

	public long getAppOptime() {
		return appOptime;
	}

	public void setAppOptime(long appOptime) {
		this.appOptime = appOptime;
	}

	public int getRunResult() {
		return runResult;
	}
	public void setRunResult(int runResult) {
		this.runResult = runResult;
	}
	/**
	 * Prints only the RDN and a "Queue=" label; no other field is included.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("RDN=").append(getRdn()).append(",");
		sb.append("Queue=");
		return sb.toString();
	}



}
