/*
 * Describes one outgoing transition of a flow node: the name of the next node plus an optional
 * option label. Ordering, equality and the hash code use only the next-node name, so two
 * transitions to the same node with different options are equal and collapse in hashed or sorted
 * sets.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

public class FlowTransitionConf implements Serializable, Comparable<FlowTransitionConf> {
	private static final long serialVersionUID = 6706354376984721724L;

	String sOption = "";
	String sNextNode = "";

	protected FlowTransitionConf() {
	}

	public FlowTransitionConf(String sNextTransition) {
		this.sNextNode = sNextTransition;
	}

	public FlowTransitionConf(String sOption, String sNextTransition) {
		this.sOption = sOption;
		this.sNextNode = sNextTransition;
	}

	@Override
	public FlowTransitionConf clone() {
		FlowTransitionConf no = new FlowTransitionConf(this.sOption, this.sNextNode);
		return no;
	}

	public String getOption() {
		return sOption;
	}

	public void setOption(String option) {
		this.sOption = option;
	}

	public String getNextNode() {
		return sNextNode;
	}

	public void setNextNode(String nextNode) {
		this.sNextNode = nextNode;
	}

	@Override
	public int compareTo(FlowTransitionConf o) {
		// null sorts before any instance.
		if (o == null)
			return 1;
		return ToolUtilities.compareString(sNextNode, o.sNextNode);
	}

	@Override
	public boolean equals(Object obj) {
		// Any other type falls back to Object identity, which is false for null.
		if (obj != null && obj instanceof FlowTransitionConf)
			return this.compareTo((FlowTransitionConf) obj) == 0;
		else
			return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// A null or empty name hashes to 0.
		return ToolUtilities.isStringEmpty(sNextNode) ? 0 : sNextNode.hashCode();
	}

	@Override
	public String toString() {
		// For next node "B" with option "yes", this gives "B(yes)"; with no option, just "B".
		return this.getNextNode()
				+ (ToolUtilities.isStringEmpty(this.getOption()) ? "" : "(" + this.getOption() + ")");
	}
}
