/*
 * Compares a time with a stored point using one of six operator codes, with both times reduced to
 * whole minutes through TimeRuleUtil.localUnits. isMatch returns 1 for a match and 0 for a miss.
 * It returns -1 once a dated point is passed in the search direction. The point, the date flag and
 * the operator are saved as attributes of a Rule_Time_Point element.
 */
package com.telrito.dfc.mgr.dcore;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Compares the time, to the minute, with a standard time (only the time of day when the date is
 * ignored).
 */
public class TimePointRule implements TimeRule {
	private static final long serialVersionUID = 1L;

	public static final int OP_GREAT = 1;
	public static final int OP_EQUAL = 2;
	public static final int OP_GREAT_EQUAL = 3;
	public static final int OP_LESS_EQUAL = 4;
	public static final int OP_NOT_EQUAL = 5;
	public static final int OP_LESS = 6;

	/**
	 * A new rule points at the time it was created, with the date counted and the operator set to
	 * equal.
	 */
	long stdTime = System.currentTimeMillis();
	boolean ignoreDate = false;
	int operator = OP_EQUAL;

	public static String getOperatorText(int op) {
		switch (op) {
		case OP_GREAT:
			return ">";
		case OP_EQUAL:
			return "=";
		case OP_GREAT_EQUAL:
			return ">=";
		case OP_LESS_EQUAL:
			return "<=";
		case OP_NOT_EQUAL:
			return "!=";
		case OP_LESS:
			return "<";
		default:
			// Codes outside 1 to 6 show as "?"; isMatch throws for them.
			return "?";
		}
	}

	@Override
	public int isMatch(Calendar cal, boolean isSearchNext) throws Exception {
		long v = TimeRuleUtil.localUnits(cal, cal.getTimeInMillis(), 60000L, ignoreDate);
		long s = TimeRuleUtil.localUnits(cal, stdTime, 60000L, ignoreDate);
		boolean ok;
		switch (operator) {
		case OP_GREAT:
			ok = v > s;
			break;
		case OP_EQUAL:
			ok = v == s;
			break;
		case OP_GREAT_EQUAL:
			ok = v >= s;
			break;
		case OP_LESS_EQUAL:
			ok = v <= s;
			break;
		case OP_NOT_EQUAL:
			ok = v != s;
			break;
		case OP_LESS:
			ok = v < s;
			break;
		default:
			throw new Exception("Unknown time point operator: " + operator);
		}
		// When the comparison fails, the check below decides between 0 and -1. For example, with
		// the date counted, operator < and a point of 10:00, a forward search at 10:05 gets -1,
		// while operator > at 09:55 gets 0.
		if (ok)
			return 1;
		// with a date, a time past the point (in the search direction) never matches again
		if (!ignoreDate && operator != OP_NOT_EQUAL && (isSearchNext ? v > s : v < s))
			return -1;
		return 0;
	}

	@Override
	public Element saveXML() throws Exception {
		Element ele = DocumentFactory.getInstance().createElement("Rule_Time_Point");
		ele.addAttribute("stdTime", String.valueOf(stdTime));
		ele.addAttribute("ignoreDate", String.valueOf(ignoreDate));
		ele.addAttribute("operator", String.valueOf(operator));
		return ele;
	}

	@Override
	public void loadFromXml(Element ele) throws Exception {
		if (ele == null)
			return;
		stdTime = Long.parseLong(ele.attributeValue("stdTime"));
		ignoreDate = Boolean.parseBoolean(ele.attributeValue("ignoreDate"));
		// A missing attribute other than ignoreDate makes parsing throw; a missing ignoreDate
		// reads as false.
		operator = Integer.parseInt(ele.attributeValue("operator"));
	}

	@Override
	public String getName() {
		String fmt = ignoreDate ? "HH:mm" : "yyyy-MM-dd HH:mm";
		return "Time " + getOperatorText(operator) + " " + new SimpleDateFormat(fmt).format(stdTime);
	}

	@Override
	public Object clone() {
		// Copies the three fields directly, with no XML round trip.
		TimePointRule r = new TimePointRule();
		r.stdTime = stdTime;
		r.ignoreDate = ignoreDate;
		r.operator = operator;
		return r;
	}

	@Override
	public void preLoad(Calendar calOptime, boolean isSearchNext) {
	}

	@Override
	public boolean isSecondLevel() {
		return false;
	}

	public long getStdTime() {
		return stdTime;
	}

	public void setStdTime(long stdTime) {
		this.stdTime = stdTime;
	}

	public boolean isIgnoreDate() {
		return ignoreDate;
	}

	public void setIgnoreDate(boolean ignoreDate) {
		this.ignoreDate = ignoreDate;
	}

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}
}
