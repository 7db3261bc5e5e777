package com.telrito.dfc.mgr.dcore;

import java.io.Serializable;

import com.telrito.dfc.mgr.DCorePeriodic;

/**
 * A flow relation as imported or exported: source and destination pools named by PSM GUID and
 * job, with the flow's periodic. A relation without destination stands for a lone pool.
 */
public class SimpleDCoreRelation implements Serializable {
	private static final long serialVersionUID = 1L;

	String srcGUID;
	String srcJob;
	String dstGUID;
	String dstJob;
	DCorePeriodic periodic;
	boolean srcCopy = false;
	boolean dstCopy = false;

	public String getSrcGUID() {
		return srcGUID;
	}

	public void setSrcGUID(String srcGUID) {
		this.srcGUID = srcGUID;
	}

	public String getSrcJob() {
		return srcJob;
	}

	public void setSrcJob(String srcJob) {
		this.srcJob = srcJob;
	}

	public String getDstGUID() {
		return dstGUID;
	}

	public void setDstGUID(String dstGUID) {
		this.dstGUID = dstGUID;
	}

	public String getDstJob() {
		return dstJob;
	}

	public void setDstJob(String dstJob) {
		this.dstJob = dstJob;
	}

	public DCorePeriodic getPeriodic() {
		return periodic;
	}

	public void setPeriodic(DCorePeriodic periodic) {
		this.periodic = periodic;
	}

	public boolean isSrcCopy() {
		return srcCopy;
	}

	public void setSrcIsCopy(boolean srcCopy) {
		this.srcCopy = srcCopy;
	}

	public boolean isDstCopy() {
		return dstCopy;
	}

	public void setDstIsCopy(boolean dstCopy) {
		this.dstCopy = dstCopy;
	}

	@Override
	public String toString() {
		return srcJob + "(" + srcGUID + ") -> " + dstJob + "(" + dstGUID + ")";
	}
}
