/*
 * Serializable holder of public mutable fields for a flow switch decision: whether to switch,
 * operation times, the run's start and end, the last result code and error text.
 */
package com.telrito.dfc.mgr.EFlow;

import java.io.Serializable;

public class EFlowSwitchInfo implements Serializable {
	private static final long serialVersionUID = 76473972076445032L;

	public boolean needSwitch = false;
	public long optime = -1;
	public long appOptime = -1;
	
	public long nextNextOptime = Long.MAX_VALUE;
	
	
	
	public long runStartTime = -1;
	public long runEndTime = -1;
	
	public int lastRunResult = 1;
	public String errorMsg = null;
	public String errorDetail = null;
	
	public String trace = null;
	
	public String additionalMessage = null;
}
