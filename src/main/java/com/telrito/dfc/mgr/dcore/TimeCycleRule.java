/*
 * Supplies a period in minutes, default 60, to CycleRuleBase's matching and XML logic under the
 * tag Rule_Time_Cycle.
 */
package com.telrito.dfc.mgr.dcore;

/**
 * Matches every periodicMin minutes from the standard time (see CycleRuleBase).
 */
public class TimeCycleRule extends CycleRuleBase {
	private static final long serialVersionUID = 1L;

	int periodicMin = 60;

	@Override
	protected long unitMillis() {
		// One minute in milliseconds; getName shows "min" for any unit other than 1000 ms.
		return 60000L;
	}

	@Override
	protected int period() {
		return periodicMin;
	}

	@Override
	protected void setPeriod(int p) {
		periodicMin = p;
	}

	@Override
	protected String xmlTag() {
		return "Rule_Time_Cycle";
	}

	@Override
	public boolean isSecondLevel() {
		return false;
	}

	public int getPeriodicMin() {
		return periodicMin;
	}

	public void setPeriodicMin(int periodicMin) {
		this.periodicMin = periodicMin;
	}
}
