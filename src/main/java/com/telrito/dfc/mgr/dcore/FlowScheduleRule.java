/*
 * Decides whether a calendar time falls within allowed sets of years, months, days, weekdays,
 * hours and minutes, and stores each set as an attribute of a Rule_Schedule element. string2list
 * parses the text form into a sorted list and list2String writes it back. saveXML and loadFromXml
 * round-trip through these two methods, and clone copies through that round trip.
 */
package com.telrito.dfc.mgr.dcore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * A calendar filter: each field lists the values allowed (null means any). Month is 1-12, day of
 * week 1 (Monday) to 7 (Sunday), hour 0-23. Text form: "1,3,5-8".
 */
public class FlowScheduleRule implements TimeRule {
	private static final long serialVersionUID = 1L;

	public List<Integer> _year = null;
	public List<Integer> _month = null;
	public List<Integer> _day = null;
	public List<Integer> _dayOfWeek = null;
	public List<Integer> _hour = null;
	public List<Integer> _min = null;

	/**
	 * Attribute names in the same order as the fields returned by fields(); the XML code depends
	 * on this order.
	 */
	private static final String[] ATTRS = { "year", "month", "day", "dayOfWeek", "hour", "min" };

	public static List<Integer> string2list(String s) throws Exception {
		TreeSet<Integer> set = new TreeSet<Integer>();
		for (String part : s.split(",")) {
			part = part.trim();
			if (part.isEmpty())
				continue;
			// Searching from index 1 keeps a leading minus sign as part of a single number, so
			// "-3" is one value, not a range.
			int p = part.indexOf('-', 1);
			try {
				if (p > 0) {
					int from = Integer.parseInt(part.substring(0, p).trim());
					int to = Integer.parseInt(part.substring(p + 1).trim());
					if (to < from)
						throw new Exception("Invalid range: " + part);
					// For "1,3,5-8" the set becomes 1,3,5,6,7,8; the TreeSet merges duplicates and
					// sorts.
					for (int i = from; i <= to; i++)
						set.add(i);
				} else {
					set.add(Integer.parseInt(part));
				}
			} catch (NumberFormatException exp) {
				throw new Exception("Invalid number: " + part);
			}
		}
		// Text with no values yields null, which isMatch treats as any value.
		return set.isEmpty() ? null : new ArrayList<Integer>(set);
	}

	/** Sorted values, runs of three or more written as "a-b". */
	public static String list2String(List list) {
		if (list == null || list.isEmpty())
			return "";
		TreeSet<Integer> set = new TreeSet<Integer>();
		for (Object o : list)
			set.add(Integer.valueOf(o.toString().trim()));
		StringBuilder sb = new StringBuilder();
		Integer start = null, prev = null;
		// For 1,2,3,5,7,8 this writes "1-3,5,7,8": each gap closes the run so far, and appendRun
		// writes a run of two as two values.
		for (Integer v : set) {
			if (start != null && v == prev + 1) {
				prev = v;
				continue;
			}
			appendRun(sb, start, prev);
			start = prev = v;
		}
		appendRun(sb, start, prev);
		return sb.toString();
	}

	private static void appendRun(StringBuilder sb, Integer start, Integer end) {
		if (start == null)
			return;
		if (sb.length() > 0)
			sb.append(',');
		if (end - start >= 2)
			sb.append(start).append('-').append(end);
		else if (end > start)
			sb.append(start).append(',').append(end);
		else
			sb.append(start);
	}

	private List<Integer>[] fields() {
		@SuppressWarnings("unchecked")
		List<Integer>[] f = new List[] { _year, _month, _day, _dayOfWeek, _hour, _min };
		return f;
	}

	private static boolean allow(List<Integer> list, int v) {
		return list == null || list.isEmpty() || list.contains(v);
	}

	@Override
	public int isMatch(Calendar cal, boolean isSearchNext) throws Exception {
		int year = cal.get(Calendar.YEAR);
		if (_year != null && !_year.isEmpty()) {
			TreeSet<Integer> ys = new TreeSet<Integer>(_year);
			// Once the year is past the last allowed one when searching forward, or before the
			// first when searching back, -1 reports that no time further in that direction can
			// match.
			if (isSearchNext ? year > ys.last() : year < ys.first())
				return -1;
		}
		// Calendar numbers Sunday 1 to Saturday 7; this shifts the days so Monday is 1 and Sunday
		// is 7.
		int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (dow == 0)
			dow = 7;
		// Calendar.MONTH is zero-based, hence +1. A stored weekday 0 also matches Sunday; a null
		// weekday list makes allow true first, so contains is never reached on null.
		boolean ok = allow(_year, year) && allow(_month, cal.get(Calendar.MONTH) + 1) && allow(_day, cal.get(Calendar.DAY_OF_MONTH))
				&& (allow(_dayOfWeek, dow) || (dow == 7 && _dayOfWeek.contains(0))) && allow(_hour, cal.get(Calendar.HOUR_OF_DAY))
				&& allow(_min, cal.get(Calendar.MINUTE));
		return ok ? 1 : 0;
	}

	@Override
	public Element saveXML() throws Exception {
		Element ele = DocumentFactory.getInstance().createElement("Rule_Schedule");
		List<Integer>[] f = fields();
		for (int i = 0; i < ATTRS.length; i++) {
			// Null or empty fields are left out, so they load back as null.
			if (f[i] != null && !f[i].isEmpty())
				ele.addAttribute(ATTRS[i], list2String(f[i]));
		}
		return ele;
	}

	@Override
	public void loadFromXml(Element ele) throws Exception {
		if (ele == null)
			return;
		List<Integer>[] f = new List[ATTRS.length];
		for (int i = 0; i < ATTRS.length; i++) {
			String v = ele.attributeValue(ATTRS[i]);
			f[i] = v == null || v.trim().isEmpty() ? null : string2list(v);
		}
		_year = f[0];
		_month = f[1];
		_day = f[2];
		_dayOfWeek = f[3];
		_hour = f[4];
		_min = f[5];
	}

	@Override
	public String getName() {
		StringBuilder sb = new StringBuilder();
		List<Integer>[] f = fields();
		for (int i = 0; i < ATTRS.length; i++) {
			sb.append(i == 0 ? "" : " ").append(ATTRS[i]).append('=').append(f[i] == null || f[i].isEmpty() ? "*" : list2String(f[i]));
		}
		return sb.toString();
	}

	@Override
	public Object clone() {
		try {
			FlowScheduleRule r = new FlowScheduleRule();
			r.loadFromXml(saveXML());
			return r;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	@Override
	public void preLoad(Calendar calOptime, boolean isSearchNext) {
	}

	@Override
	public boolean isSecondLevel() {
		return false;
	}
}
