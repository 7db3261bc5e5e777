/*
 * Supplies the matching, XML and copying logic for periodic time rules; each subclass supplies
 * only the unit length, the period, its setter and the XML tag. isMatch counts units for the
 * checked time and the standard time through TimeRuleUtil.localUnits, and saveXML and loadFromXml
 * write and read the same three attributes.
 */
package com.telrito.dfc.mgr.dcore;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Matches every period units counted from a standard time; with the date ignored the cycle
 * restarts each day from the standard time of day.
 */
abstract class CycleRuleBase implements TimeRule {
	private static final long serialVersionUID = 1L;

	long stdTime = 0L;
	boolean ignoreDate = true;

	/** Unit of the period in milliseconds. */
	protected abstract long unitMillis();

	protected abstract int period();

	protected abstract void setPeriod(int p);

	protected abstract String xmlTag();

	@Override
	public int isMatch(Calendar cal, boolean isSearchNext) throws Exception {
		// With a period of zero or less no time can match, so -1 is returned.
		if (period() <= 0)
			return -1;
		long v = TimeRuleUtil.localUnits(cal, cal.getTimeInMillis(), unitMillis(), ignoreDate);
		long s = TimeRuleUtil.localUnits(cal, stdTime, unitMillis(), ignoreDate);
		// For example, with a period of 15, a time 45 units after the standard time gives 45 mod
		// 15 = 0, a match; 50 units gives 5, no match.
		return Math.floorMod(v - s, (long) period()) == 0 ? 1 : 0;
	}

	@Override
	public Element saveXML() throws Exception {
		Element ele = DocumentFactory.getInstance().createElement(xmlTag());
		ele.addAttribute("stdTime", String.valueOf(stdTime));
		ele.addAttribute("ignoreDate", String.valueOf(ignoreDate));
		ele.addAttribute("periodic", String.valueOf(period()));
		return ele;
	}

	@Override
	public void loadFromXml(Element ele) throws Exception {
		if (ele == null)
			return;
		// A missing stdTime or periodic attribute makes the parse throw; a missing ignoreDate
		// reads as false.
		stdTime = Long.parseLong(ele.attributeValue("stdTime"));
		ignoreDate = Boolean.parseBoolean(ele.attributeValue("ignoreDate"));
		setPeriod(Integer.parseInt(ele.attributeValue("periodic")));
	}

	@Override
	public String getName() {
		String fmt = ignoreDate ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
		return "Every " + period() + (unitMillis() == 1000L ? "s" : "min") + " from " + new SimpleDateFormat(fmt).format(stdTime);
	}

	@Override
	public Object clone() {
		try {
			// Copies through an XML round trip, so each subclass needs a no-argument constructor;
			// any failure becomes a RuntimeException.
			CycleRuleBase r = getClass().getDeclaredConstructor().newInstance();
			r.loadFromXml(saveXML());
			return r;
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	@Override
	public void preLoad(Calendar calOptime, boolean isSearchNext) {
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
}
