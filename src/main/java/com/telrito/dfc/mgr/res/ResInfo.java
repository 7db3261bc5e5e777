/*
 * Holds one resource checkout: the resUuid assigned when it is granted, the flow, pool and remote
 * identifiers used to ask whether its node is still running, and resIDs, the count requested per
 * pool rdn. ResMgr.checkOut stores the same object in every pool it grants, so two instances count
 * as the same checkout when their resUuid matches.
 */
package com.telrito.dfc.mgr.res;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.Map;

public class ResInfo implements Serializable {
	private static final long serialVersionUID = 777486054216977287L;
	/** 资源使用凭证 */
	String resUuid;
	String flowRdn;
	/** 资源池唯一ID */
	String poolRdn;
	String poolName;
	String rmtUuid;

	/** {"res_pool_rdn":res_count} */
	Map<String, Integer> resIDs = null;


	/**
	 * Compares only resUuid through ToolUtilities.isStringEqual, ignoring pool, flow and counts;
	 * rs must be non-null.
	 */
	public boolean equals(ResInfo rs) {
		return ToolUtilities.isStringEqual(getResUuid(), rs.getResUuid());
	}

	public String getResUuid() {
		return resUuid;
	}

	public void setResUuid(String resUuid) {
		this.resUuid = resUuid;
	}

	public String getPoolRdn() {
		return poolRdn;
	}

	public void setPoolRdn(String poolRdn) {
		this.poolRdn = poolRdn;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public Map<String, Integer> getResIDs() {
		return resIDs;
	}

	public void setResIDs(Map<String, Integer> resIDs) {
		this.resIDs = resIDs;
	}

	public String getFlowRdn() {
		return flowRdn;
	}

	public void setFlowRdn(String flowRdn) {
		this.flowRdn = flowRdn;
	}

	public String getRmtUuid() {
		return rmtUuid;
	}

	public void setRmtUuid(String rmtUuid) {
		this.rmtUuid = rmtUuid;
	}

	@Override
	public String toString() {
		return getFlowRdn() + ", node=" + getPoolName() + "(" + getPoolRdn() + "), UUID=" + getResUuid();
	}
}
