/*
 * Keeps per-status node counts for a flow root and updates them as nodes are added, removed or
 * changed. Each change works out the node's combined status with
 * DCorePeriodic.calculateCombinStatus at a given reference time. It then moves the total and the
 * one counter that this status selects. Afterwards it checks that the total still equals the sum
 * of the status counters. The changing methods are synchronized on the instance, so the nested
 * calls from updateOneNode run under the same monitor.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * cache stastic implementation
 */
public class DCoreStastic extends FlowStastic {
	private static final long serialVersionUID = 4709745076872660363L;

	protected DCoreStastic() {
	}

	public DCoreStastic(DCoreRoot flowRoot) {
		_flowRoot = flowRoot;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof DCoreStastic) {
			DCoreStastic oo = (DCoreStastic) o;
			// Two instances are equal only when their roots match and the total and all nine
			// status counters agree; any other type falls back to the superclass equals.
			return _flowRoot.equals(oo._flowRoot) // MUST NOT BE NULL
							&& _lTotal == oo._lTotal && _lWaiting == oo._lWaiting && _lPooling == oo._lPooling
							&& _lChecking == oo._lChecking && _lRun_Failed == oo._lRun_Failed
							&& _lRun_IgnoreFail == oo._lRun_IgnoreFail && _lSuspend == oo._lSuspend
							&& _lRun_OK == oo._lRun_OK && _lRun_Terminated == oo._lRun_Terminated
							&& _lRunning == oo._lRunning;
		}
		return super.equals(o);
	}

	public synchronized void addOneNode(long lRefTime, DCoreCacheNode newNode) {
		if (newNode == null) {
			return;
		}
		addTotal();
		int iStatus = DCorePeriodic.calculateCombinStatus(newNode, lRefTime);
		// Status codes 2 through 10 each select one counter; any other code throws with the node's
		// text in the message.
		switch (iStatus) {
			case 2:
				addSuspend();
				break;
			case 3:
				addPooling();
				break;
			case 4:
				addRunning();
				break;
			case 5:
				addRun_OK();
				break;
			case 6:
				addRun_Failed();
				break;
			case 7:
				addRun_IgnoreFail();
				break;
			case 8:
				addRun_Terminated();
				break;
			case 9:
				addWaiting();
				break;
			case 10:
				addChecking();
				break;
			default:
				throw new RuntimeException("Incorrect status : " + iStatus + "\n" + newNode);
		}
		verifyCorrect();
	}

	public synchronized void removeOneNode(long lRefTime, DCoreCacheNode oldNode) {
		if (oldNode == null) {
			return;
		}
		subTotal();
		int iStatus = DCorePeriodic.calculateCombinStatus(oldNode, lRefTime);
		switch (iStatus) {
			case 2:
				subSuspend();
				break;
			case 3:
				subPooling();
				break;
			case 4:
				subRunning();
				break;
			case 5:
				subRun_OK();
				break;
			case 6:
				subRun_Failed();
				break;
			case 7:
				subRun_IgnoreFail();
				break;
			case 8:
				subRun_Terminated();
				break;
			case 9:
				subWaiting();
				break;
			case 10:
				subChecking();
				break;
			default:
				throw new RuntimeException("Incorrect status : " + iStatus + "\n" + oldNode);
		}
		verifyCorrect();
	}

	protected synchronized void verifyCorrect() {
		// The invariant is that the total equals the sum of the nine status counters; when it
		// breaks, this logs a fatal entry with the thread stacks and then throws.
		if (getTotal() != getPooling() + getChecking() + getRunning() + getSuspend() + getWaiting() + getRun_Failed()
						+ getRun_IgnoreFail() + getRun_OK() + getRun_Terminated()) {
			ToolUtilities.fatal("DCore stastic",
							"Verify stastic is incorrect. Detail : \n" + toString() //
											+ "\n\n========= Stack =========\n" //
											+ ToolUtilities.printThreadStacks() //
			);
			throw new RuntimeException("stastic failed : " + toString());
		}
	}

	public synchronized void updateOneNode(long lRefTime, DCoreCacheNode oldNode, DCoreCacheNode newNode) {
		// Only run status and last run result are compared. If both match, the counts stay as they
		// are; otherwise the old node's status is subtracted and the new node's is added at the
		// same reference time.
		if (oldNode.getRunStatus() == newNode.getRunStatus()
						&& oldNode.getLastRunResult() == newNode.getLastRunResult()) {
			// no need to update
			return;
		}
		removeOneNode(lRefTime, oldNode);
		addOneNode(lRefTime, newNode);
	}

}
