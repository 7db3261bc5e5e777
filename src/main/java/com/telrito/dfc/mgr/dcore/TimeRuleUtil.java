package com.telrito.dfc.mgr.dcore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.mvel2.OpTime;

/**
 * XML form of the time rules and the search of the times they match. Times are searched minute by
 * minute (second by second for second-level rules), after or before a reference time and
 * excluding it, within a time limit.
 */
public class TimeRuleUtil {

	/** Search limit in milliseconds when the caller gives none. */
	public static final long DEFAULT_TIMEOUT = 10000L;

	public static TimeRule parseXML(String sXml) throws Exception {
		if (sXml == null || sXml.trim().isEmpty())
			return null;
		return parseElement(DocumentHelper.parseText(sXml).getRootElement());
	}

	public static TimeRule parseElement(Element ele) throws Exception {
		TimeRule rule;
		switch (ele.getName()) {
		case "Rule_And":
			rule = new TimeRuleAnd();
			break;
		case "Rule_Or":
			rule = new TimeRuleOr();
			break;
		case "Rule_Schedule":
			rule = new FlowScheduleRule();
			break;
		case "Rule_Time_Point":
			rule = new TimePointRule();
			break;
		case "Rule_Time_Cycle":
			rule = new TimeCycleRule();
			break;
		case "Rule_Second_Cycle":
			rule = new SecondCycleRule();
			break;
		case "Rule_User_Define":
			// by name: the user rule brings in the plugin manager, which the other rules do not need
			rule = (TimeRule) Class.forName(TimeRuleUtil.class.getPackage().getName() + ".TimeUserRule").getDeclaredConstructor().newInstance();
			break;
		default:
			throw new Exception("Unknown time rule: " + ele.getName());
		}
		rule.loadFromXml(ele);
		return rule;
	}

	/** The rule as XML text; an empty string for no rule. */
	public static String saveXML(TimeRule rule) throws Exception {
		if (rule == null)
			return "";
		return rule.saveXML().asXML();
	}

	/**
	 * Time of t in the calendar's zone counted in units of unitMs, since the epoch or, with
	 * ignoreDate, since midnight.
	 */
	static long localUnits(Calendar zoneCal, long t, long unitMs, boolean ignoreDate) {
		long local = t + zoneCal.getTimeZone().getOffset(t);
		if (ignoreDate)
			local = Math.floorMod(local, 86400000L);
		return Math.floorDiv(local, unitMs);
	}

	public static OpTime calcNextOneOpTime(TimeRule rule, long refTime) throws Exception {
		List<Long> l = search(rule, refTime, 1, DEFAULT_TIMEOUT, true);
		return l.isEmpty() ? null : new OpTime(l.get(0));
	}

	public static OpTime calcLastOneOpTime(TimeRule rule, long refTime) throws Exception {
		List<Long> l = search(rule, refTime, 1, DEFAULT_TIMEOUT, false);
		return l.isEmpty() ? null : new OpTime(l.get(0));
	}

	public static List<Long> calcNextOpTimeList(TimeRule rule, long refTime, int count) throws Exception {
		return search(rule, refTime, count, DEFAULT_TIMEOUT, true);
	}

	public static List<Long> calcNextOpTimeList(TimeRule rule, long refTime, int count, long timeoutMs) throws Exception {
		return search(rule, refTime, count, timeoutMs, true);
	}

	/** Earlier times, the nearest first. */
	public static List<Long> calcLastOpTimeList(TimeRule rule, long refTime, int count) throws Exception {
		return search(rule, refTime, count, DEFAULT_TIMEOUT, false);
	}

	public static List<Long> calcLastOpTimeList(TimeRule rule, long refTime, int count, long timeoutMs) throws Exception {
		return search(rule, refTime, count, timeoutMs, false);
	}

	private static List<Long> search(TimeRule rule, long refTime, int count, long timeoutMs, boolean isNext) throws Exception {
		List<Long> ret = new ArrayList<Long>();
		if (rule == null || count <= 0)
			return ret;
		long step = rule.isSecondLevel() ? 1000L : 60000L;
		long t = isNext ? Math.floorDiv(refTime, step) * step + step : Math.floorDiv(refTime - 1, step) * step;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(t);
		rule.preLoad(cal, isNext);
		long deadline = System.currentTimeMillis() + timeoutMs;
		for (long n = 0; ret.size() < count; n++, t += isNext ? step : -step) {
			if ((n & 1023) == 0 && n > 0 && System.currentTimeMillis() > deadline)
				break;
			cal.setTimeInMillis(t);
			int m = rule.isMatch(cal, isNext);
			if (m < 0)
				break;
			if (m > 0)
				ret.add(t);
		}
		return ret;
	}
}
