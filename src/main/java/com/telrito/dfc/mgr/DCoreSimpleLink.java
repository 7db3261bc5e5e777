/*
 * Describes one directed link for graph layout as a source key and a target key, plus two optional
 * flags that mark either end as a copy.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.graph.base.LayoutEdge;

public class DCoreSimpleLink implements LayoutEdge {
	String sourceRdn = null;
	String targetRdn = null;
	/**
	 * Both flags stay null until set, and their getters turn null into false through
	 * ToolUtilities.getBoolean.
	 */
	Boolean isSrcCopy = null;
	Boolean isDstCopy = null;

	public DCoreSimpleLink() {
	}

	public DCoreSimpleLink(String src, String dst) {
		setSourceRdn(src);
		setTargetRdn(dst);
	}

	public void setSourceRdn(String sourceRdn) {
		this.sourceRdn = sourceRdn;
	}

	public void setTargetRdn(String targetRdn) {
		this.targetRdn = targetRdn;
	}

	@Override
	public String getSourceKey() {
		return sourceRdn;
	}

	@Override
	public String getTargetKey() {
		return targetRdn;
	}

	/**
	 * Null and empty keys both count as absent, through ToolUtilities.isStringEmpty.
	 */
	public boolean hasSource() {
		return ToolUtilities.isStringEmpty(getSourceKey()) == false;
	}

	public boolean hasTarget() {
		return ToolUtilities.isStringEmpty(getTargetKey()) == false;
	}

	public Boolean isSrcCopy() {
		return ToolUtilities.getBoolean(isSrcCopy, false);
	}

	public void setSrcIsCopy(Boolean isSrcCopy) {
		this.isSrcCopy = isSrcCopy;
	}

	public Boolean isDstCopy() {
		return ToolUtilities.getBoolean(isDstCopy, false);
	}

	public void setDstIsCopy(Boolean isDstCopy) {
		this.isDstCopy = isDstCopy;
	}
}
