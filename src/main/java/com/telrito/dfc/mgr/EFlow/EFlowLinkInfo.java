/*
 * Serializable holder for one link's two ends, each made of an RDN, a GUID, a job name and a copy
 * flag. Either end can be reset as a unit, and the destination may be left empty, for example
 * before a link is complete.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class EFlowLinkInfo implements Serializable {
 
	/**
	 * Fixed so that serialized instances stay compatible across builds of this class.
	 */
	private static final long serialVersionUID = 5728981771321909934L;

	String srcRdn = null;
	public String srcGuid = null;
	public String srcJobName = null;
	public boolean isSrcCopy = false;

	String dstRdn = null;
	public String dstGuid = null;
	public String dstJobName = null;
	public boolean isDstCopy = false;
 
	public String getSrcRdn() {
		return srcRdn;
	}

	public void setSrcRdn(String srcRdn) {
		this.srcRdn = srcRdn;
	}

	public String getDstRdn() {
		return dstRdn;
	}

	public void setDstRdn(String dstRdn) {
		this.dstRdn = dstRdn;
	}

	public String getSrcGuid() {
		return srcGuid;
	}

	public void setSrcGuid(String srcGuid) {
		this.srcGuid = srcGuid;
	}

	public String getSrcJobName() {
		return srcJobName;
	}

	public void setSrcJobName(String srcJobName) {
		this.srcJobName = srcJobName;
	}

	public String getDstGuid() {
		return dstGuid;
	}

	public void setDstGuid(String dstGuid) {
		this.dstGuid = dstGuid;
	}

	public String getDstJobName() {
		return dstJobName;
	}

	public void setDstJobName(String dstJobName) {
		this.dstJobName = dstJobName;
	}

	public boolean isSrcCopy() {
		return isSrcCopy;
	}

	public void setSrcCopy(boolean isSrcCopy) {
		this.isSrcCopy = isSrcCopy;
	}

	public boolean isDstCopy() {
		return isDstCopy;
	}

	public void setDstCopy(boolean isDstCopy) {
		this.isDstCopy = isDstCopy;
	}
	
	/**
	 * All three destination strings must be non-empty; the copy flag is not checked.
	 */
	public boolean hasDst() {
		return !ToolUtilities.isStringEmpty(this.getDstRdn()) && !ToolUtilities.isStringEmpty(this.getDstGuid()) && !ToolUtilities.isStringEmpty(this.getDstJobName());
	}

	/**
	 * Resets every source field, including the copy flag, so a cleared side looks like a new
	 * instance.
	 */
	public void clearSrc() {
		this.setSrcRdn(null);
		this.setSrcGuid(null);
		this.setSrcJobName(null);
		this.setSrcCopy(false);

	}
	
	public void clearDst() {
		this.setDstRdn(null);
		this.setDstGuid(null);
		this.setDstJobName(null);
		this.setDstCopy(false);

	}

	@Override
	public String toString() {
		return PIMBase.getPoolName(this.getSrcGuid(), this.getSrcJobName()) +
				(ToolUtilities.isStringEmpty(this.getDstGuid())? "" : " -> " + PIMBase.getPoolName(this.getDstGuid(), this.getDstJobName()));
	}
 
}
