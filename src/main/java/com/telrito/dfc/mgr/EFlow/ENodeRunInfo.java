/*
 * Serializable record of one node to run, holding its rdn, queue, priority and resource string;
 * the rdn also serves as its KeyObject key and as its sort order.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.KeyObject;
import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

public class ENodeRunInfo implements Comparable<ENodeRunInfo>, KeyObject, Serializable {
	private static final long serialVersionUID = -7420337517581432837L;
	
	String rdn = null;
	String queue = null;
	int priority;
	String res = null;
	
	/**
	 * Leaves queue and res null and priority at 0.
	 */
	public ENodeRunInfo(String nodeRdn) {
		rdn = nodeRdn;
	}
	
	public ENodeRunInfo(String nodeRdn, String queueRdn, int priority, String res) {
		rdn = nodeRdn;
		queue = queueRdn;
		this.priority = priority;
		this.res = res;
	}
	
	public String getRdn() {
		return rdn;
	}
	public void setRdn(String rdn) {
		this.rdn = rdn;
	}
	public String getQueue() {
		return queue;
	}
	public void setQueue(String queue) {
		this.queue = queue;
	}
	@Override
	public String getKey() {
		return rdn;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public String getRes() {
		return res;
	}
	public void setRes(String res) {
		this.res = res;
	}
	
	/**
	 * Orders by rdn through ToolUtilities.compareString, so priority plays no part in sorting; a
	 * null argument makes this instance compare greater.
	 */
	@Override
	public int compareTo(ENodeRunInfo o) {
		if (o == null) {
			return 1;
		}
		
		return ToolUtilities.compareString(getKey(), o.getKey());
	}
	
	@Override
	public String toString() {
		return getRdn() + ", queue=" + getQueue() +
				", priority=" + getPriority() +
				", resource=" + getRes(); 
	}
}
