// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A point in time (milliseconds) handed to scripts as {@code $op_time$} / {@code $flow_time$}: its
 * calendar parts in the local time zone and its date/time texts. Immutable.
 */
public class OpTime implements Serializable, Comparable<OpTime> {
	private static final long serialVersionUID = 1L;

	private final long _opTime;

	public OpTime(long opTime) {
		_opTime = opTime;
	}

	/** The time in milliseconds. */
	public long getOpTime() {
		return _opTime;
	}

	public Calendar toCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(_opTime);
		return cal;
	}

	public int getYear() {
		return toCalendar().get(Calendar.YEAR);
	}

	/** 1 to 12. */
	public int getMonth() {
		return toCalendar().get(Calendar.MONTH) + 1;
	}

	/** Day of the month, 1 to 31. */
	public int getDay() {
		return toCalendar().get(Calendar.DAY_OF_MONTH);
	}

	/** 0 to 23. */
	public int getHour() {
		return toCalendar().get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute() {
		return toCalendar().get(Calendar.MINUTE);
	}

	public int getSecond() {
		return toCalendar().get(Calendar.SECOND);
	}

	/** "yyyyMMdd". */
	public String toDate() {
		return toDate(false);
	}

	/** "yyyy-MM-dd" with separators, else "yyyyMMdd". */
	public String toDate(boolean withSeparator) {
		return format(withSeparator ? "yyyy-MM-dd" : "yyyyMMdd");
	}

	/** "yyyy-MM-dd HH:00". */
	public String toDateHour() {
		return format("yyyy-MM-dd HH:00");
	}

	/** "yyyyMMddHHmmss". */
	public String toDateTime() {
		return toDateTime(false);
	}

	/** "yyyy-MM-dd HH:mm:ss" with separators, else "yyyyMMddHHmmss". */
	public String toDateTime(boolean withSeparator) {
		return format(withSeparator ? "yyyy-MM-dd HH:mm:ss" : "yyyyMMddHHmmss");
	}

	/** The time in a {@link SimpleDateFormat} pattern. */
	public String format(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(_opTime));
	}

	/** Help text for script editors. */
	public static String getDoc() {
		return "<b>OpTime</b> : the operation time of the run<br>"
				+ "long getOpTime() : milliseconds<br>"
				+ "int getYear(), getMonth() (1-12), getDay(), getHour(), getMinute(), getSecond()<br>"
				+ "String toDate() : yyyyMMdd, toDate(true) : yyyy-MM-dd<br>"
				+ "String toDateTime() : yyyyMMddHHmmss, toDateTime(true) : yyyy-MM-dd HH:mm:ss<br>"
				+ "String toDateHour() : yyyy-MM-dd HH:00<br>"
				+ "String format(String pattern) : SimpleDateFormat pattern<br>"
				+ "Calendar toCalendar()";
	}

	@Override
	public int compareTo(OpTime o) {
		return Long.compare(_opTime, o._opTime);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof OpTime && ((OpTime) obj)._opTime == _opTime;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(_opTime);
	}

	@Override
	public String toString() {
		return toDateTime(true);
	}
}
