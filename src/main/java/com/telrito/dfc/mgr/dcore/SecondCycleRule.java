/*
 * Supplies a period in seconds, default 10, to CycleRuleBase's matching and XML logic under the
 * tag Rule_Second_Cycle.
 */
package com.telrito.dfc.mgr.dcore;

/**
 * Matches every periodicSecond seconds from the standard time; searched by seconds.
 */
public class SecondCycleRule extends CycleRuleBase {
	private static final long serialVersionUID = 1L;

	int periodicSecond = 10;

	@Override
	protected long unitMillis() {
		return 1000L;
	}

	@Override
	protected int period() {
		return periodicSecond;
	}

	@Override
	protected void setPeriod(int p) {
		periodicSecond = p;
	}

	@Override
	protected String xmlTag() {
		return "Rule_Second_Cycle";
	}

	@Override
	public boolean isSecondLevel() {
		// True, as this rule's unit is one second rather than one minute.
		return true;
	}

	public int getPeriodicSecond() {
		return periodicSecond;
	}

	public void setPeriodicSecond(int periodicSecond) {
		this.periodicSecond = periodicSecond;
	}
}
