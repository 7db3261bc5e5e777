/*
 * Models a run period as an int code wrapped in a comparable value object, with shared constants
 * for each code and static helpers that turn a timestamp into period boundaries. calLastOpTime,
 * calCurrOpTime and calNextOpTime snap a time to the start of the previous, current or next
 * period. calculateCombinStatus uses the current and next starts as a window to decide whether an
 * execution's op time belongs to the reference period, then folds its run status and last result
 * into one combined code, which calcStatusByCmb and calcLastRunResultByCmb map back.
 * checkSwitchPeriod reports which periods have a boundary within a precision of a given time.
 * Equality and ordering rest only on the int code, so a fresh instance equals the matching
 * constant.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.DCoreExe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.mvel2.OpTime;

/**
 * Instances are compared, ordered in TreeSets and matched against the constants below purely by
 * mPeriodic, and serialization carries that int.
 */
public class DCorePeriodic implements Serializable, Comparable<DCorePeriodic> {

	public static final String PARAM_PERIOD = "$period$";

	/**
	 * Codes 1 to 7 run from the longest period to the shortest, so ascending compareTo order in a
	 * TreeSet lists YEAR first and HOUR last, with NONE sorting before all of them.
	 */
	public static final int I_PERIODIC_NONE = -1;
	public static final int I_PERIODIC_YEAR = 1;
	public static final int I_PERIODIC_QUARTER = 2;
	public static final int I_PERIODIC_MONTH = 3;
	public static final int I_PERIODIC_XUN = 4;
	public static final int I_PERIODIC_WEEK = 5;
	public static final int I_PERIODIC_DAY = 6;
	public static final int I_PERIODIC_HOUR = 7;

	/**
	 * These two codes lie outside getAllPeriodic; getPeriodicByInt and isValidPeriodic accept them
	 * through isScheduled and isStream instead.
	 */
	public static final int I_PERIODIC_SCHEDULED = 100;
	public static final int I_PERIODIC_STREAM = 200;

	public static final int I_DEFAULT_INTERVAL = -15;

	/**
	 * getPeriodicByInt hands out these exact instances for -1 and 1 to 7, so setPeriodic on one of
	 * them would be seen by every holder.
	 */
	public static final DCorePeriodic PERIODIC_NONE = new DCorePeriodic(I_PERIODIC_NONE);
	public static final DCorePeriodic PERIODIC_YEAR = new DCorePeriodic(I_PERIODIC_YEAR);
	public static final DCorePeriodic PERIODIC_QUARTER = new DCorePeriodic(I_PERIODIC_QUARTER);
	public static final DCorePeriodic PERIODIC_MONTH = new DCorePeriodic(I_PERIODIC_MONTH);
	public static final DCorePeriodic PERIODIC_XUN = new DCorePeriodic(I_PERIODIC_XUN);
	public static final DCorePeriodic PERIODIC_WEEK = new DCorePeriodic(I_PERIODIC_WEEK);
	public static final DCorePeriodic PERIODIC_DAY = new DCorePeriodic(I_PERIODIC_DAY);
	public static final DCorePeriodic PERIODIC_HOUR = new DCorePeriodic(I_PERIODIC_HOUR);

	public static final DCorePeriodic PERIODIC_SCHEDULED = new DCorePeriodic(I_PERIODIC_SCHEDULED);
	public static final DCorePeriodic PERIODIC_STREAM = new DCorePeriodic(I_PERIODIC_STREAM);

	public static final String S_PERIODIC_NONE = "None Periodic";
	public static final String S_PERIODIC_YEAR = "Per Year";
	public static final String S_PERIODIC_QUARTER = "Per Quarter";
	public static final String S_PERIODIC_MONTH = "Per Month";
	public static final String S_PERIODIC_XUN = "Per Xun";
	public static final String S_PERIODIC_WEEK = "Per Week";
	public static final String S_PERIODIC_DAY = "Per Day";
	public static final String S_PERIODIC_HOUR = "Per Hour";

	public static final String S_PERIODIC_SHCEDULED = "Scheduled";
	public static final String S_PERIODIC_STREAM = "Streaming";



	/**
	 * Matches by value through equals, so a new instance built with a known code still gets its
	 * label; any other code, such as 0, yields the fallback text.
	 */
	public static String getDesc(DCorePeriodic prd) {
		if (prd.equals(PERIODIC_YEAR)) {
			return S_PERIODIC_YEAR;
		} else if (prd.equals(PERIODIC_QUARTER)) {
			return S_PERIODIC_QUARTER;
		} else if (prd.equals(PERIODIC_MONTH)) {
			return S_PERIODIC_MONTH;
		} else if (prd.equals(PERIODIC_XUN)) {
			return S_PERIODIC_XUN;
		} else if (prd.equals(PERIODIC_WEEK)) {
			return S_PERIODIC_WEEK;
		} else if (prd.equals(PERIODIC_DAY)) {
			return S_PERIODIC_DAY;
		} else if (prd.equals(PERIODIC_HOUR)) {
			return S_PERIODIC_HOUR;
		} else if (prd.equals(PERIODIC_NONE)) {
			return S_PERIODIC_NONE;
		} else if (prd.equals(PERIODIC_SCHEDULED)) {
			return S_PERIODIC_SHCEDULED;
		} else if (prd.equals(PERIODIC_STREAM)) {
			return S_PERIODIC_STREAM;
		}
		return "Unknown Periodic";
	}

	public DCorePeriodic(int i) {
		mPeriodic = i;
	}

	/**
	 * Lazily built cache for getAllPeriodic, guarded by that method's class lock.
	 */
	private static DCorePeriodic[] _allPrd = null;

	/**
	 * Lists the seven calendar periods plus NONE in declaration order; the same cached array is
	 * returned on each call, so a caller changing its slots changes what later callers, including
	 * getPeriodicByInt, see.
	 */
	protected static synchronized DCorePeriodic[] getAllPeriodic() {
		if (_allPrd == null) {
			List<DCorePeriodic> lstAll = new ArrayList<>();
			lstAll.add(PERIODIC_YEAR);
			lstAll.add(PERIODIC_QUARTER);
			lstAll.add(PERIODIC_MONTH);
			lstAll.add(PERIODIC_XUN);
			lstAll.add(PERIODIC_WEEK);
			lstAll.add(PERIODIC_DAY);
			lstAll.add(PERIODIC_HOUR);
			lstAll.add(PERIODIC_NONE);
			// Schedule  is not a pure periodic
			_allPrd = new DCorePeriodic[lstAll.size()];
			ToolUtilities.list2Array(lstAll, _allPrd);
		}
		return _allPrd;
	}

	private static DCorePeriodic[] _allVisPrd = null;

	/**
	 * Built from getAllVisiblePeriodicList, so the array is in ascending code order, YEAR to HOUR,
	 * without NONE, SCHEDULED or STREAM; later calls return that same array.
	 */
	public static synchronized DCorePeriodic[] getAllVisiblePeriodic() {
		if (_allVisPrd == null) {
			Set<DCorePeriodic> lstAll = getAllVisiblePeriodicList();
			_allVisPrd = new DCorePeriodic[lstAll.size()];
			ToolUtilities.list2Array(lstAll, _allVisPrd);
		}
		return _allVisPrd;
	}

	/**
	 * Returns a new TreeSet on each call, so callers may modify it; its order comes from
	 * compareTo.
	 */
	public static Set<DCorePeriodic> getAllVisiblePeriodicList(){
		Set<DCorePeriodic> lstAll = new TreeSet<>();
		lstAll.add(PERIODIC_YEAR);
		lstAll.add(PERIODIC_QUARTER);
		lstAll.add(PERIODIC_MONTH);
		lstAll.add(PERIODIC_XUN);
		lstAll.add(PERIODIC_WEEK);
		lstAll.add(PERIODIC_DAY);
		lstAll.add(PERIODIC_HOUR);
		return lstAll;
	}

	/**
	 * Scheduled and stream codes get a new instance each call, which still equals the matching
	 * constant; other accepted codes return the shared constant. Any code outside these ten, e.g.
	 * 0 or 8, throws a RuntimeException rather than returning null.
	 */
	public static DCorePeriodic getPeriodicByInt(int iPeriodic) {
		if (isScheduled(iPeriodic) || isStream(iPeriodic)) {
			return new DCorePeriodic(iPeriodic);
		} else {
			for (int i = 0; i < getAllPeriodic().length; i++) {
				if (getAllPeriodic()[i].mPeriodic == iPeriodic) {
					return getAllPeriodic()[i];
				}
			}
		}
		throw new RuntimeException("Invalid Periodic : " + iPeriodic);
	}

	/**
	 * Same acceptance rule as getPeriodicByInt, so a true result here means that method will not
	 * throw for this code.
	 */
	public static boolean isValidPeriodic(int iPeriodic) {
		if (isScheduled(iPeriodic) || isStream(iPeriodic)) {
			return true;
		}
		for (int i = 0; i < getAllPeriodic().length; i++) {
			if (getAllPeriodic()[i].getPeriodic() == iPeriodic) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Defaults to YEAR, though the only constructor shown always overwrites it.
	 */
	int mPeriodic = I_PERIODIC_YEAR;

	/**
	 * @return the periodic
	 */
	public int getPeriodic() {
		return mPeriodic;
	}

	/**
	 * @param periodic the periodic to set
	 */
	public void setPeriodic(int periodic) {
		// Changes what equals, compareTo, getDesc and the isScheduled and isStream checks report
		// for this instance; a TreeSet already holding it does not reorder.
		mPeriodic = periodic;
	}

	public String getDesc() {
		return getDesc(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof DCorePeriodic)) {
			return false;
		}

		// Equality is by code only; two distinct instances holding 5 are equal.
		return this.compareTo((DCorePeriodic) obj) == 0;

	}

	@Override
	public int compareTo(DCorePeriodic o) {
		// Any instance sorts after null; equals never reaches this case because of its own null
		// check.
		if (o == null) {
			return 1;
		}

		// E.g. MONTH (3) against DAY (6) gives a negative result, so longer periods sort first.
		Integer thisI = new Integer(this.getPeriodic());
		return thisI.compareTo(o.getPeriodic());
	}

	public long calOpTime(long lcurrentTime) {

		// Returns the start of the previous period, not the current one; calCurrOpTime gives the
		// period containing the time.
		return calLastOpTime(this, lcurrentTime);

	}

	@Override
	public String toString() {
		return getDesc();
	}

	/**
	 * Derives the combined code for the execution relative to referenceTime, then applies the
	 * finished test; an op time outside the reference period yields 9, which does not count as
	 * finished.
	 */
	public static boolean isRunFinished(long referenceTime, DCoreExe exe) {
		int iStatus = calculateCombinStatus(exe, referenceTime);
		return isRunFinished(iStatus);

	}

	/**
	 * @param iCmbStatus combined status
	 * @return whether the combined status counts as finished
	 */
	public static boolean isRunFinished(int iCmbStatus) {
		// Codes 5 to 8 are the ones calculateCombinStatus produces from status 4 with results 2, 3
		// and 5, and from status 1 with result 4.
		if (iCmbStatus == 6
				|| iCmbStatus == 7
				|| iCmbStatus == 5
				|| iCmbStatus == 8) {
			return true;
		}
		return false;
	}



	/**
	 * @return the switch period precision in milliseconds
	 */
	public static long getSwitchPeriodPrecision() {
		// Two minutes, i.e. 120,000 ms; isNeedSwitchPeriod and the one-argument checkSwitchPeriod
		// both use it as the boundary tolerance.
		return 2 * 60 * 1000;
	}

	public static boolean isNeedSwitchPeriod(long lCurrentTime, DCorePeriodic periodic) {
		Set<DCorePeriodic> periodics = checkSwitchPeriod(lCurrentTime, getSwitchPeriodPrecision());
		// True only when the time lies within two minutes of a boundary of the given period;
		// TreeSet contains compares by code, so a fresh instance works too.
		return (!ToolUtilities.isCollectionEmpty(periodics) && periodics.contains(periodic));
	}

	public static Set<DCorePeriodic> checkSwitchPeriod(long lCurrentTime) {
		return checkSwitchPeriod(lCurrentTime, getSwitchPeriodPrecision());
	}

	/**
	 * Collects the periodics whose period boundary lies within the given precision of the time.
	 *
	 * @param lCurrentTime
	 * @param lPrecision
	 * @return
	 */
	public static Set<DCorePeriodic> checkSwitchPeriod(long lCurrentTime, long lPrecision) {

		// The Date checks below use the deprecated year/month/day constructor, whose year is an
		// offset from 1900 and whose fields are read in the default time zone; out-of-range months
		// roll into the next year.
		Date dt = new Date(lCurrentTime);

		Set<DCorePeriodic> lstNeedSwitch = new TreeSet<>();

		// Year boundary is the start of this year or of the next, with a strict less-than test on
		// the distance.
		Date yearRef1 = new Date(dt.getYear(), 0, 1, 0, 0, 0);
		Date yearRef2 = new Date(dt.getYear() + 1, 0, 1, 0, 0, 0);
		if (Math.abs(dt.getTime() - yearRef1.getTime()) < lPrecision
				|| Math.abs(yearRef2.getTime() - dt.getTime()) < lPrecision) {
			lstNeedSwitch.add(PERIODIC_YEAR);
		}

		int iMonth = dt.getMonth();

		// Quarter boundaries are January 1 of this and next year, then April, July and October 1;
		// the fourth quarter's end is next January 1, already covered by qu1Ref2.
		Date qu1Ref1 = new Date(dt.getYear(), 0, 1, 0, 0, 0);
		Date qu1Ref2 = new Date(dt.getYear() + 1, 0, 1, 0, 0, 0);
		if (Math.abs(qu1Ref1.getTime() - dt.getTime()) < lPrecision
				|| Math.abs(qu1Ref2.getTime() - dt.getTime()) < lPrecision) {
			lstNeedSwitch.add(PERIODIC_QUARTER);
		}

		Date qu2Ref1 = new Date(dt.getYear(), 3, 1, 0, 0, 0);
		if (Math.abs(qu2Ref1.getTime() - dt.getTime()) < lPrecision) {
			lstNeedSwitch.add(PERIODIC_QUARTER);
		}

		Date qu3Ref1 = new Date(dt.getYear(), 6, 1, 0, 0, 0);
		if (Math.abs(qu3Ref1.getTime() - dt.getTime()) < lPrecision) {
			lstNeedSwitch.add(PERIODIC_QUARTER);
		}

		Date qu4Ref1 = new Date(dt.getYear(), 9, 1, 0, 0, 0);
		if (Math.abs(qu4Ref1.getTime() - dt.getTime()) < lPrecision) {
			lstNeedSwitch.add(PERIODIC_QUARTER);
		}

		Date mthRef1 = new Date(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
		// In December, month + 1 is 12, which the Date constructor rolls over to January 1 of the
		// next year.
		Date mthRef2 = new Date(dt.getYear(), dt.getMonth() + 1, 1, 0, 0, 0);
		if (Math.abs(mthRef1.getTime() - dt.getTime()) < lPrecision
				|| Math.abs(mthRef2.getTime() - dt.getTime()) < lPrecision) {
			lstNeedSwitch.add(PERIODIC_MONTH);
		}

		long lhms = 0;

		Calendar cal = ToolUtilities.time2Calendar(dt.getTime());
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		int s = cal.get(Calendar.SECOND);
		int ms = cal.get(Calendar.MILLISECOND);
		// Milliseconds since midnight; e.g. 23:59:00.000 gives 86,340,000, and the largest value,
		// 86,399,999, fits in int arithmetic.
		lhms = ms + (s + (m + h * 60) * 60) * 1000;

		// The week boundary is taken as Sunday 00:00, matching the week period start. It matches
		// within precision after it on Sunday, or within precision before midnight at the end of
		// Saturday; other weekdays never add WEEK.
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			if (lhms <= lPrecision) {
				lstNeedSwitch.add(PERIODIC_WEEK);
			}
		} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			long l24 = 24 * 60 * 60 * 1000;
			if (l24 - lhms <= lPrecision) {
				lstNeedSwitch.add(PERIODIC_WEEK);
			}
		}

		// Xun boundaries are the 1st, 11th and 21st of the month plus the 1st of the next,
		// matching getXun's day ranges; this first pair repeats the month test.
		Date xun1Ref1 = new Date(dt.getYear(), dt.getMonth(), 1, 0, 0, 0);
		Date xun1Ref2 = new Date(dt.getYear(), dt.getMonth() + 1, 1, 0, 0, 0);
		if (Math.abs(xun1Ref1.getTime() - dt.getTime()) < lPrecision
				|| Math.abs(xun1Ref2.getTime() - dt.getTime()) < lPrecision) {
			lstNeedSwitch.add(PERIODIC_XUN);
		}

		Date xun2Ref1 = new Date(dt.getYear(), dt.getMonth(), 11, 0, 0, 0);
		if (Math.abs(xun2Ref1.getTime() - dt.getTime()) < lPrecision) {
			lstNeedSwitch.add(PERIODIC_XUN);
		}

		Date xun3Ref1 = new Date(dt.getYear(), dt.getMonth(), 21, 0, 0, 0);
		if (Math.abs(xun3Ref1.getTime() - dt.getTime()) < lPrecision) {
			lstNeedSwitch.add(PERIODIC_XUN);
		}

		long l24 = 24 * 60 * 60 * 1000;
		// Inclusive on both sides of midnight; e.g. 23:59:00 leaves 60,000 ms to midnight and
		// 00:01:30 is 90,000 ms past it, both within 120,000, so DAY is added.
		if (lhms <= lPrecision || l24 - lhms <= lPrecision) {
			lstNeedSwitch.add(PERIODIC_DAY);
		}

		long lms = 0;

		// Milliseconds since the start of the hour; the upper check measures against 59:59, so at
		// 58:00 the gap is 3,599,000 - 3,480,000 = 119,000 and HOUR is added.
		lms = ms + (s + m * 60) * 1000;
		long l59 = (59 * 60 + 59) * 1000;

		if (lms <= lPrecision || l59 - lms <= lPrecision) {
			lstNeedSwitch.add(PERIODIC_HOUR);
		}

		return lstNeedSwitch;
	}

	/**
	 * Days 1 to 10 give 1, 11 to 20 give 2, 21 and up give 3; zero or negative gives -1.
	 */
	public static int getXun(int iDayOfMonth) {
		if (iDayOfMonth >= 1 && iDayOfMonth <= 10) {
			return 1;
		} else if (iDayOfMonth >= 11 && iDayOfMonth <= 20) {
			return 2;
		} else if (iDayOfMonth >= 21) {
			return 3;
		}

		return -1;
	}

	/**
	 * Takes a 1-based month, so callers pass Calendar.MONTH + 1; 1 to 3 gives 1 up to 10 to 12
	 * giving 4, and anything else, such as an unconverted 0, gives -1.
	 */
	public static int getQuarter(int iMonth) {
		if (iMonth >= 1 && iMonth <= 3) {
			return 1;
		} else if (iMonth >= 4 && iMonth <= 6) {
			return 2;
		} else if (iMonth >= 7 && iMonth <= 9) {
			return 3;
		} else if (iMonth >= 10 && iMonth <= 12) {
			return 4;
		}

		return -1;
	}

	public static boolean isScheduled(DCorePeriodic period) {
		return isScheduled(period.getPeriodic());
	}

	public static boolean isScheduled(int period) {
		return (period == I_PERIODIC_SCHEDULED);
	}

	public static boolean isStream(DCorePeriodic period) {
		return isStream(period.getPeriodic());
	}

	public static boolean isStream(int period) {
		return (period == I_PERIODIC_STREAM);
	}

	public boolean isScheduled() {
		return isScheduled(getPeriodic());
	}

	public boolean isStream() {
		return isStream(getPeriodic());
	}

	/**
	 * Get the Start Time of the previous Period
	 *
	 * @param period
	 * @param lcurrentTime
	 * @return
	 */
	public static long calLastOpTime(DCorePeriodic period, long lcurrentTime) {
		// Scheduled and stream return the current time cut to the minute, not a previous period.
		if (period.isScheduled() || period.isStream()) {
			Calendar cal = ToolUtilities.time2Calendar(lcurrentTime);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTimeInMillis();
		}
		// Minutes and below are cleared before the switch, so each case only adjusts hours and
		// larger fields; NONE returns this hour-truncated time.
		Calendar cal = ToolUtilities.time2Calendar(lcurrentTime);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		switch (period.getPeriodic()) {
		case I_PERIODIC_NONE:
			return cal.getTimeInMillis();
		case I_PERIODIC_YEAR: {
			cal.add(Calendar.YEAR, -1);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		}
		case I_PERIODIC_QUARTER: {
			// Step back into the previous quarter
			cal.add(Calendar.MONTH, -3);

			// E.g. May (0-based 4) steps back to February, getQuarter(2) is 1, so the month is set
			// to 0 and the result is January 1 00:00; January steps back to October 1 of the prior
			// year.
			int iQ = getQuarter(cal.get(Calendar.MONTH) + 1);

			if (iQ == 1) {
				cal.set(Calendar.MONTH, 0);
			} else if (iQ == 2) {
				cal.set(Calendar.MONTH, 3);
			} else if (iQ == 3) {
				cal.set(Calendar.MONTH, 6);
			} else if (iQ == 4) {
				cal.set(Calendar.MONTH, 9);
			}
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		}
		case I_PERIODIC_MONTH: {
			cal.add(Calendar.MONTH, -1);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		}
		case I_PERIODIC_XUN: {
			// Days 1 to 10 step back to the 21st of the previous month, 11 to 20 to the 1st, 21
			// and up to the 11th; e.g. day 15 gives the 1st of this month at 00:00.
			int iXun = getXun(cal.get(Calendar.DAY_OF_MONTH));
			if (iXun == 1) {
				cal.add(Calendar.MONTH, -1);
				cal.set(Calendar.DAY_OF_MONTH, 21);
			} else if (iXun == 2) {
				cal.set(Calendar.DAY_OF_MONTH, 1);
			} else if (iXun == 3) {
				cal.set(Calendar.DAY_OF_MONTH, 11);
			}
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		}
		case I_PERIODIC_WEEK:
			// Moves back one week, then picks the Sunday of that week; which Sunday that is
			// depends on the Calendar's first-day-of-week setting.
			cal.add(Calendar.WEEK_OF_YEAR, -1);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		case I_PERIODIC_DAY:
			cal.add(Calendar.DAY_OF_MONTH, -1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		case I_PERIODIC_HOUR:
			// Time was already cut to the hour, so this is the start of the previous hour.
			cal.add(Calendar.HOUR_OF_DAY, -1);
			return cal.getTimeInMillis();
		default:
			// Codes not listed return the input unchanged.
			return lcurrentTime;
		}

	}

	/**
	 * Get the Start Time of current Period
	 *
	 * @param period
	 * @param lcurrentTime
	 * @return
	 */
	public static long calCurrOpTime(DCorePeriodic period, long lcurrentTime) {
		// Seconds and milliseconds are cleared first; scheduled and stream return at minute
		// precision, while the other cases also drop minutes below.
		Calendar cal = ToolUtilities.time2Calendar(lcurrentTime);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		if (isScheduled(period) || isStream(period)) {

			return cal.getTimeInMillis();
		}
		cal.set(Calendar.MINUTE, 0);

		switch (period.getPeriodic()) {
		case I_PERIODIC_NONE:
			// Returns the raw input, unlike calLastOpTime, which returns NONE's time cut to the
			// hour.
			return lcurrentTime;
		case I_PERIODIC_YEAR: {
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		}
		case I_PERIODIC_QUARTER: {
			// Snaps to the first month of the quarter; e.g. August (0-based 7) gives getQuarter(8)
			// = 3 and month 6, so July 1 00:00.
			int iQ = getQuarter(cal.get(Calendar.MONTH) + 1);

			if (iQ == 1) {
				cal.set(Calendar.MONTH, 0);
			} else if (iQ == 2) {
				cal.set(Calendar.MONTH, 3);
			} else if (iQ == 3) {
				cal.set(Calendar.MONTH, 6);
			} else if (iQ == 4) {
				cal.set(Calendar.MONTH, 9);
			}
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		}
		case I_PERIODIC_MONTH: {
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		}
		case I_PERIODIC_XUN: {
			// Days 1 to 10 map to the 1st, 11 to 20 to the 11th, 21 and up to the 21st.
			int iXun = getXun(cal.get(Calendar.DAY_OF_MONTH));
			if (iXun == 1) {
				cal.set(Calendar.DAY_OF_MONTH, 1);
			} else if (iXun == 2) {
				cal.set(Calendar.DAY_OF_MONTH, 11);
			} else if (iXun == 3) {
				cal.set(Calendar.DAY_OF_MONTH, 21);
			}
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		}
		case I_PERIODIC_WEEK: {
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		}
		case I_PERIODIC_DAY: {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		}
		case I_PERIODIC_HOUR: {
			return cal.getTimeInMillis();
		}
		default:
			return lcurrentTime;
		}

	}

	/**
	 * Get the Start Time of the next Period
	 *
	 * @param period
	 * @param lcurrentTime
	 * @return
	 */
	public static long calNextOpTime(DCorePeriodic period, long lcurrentTime) {

		Calendar cal = ToolUtilities.time2Calendar(lcurrentTime);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// Scheduled, stream and NONE return Long.MAX_VALUE, which leaves the window in
		// calculateCombinStatus open-ended.
		if (period.isScheduled() || period.isStream()) {
			return Long.MAX_VALUE;
		}

		switch (period.getPeriodic()) {
		case I_PERIODIC_NONE:
			return Long.MAX_VALUE;
		case I_PERIODIC_YEAR: {
			cal.add(Calendar.YEAR, 1);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		}
		case I_PERIODIC_QUARTER: {
			cal.add(Calendar.MONTH, 3);

			// E.g. November (0-based 10) moves to February of the next year, getQuarter(2) is 1,
			// so the result is January 1 of that year.
			int iQ = getQuarter(cal.get(Calendar.MONTH) + 1);

			if (iQ == 1) {
				cal.set(Calendar.MONTH, 0);
			} else if (iQ == 2) {
				cal.set(Calendar.MONTH, 3);
			} else if (iQ == 3) {
				cal.set(Calendar.MONTH, 6);
			} else if (iQ == 4) {
				cal.set(Calendar.MONTH, 9);
			}
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		}
		case I_PERIODIC_MONTH: {
			cal.add(Calendar.MONTH, 1);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		}
		case I_PERIODIC_XUN: {
			// Days 1 to 10 give the 11th, 11 to 20 the 21st, 21 and up the 1st of the next month.
			int iXun = getXun(cal.get(Calendar.DAY_OF_MONTH));
			if (iXun == 1) {
				cal.set(Calendar.DAY_OF_MONTH, 11);
			} else if (iXun == 2) {
				cal.set(Calendar.DAY_OF_MONTH, 21);
			} else if (iXun == 3) {
				cal.add(Calendar.MONTH, 1);
				cal.set(Calendar.DAY_OF_MONTH, 1);
			}
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		}
		case I_PERIODIC_WEEK:
			cal.add(Calendar.WEEK_OF_YEAR, 1);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		case I_PERIODIC_DAY:
			cal.add(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			return cal.getTimeInMillis();
		case I_PERIODIC_HOUR:
			cal.add(Calendar.HOUR_OF_DAY, 1);
			return cal.getTimeInMillis();
		default:
			return lcurrentTime;
		}
	}

	/**
	 * @param coreExe
	 * @param refOpTime
	 * @return
	 */
	public static int calculateCombinStatus(DCoreExe coreExe, long refOpTime) {
		// Resolves the execution's int period through getPeriodicByInt, which throws for unknown
		// codes before any status logic runs.
		return calculateCombinStatus(coreExe.getRunStatus(), coreExe.getLastRunResult(),
				DCorePeriodic.getPeriodicByInt(coreExe.getPeriod()), coreExe.getOpTimeMill(), refOpTime);
	}

	/**
	 * Combines run status and last run result; an op time outside the reference period is out of date.
	 *
	 * @param status
	 * @param lastRunResult
	 * @param period
	 * @param lastOpTime
	 * @param refOpTime
	 * @return
	 */
	public static int calculateCombinStatus(int status, int lastRunResult, DCorePeriodic period, long lastOpTime,
			long refOpTime) {
		// The window is [start of reference period, start of next period); e.g. for MONTH with a
		// reference in mid-March and an op time in February, start exceeds the op time and 9 is
		// returned.
		long lRefTimeStart = DCorePeriodic.calCurrOpTime(period, refOpTime);
		long lRefTimeEnd = DCorePeriodic.calNextOpTime(period, refOpTime);

		if (lRefTimeStart > lastOpTime || lastOpTime >= lRefTimeEnd) {
			return 9;
		} else {
			// Inside the window: status 1 with result 4 gives 8, 2 gives 3, 3 gives 4, 4 with
			// results 2, 3 or 5 gives 5, 6 or 7, 5 gives 2, 6 gives 10; everything else gives 9.
			switch (status) {
			case 1:
				if (lastRunResult == 4) {
					return 8;
				} else {
					return 9;
				}
			case 2:
				return 3;
			case 3:
				return 4;
			case 4:
				if (lastRunResult == 2) {
					return 5;
				} else if (lastRunResult == 3) {
					return 6;
				} else if (lastRunResult == 5) {
					return 7;
				} else {
					return 9;
				}
			case 5:
				return 2;
			case 6:
				return 10;
			default:
				return 9;
			}
		}
	}

	/**
	 * Maps a combined code back to a status; e.g. 3 gives back 2, and 5, 6 and 7 all give 4, while
	 * 8 and 9 fall to the default 1, so 8 round-trips with calcLastRunResultByCmb's 4.
	 */
	public static int calcStatusByCmb(int cmbStatus) {
		switch (cmbStatus) {
		case 2:
			return 5;
		case 3:
			return 2;
		case 4:
			return 3;
		case 5:
			return 4;
		case 6:
			return 4;
		case 7:
			return 4;
		case 10:
			return 6;
		default:
			return 1;
		}
	}

	/**
	 * Recovers the last result paired with a combined code; status 4 and result 2 from code 5, fed
	 * back into calculateCombinStatus inside the window, give 5 again. Codes that do not depend on
	 * a result give 1.
	 */
	public static int calcLastRunResultByCmb(int cmbStatus) {
		switch (cmbStatus) {
		case 5:
			return 2;
		case 6:
			return 3;
		case 7:
			return 5;
		case 8:
			return 4;
		default:
			return 1;
		}
	}

	/**
	 * Console check that prints previous, current and next starts for MONTH at hourly steps, then
	 * prints the switch sets that contain HOUR, stepping 53 seconds at a time.
	 */
	public static void main(String[] arg) {
		Date dtStart = new Date(111, 4, 23, 15, 15, 15);
		long lStart = dtStart.getTime();
		// The long literal keeps the product, 756,864,000,000 ms for 24 × 365 days, from
		// overflowing int.
		long lEnd = 24L * 365 * 24 * 60 * 60 * 1000;
		for (long ltime = lStart; ltime < lEnd + lStart; ltime += 60 * 60 * 1000) {
			String curTime = ToolUtilities.time2String(ltime);

			Calendar calCurr = ToolUtilities.time2Calendar(ltime);

			DCorePeriodic testPeriodic = DCorePeriodic.PERIODIC_MONTH;

			OpTime opTime1 = new OpTime(DCorePeriodic.calLastOpTime(testPeriodic, ltime));
			OpTime opTime2 = new OpTime(DCorePeriodic.calCurrOpTime(testPeriodic, ltime));
			OpTime opTime3 = new OpTime(DCorePeriodic.calNextOpTime(testPeriodic, ltime));

			// HOUR prints date and time; other periods print the date alone.
			if (testPeriodic.equals(DCorePeriodic.PERIODIC_HOUR)) {
				System.out.println(
						"Time=" + curTime + "(W:" + calCurr.get(Calendar.DAY_OF_WEEK) + "),  = op_time ==>"
								+ opTime1.toDateTime() + "  <-> " + opTime2.toDateTime() + "  <-> "
								+ opTime3.toDateTime());
			} else {
				System.out.println(
						"Time=" + curTime + "(W:" + calCurr.get(Calendar.DAY_OF_WEEK) + "),  = op_time ==>"
								+ opTime1.toDate() + "  <-> " + opTime2.toDate() + "  <-> " + opTime3.toDate());
			}
		}

		/// ////////////////// Test Switch Period /////////////////////////
		for (long ltime = lStart; ltime < lEnd + lStart; ltime += 53 * 1000) {
			String sTime = ToolUtilities.time2String(ltime, true);
			Set<DCorePeriodic> lstPriodic = DCorePeriodic.checkSwitchPeriod(ltime,
					DCorePeriodic.getSwitchPeriodPrecision());
			if (!ToolUtilities.isCollectionEmpty(lstPriodic)
					&& lstPriodic.contains(DCorePeriodic.PERIODIC_HOUR)) {
				Calendar cal = ToolUtilities.time2Calendar(ltime);
				int iWeek = cal.get(Calendar.DAY_OF_WEEK);
				System.out.println(
						sTime + "  （WEEK:" + iWeek + "） " + "    ===>    " + ToolUtilities.logString(lstPriodic, false));
			}

		}

	}

	/**
	 * Compares by code, so any instance holding -1 counts, not only the PERIODIC_NONE constant.
	 */
	public boolean isNonePeriod() {
		return this.equals(PERIODIC_NONE);
	}
}
