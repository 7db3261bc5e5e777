package com.telrito.dfc.mgr.dcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class TimeRuleUtilTest {

	static long time(int y, int mon, int d, int h, int min, int s) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mon - 1, d, h, min, s);
		return c.getTimeInMillis();
	}

	/**
	 * A rule built the way TimeRulePanel builds it (an And group of a schedule item and a time
	 * point), written and read back as the stored schedule XML, gives the next run times.
	 */
	@Test
	public void nextRunTimesOfRuleParsedFromPanelXml() throws Exception {
		FlowScheduleRule item = new FlowScheduleRule();
		item._dayOfWeek = FlowScheduleRule.string2list("1-5");
		item._hour = FlowScheduleRule.string2list("8");
		item._min = FlowScheduleRule.string2list("30");
		TimePointRule from = new TimePointRule();
		from.setStdTime(time(2026, 3, 10, 0, 0, 0));
		from.setOperator(TimePointRule.OP_GREAT_EQUAL);
		TimeRuleAnd and = new TimeRuleAnd();
		and.addChildRule(item);
		and.addChildRule(from);

		TimeRule rule = TimeRuleUtil.parseXML(TimeRuleUtil.saveXML(and));

		// 2026-03-07 is a Saturday; the point rule excludes Monday 03-09
		List<Long> next = TimeRuleUtil.calcNextOpTimeList(rule, time(2026, 3, 7, 12, 0, 0), 3);
		assertEquals(Arrays.asList(time(2026, 3, 10, 8, 30, 0), time(2026, 3, 11, 8, 30, 0), time(2026, 3, 12, 8, 30, 0)), next);
		// before the point nothing matches any more when searching back
		assertTrue(TimeRuleUtil.calcLastOpTimeList(rule, time(2026, 3, 11, 9, 0, 0), 5).equals(
				Arrays.asList(time(2026, 3, 11, 8, 30, 0), time(2026, 3, 10, 8, 30, 0))));
	}

	/** The schedule-task check: the last time before now+1 is the current minute when it matches. */
	@Test
	public void lastTimeIncludesCurrentMinuteAndNextExcludesIt() throws Exception {
		TimeCycleRule cycle = new TimeCycleRule();
		cycle.setStdTime(time(2026, 1, 1, 0, 15, 0));
		cycle.setIgnoreDate(true);
		cycle.setPeriodicMin(90);
		long now = time(2026, 5, 2, 1, 45, 0);
		assertEquals(now, TimeRuleUtil.calcLastOneOpTime(cycle, now + 1).getOpTime());
		assertEquals(time(2026, 5, 2, 3, 15, 0), TimeRuleUtil.calcNextOneOpTime(cycle, now).getOpTime());
		// the cycle restarts each day from 00:15: 22:45 is followed by 00:15
		assertEquals(time(2026, 5, 3, 0, 15, 0), TimeRuleUtil.calcNextOneOpTime(cycle, time(2026, 5, 2, 22, 45, 0)).getOpTime());
	}

	@Test
	public void rulesAndBranches() throws Exception {
		// second-level rules are searched by seconds
		SecondCycleRule sec = new SecondCycleRule();
		sec.setStdTime(time(2026, 1, 1, 0, 0, 0));
		sec.setPeriodicSecond(20);
		TimeRuleOr or = new TimeRuleOr();
		or.addChildRule(sec);
		TimeRule parsed = TimeRuleUtil.parseXML(TimeRuleUtil.saveXML(or));
		assertTrue(parsed.isSecondLevel());
		assertEquals(Arrays.asList(time(2026, 2, 1, 10, 0, 20), time(2026, 2, 1, 10, 0, 40)),
				TimeRuleUtil.calcNextOpTimeList(parsed, time(2026, 2, 1, 10, 0, 5), 2));

		// a point in the past ends the search at once
		TimePointRule once = new TimePointRule();
		once.setStdTime(time(2020, 1, 1, 8, 0, 0));
		assertNull(TimeRuleUtil.calcNextOneOpTime(once, time(2026, 1, 1, 0, 0, 0)));
		assertEquals(time(2020, 1, 1, 8, 0, 0), TimeRuleUtil.calcLastOneOpTime(once, time(2026, 1, 1, 0, 0, 0)).getOpTime());

		// no rule, no time; empty XML is no rule
		assertNull(TimeRuleUtil.calcLastOneOpTime(null, 0L));
		assertNull(TimeRuleUtil.parseXML(""));
		assertEquals("1,3,5-8", FlowScheduleRule.list2String(FlowScheduleRule.string2list("8,1,5-7,3")));
	}

	@Test(expected = Exception.class)
	public void unknownRuleElementIsRejected() throws Exception {
		TimeRuleUtil.parseXML("<Rule_Unknown/>");
	}
}
