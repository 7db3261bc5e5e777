/*
 * Checks DCorePeriodic's static period arithmetic against fixed local times. It covers the last,
 * current and next period start for each period kind, which kinds switch at a given minute, the
 * two-minute switch window, and the combined value that folds a run status and result together
 * relative to a reference time.
 */
package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** The period arithmetic the fixed flows switch by: period starts, switch windows, run status. */
public class DCorePeriodicTest {

	/**
	 * Calendar months are zero-based, hence mon - 1. clear() first zeroes the milliseconds and
	 * every other field, so the result is exactly the named second in the default time zone.
	 */
	static long time(int y, int mon, int d, int h, int min, int s) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mon - 1, d, h, min, s);
		return c.getTimeInMillis();
	}

	/**
	 * Each message starts with the period's toString, so a failure names the period and which of
	 * the three starts differed.
	 */
	static void assertPeriod(DCorePeriodic p, long now, long last, long curr, long next) {
		assertEquals(p + " last", last, DCorePeriodic.calLastOpTime(p, now));
		assertEquals(p + " current", curr, DCorePeriodic.calCurrOpTime(p, now));
		assertEquals(p + " next", next, DCorePeriodic.calNextOpTime(p, now));
	}

	@Test
	public void periodStarts() {
		long now = time(2026, 5, 15, 13, 20, 45);
		assertPeriod(DCorePeriodic.PERIODIC_YEAR, now, time(2025, 1, 1, 0, 0, 0), time(2026, 1, 1, 0, 0, 0), time(2027, 1, 1, 0, 0, 0));
		// May 15 is in the second quarter: the current quarter starts April 1, the last one
		// January 1 and the next July 1.
		assertPeriod(DCorePeriodic.PERIODIC_QUARTER, now, time(2026, 1, 1, 0, 0, 0), time(2026, 4, 1, 0, 0, 0), time(2026, 7, 1, 0, 0, 0));
		assertPeriod(DCorePeriodic.PERIODIC_MONTH, now, time(2026, 4, 1, 0, 0, 0), time(2026, 5, 1, 0, 0, 0), time(2026, 6, 1, 0, 0, 0));
		// a xun is the 1st-10th, 11th-20th, 21st-end of a month
		assertPeriod(DCorePeriodic.PERIODIC_XUN, now, time(2026, 5, 1, 0, 0, 0), time(2026, 5, 11, 0, 0, 0), time(2026, 5, 21, 0, 0, 0));
		// May 3 is in the first xun, so the current one starts May 1, the last April 21 and the
		// next May 11. On May 31 the current xun is the third, from May 21, and the next starts
		// June 1.
		assertPeriod(DCorePeriodic.PERIODIC_XUN, time(2026, 5, 3, 9, 0, 0), time(2026, 4, 21, 0, 0, 0), time(2026, 5, 1, 0, 0, 0), time(2026, 5, 11, 0, 0, 0));
		assertPeriod(DCorePeriodic.PERIODIC_XUN, time(2026, 5, 31, 9, 0, 0), time(2026, 5, 11, 0, 0, 0), time(2026, 5, 21, 0, 0, 0), time(2026, 6, 1, 0, 0, 0));
		assertPeriod(DCorePeriodic.PERIODIC_DAY, now, time(2026, 5, 14, 0, 0, 0), time(2026, 5, 15, 0, 0, 0), time(2026, 5, 16, 0, 0, 0));
		assertPeriod(DCorePeriodic.PERIODIC_HOUR, now, time(2026, 5, 15, 12, 0, 0), time(2026, 5, 15, 13, 0, 0), time(2026, 5, 15, 14, 0, 0));
		// the last quarter rolls into the next year
		assertEquals(time(2027, 1, 1, 0, 0, 0), DCorePeriodic.calNextOpTime(DCorePeriodic.PERIODIC_QUARTER, time(2026, 11, 20, 8, 0, 0)));
		// scheduled flows keep the minute and have no next period
		assertEquals(time(2026, 5, 15, 13, 20, 0), DCorePeriodic.calCurrOpTime(DCorePeriodic.PERIODIC_SCHEDULED, now));
		assertEquals(Long.MAX_VALUE, DCorePeriodic.calNextOpTime(DCorePeriodic.PERIODIC_SCHEDULED, now));
	}

	@Test
	public void switchWindows() {
		Set<DCorePeriodic> quarterStart = DCorePeriodic.checkSwitchPeriod(time(2026, 4, 1, 0, 1, 0));
		// Set equality ignores the implementation, so the TreeSet matches whatever set
		// checkSwitchPeriod returns. The expected set leaves out the year, since April 1 is not a
		// year start.
		assertEquals(new TreeSet<DCorePeriodic>(Arrays.asList(DCorePeriodic.PERIODIC_QUARTER,
				DCorePeriodic.PERIODIC_MONTH, DCorePeriodic.PERIODIC_XUN, DCorePeriodic.PERIODIC_DAY,
				DCorePeriodic.PERIODIC_HOUR)), quarterStart);
		Set<DCorePeriodic> xunStart = DCorePeriodic.checkSwitchPeriod(time(2026, 5, 10, 23, 59, 0));
		assertTrue(xunStart.contains(DCorePeriodic.PERIODIC_XUN));
		assertFalse(xunStart.contains(DCorePeriodic.PERIODIC_MONTH));
		assertTrue(DCorePeriodic.checkSwitchPeriod(time(2026, 5, 15, 13, 20, 0)).isEmpty());
		// the window is two minutes
		assertTrue(DCorePeriodic.isNeedSwitchPeriod(time(2026, 5, 15, 14, 1, 59), DCorePeriodic.PERIODIC_HOUR));
		assertFalse(DCorePeriodic.isNeedSwitchPeriod(time(2026, 5, 15, 14, 2, 1), DCorePeriodic.PERIODIC_HOUR));
	}

	@Test
	public void runStatusInsideAndOutsideThePeriod() {
		long opTime = time(2026, 5, 15, 0, 0, 0);
		long ref = time(2026, 5, 15, 18, 0, 0);
		// status 4 (finished) with result 2 (OK) in the reference day: finished
		int ok = DCorePeriodic.calculateCombinStatus(4, 2, DCorePeriodic.PERIODIC_DAY, opTime, ref);
		assertEquals(5, ok);
		assertTrue(DCorePeriodic.isRunFinished(ok));
		assertEquals(4, DCorePeriodic.calcStatusByCmb(ok));
		assertEquals(2, DCorePeriodic.calcLastRunResultByCmb(ok));
		// the same run of the day before counts as not run in this period
		int old = DCorePeriodic.calculateCombinStatus(4, 2, DCorePeriodic.PERIODIC_DAY, time(2026, 5, 14, 0, 0, 0), ref);
		assertEquals(9, old);
		assertFalse(DCorePeriodic.isRunFinished(old));
		// pooling (2) and running (3)
		assertEquals(3, DCorePeriodic.calculateCombinStatus(2, 1, DCorePeriodic.PERIODIC_DAY, opTime, ref));
		assertEquals(4, DCorePeriodic.calculateCombinStatus(3, 1, DCorePeriodic.PERIODIC_DAY, opTime, ref));
	}
}
