/*
 * Feeds track and alarm beans into the MsTrackCenter singleton and reads them back through
 * MsCenterMgr, as the GUI panels do. The first test records a successful call and a failed call:
 * it checks the track order, the statistics and the alarm taken from the failure, and then deletes
 * that alarm by id. The second test stores five alarms directly and checks paging, grouped
 * statistics and deletion by a condition. Both tests begin with deleteAlarmWhere(null) and expect
 * exact alarm counts afterwards, since the alarm store is shared between them.
 */
package com.telrito.dfc.microService.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.util.cri.SqlExpression;

import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.dfc.microService.MsCenterMgr;
import com.telrito.dfc.microService.MsClassRequest;
import com.telrito.dfc.microService.MsSession;
import com.telrito.dfc.microService.bean.AbsMsTrackBean;
import com.telrito.dfc.microService.bean.MsAlarmBean;
import com.telrito.dfc.microService.bean.MsTrackBean;
import com.telrito.dfc.microService.bean.MsTrackEndBean;
import com.telrito.dfc.microService.bean.MsTrackErrorBean;
import com.telrito.dfc.microService.bean.MsTrackStasticBean;
import com.telrito.dfc.microService.track.filter.MsFilterReq;

/**
 * Tracks and alarms as the nodes send them to the centre (MsImpl.saveTrackData), read back and
 * cleared as the GUI's track and alarm panels do through dfcImpl (MsCenterMgr.queryTrack,
 * queryAlarm, queryAlarmStastic, deleteAlarmBatch, deleteAlarmWhere); track database in memory.
 */
public class MsTrackCenterTest {

	/**
	 * Each call gets a new session, whose id later identifies its track and alarm; the source is
	 * agentA, the target agentB, and the start time is given in ms.
	 */
	static MsClassRequest call(String func, long start) {
		MsClassRequest req = new MsClassRequest("demo.Orders", func);
		req.setSession(MsSession.newSession());
		req.setSrcAgentId("agentA").setDstAgentId("agentB").setStartTime(start);
		return req;
	}

	/**
	 * The error bean is raised to major level, which the alarm read back is expected to carry.
	 */
	static MsTrackErrorBean failed(MsClassRequest req, Throwable err) {
		MsTrackErrorBean e = MsTrackErrorBean.newErrorBean(req, err);
		e.setLevel(MsAlarmBean.LEVEL_ERROR_MAJOR);
		return e;
	}

	@Test
	public void tracksAndAlarmsRecordedAndQueried() throws Exception {
		MsTrackCenter ctr = MsTrackCenter.getInstance();
		MsCenterMgr mgr = MsCenterMgr.getInstance();
		mgr.deleteAlarmWhere(null);
		MsClassRequest ok = call("list", 1000), bad = call("pay", 2000);
		// Start beans go in one batch and the end and error beans in a second, as a node would
		// send them over time.
		ctr.saveTrackData(Arrays.<AbsMsTrackBean>asList(MsTrackBean.newStartBean(ok), MsTrackBean.newStartBean(bad)));
		ctr.saveTrackData(Arrays.<AbsMsTrackBean>asList(MsTrackEndBean.newEndBean(ok),
				failed(bad, new IllegalStateException("no stock"))));

		// bad started at 2000, after ok at 1000, so with newest first bad's track is the first
		// row, and the error bean has set its end time.
		MultiPageResult<MsTrackBean> tracks = mgr.queryTrack(false, 0, 10);
		assertEquals(2, tracks.getTotalCount());
		MsTrackBean newest = tracks.getListData().get(0);
		assertEquals(bad.getSession().getMyID(), newest.getMyID());
		assertTrue(newest.getEndTime() > 0);

		// the call statistics follow the finished call
		List<MsTrackStasticBean> stats = (List<MsTrackStasticBean>) mgr.queryTrackData(MsFilterReq.newReq(ok.getServiceKey()));
		assertEquals(1, stats.size());
		assertEquals(1, stats.get(0).getHitCount());

		MultiPageResult<MsAlarmBean> alarms = mgr.queryAlarm(null, 0, 10);
		assertEquals(1, alarms.getTotalCount());
		MsAlarmBean alarm = alarms.getListData().get(0);
		assertEquals(bad.getSession().getMyID(), alarm.getRequestId());
		// The alarm time equals the failed request's start time, 2000.
		assertEquals(2000, alarm.getAlarmTime());
		assertEquals("agentA", alarm.getSrcAgent());
		assertEquals(MsAlarmBean.LEVEL_ERROR_MAJOR, alarm.getLevel());

		// Deleted by id, after which no alarm is left.
		mgr.deleteAlarmBatch(Collections.singleton(alarm.getMyID()));
		assertEquals(0, mgr.queryAlarm(null, 0, 10).getTotalCount());
	}

	@Test
	public void alarmPagesStatisticsAndDeleteWhere() throws Exception {
		MsTrackCenter ctr = MsTrackCenter.getInstance();
		MsCenterMgr mgr = MsCenterMgr.getInstance();
		mgr.deleteAlarmWhere(null);
		// Five alarms with times 100 to 104; i 0 to 2 are WARN and 3 to 4 CRITICAL; i 0 to 3 carry
		// IllegalArgumentException and i 4 IOException; each is saved in its own batch.
		for (int i = 0; i < 5; i++) {
			MsAlarmBean a = new MsAlarmBean();
			a.setAlarmTime(100 + i);
			a.setLevel(i < 3 ? MsAlarmBean.LEVEL_WARN : MsAlarmBean.LEVEL_ERROR_CRITICAL);
			a.setException(i < 4 ? new IllegalArgumentException("bad " + i) : new java.io.IOException("io"));
			ctr.saveTrackData(Collections.<AbsMsTrackBean>singletonList(a));
		}
		// newest first, a page from the start position, the total of all
		MultiPageResult<MsAlarmBean> page = mgr.queryAlarm(null, 1, 2);
		assertEquals(5, page.getTotalCount());
		List<MsAlarmBean> rows = page.getListData();
		assertEquals(Arrays.asList(103L, 102L), Arrays.asList(rows.get(0).getAlarmTime(), rows.get(1).getAlarmTime()));

		// Grouped by exception class with a limit of 10: IllegalArgumentException (4) comes before
		// IOException (1), as the ordering and the first count assert.
		LinkedHashMap<Comparable, Number> byCause = mgr.queryAlarmStastic(MsCenterMgr.ALARM_STASTIC_KEY.cause, 10);
		assertEquals(Arrays.asList(IllegalArgumentException.class.getName(), java.io.IOException.class.getName()),
				Arrays.asList(byCause.keySet().toArray()));
		assertEquals(4, byCause.values().iterator().next().intValue());
		// There are two levels, but a limit of 1 returns a single group.
		assertEquals(1, mgr.queryAlarmStastic(MsCenterMgr.ALARM_STASTIC_KEY.level, 1).size());

		SqlExpression warn = Cnd.exp(MsAlarmBean._level, "=", MsAlarmBean.LEVEL_WARN);
		// The WARN filter matches i 0 to 2, i.e. 3 alarms; deleteAlarmWhere returns that same
		// count, and the 2 CRITICAL alarms remain.
		assertEquals(3, mgr.queryAlarm(warn, 0, 10).getTotalCount());
		assertEquals(3, mgr.deleteAlarmWhere(warn));
		assertEquals(2, mgr.queryAlarm(null, 0, 10).getTotalCount());
	}
}
