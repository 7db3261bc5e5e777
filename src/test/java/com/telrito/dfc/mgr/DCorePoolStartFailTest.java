package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.mgr.disCache.DCacheUtil;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * A pool of the daily flow whose job has no PSM behind it fails to start: the flow's queue
 * processes the start error, so the pool ends failed instead of staying running.
 */
public class DCorePoolStartFailTest {

	@Test
	public void poolThatFailsToStartEndsFailed() throws Exception {
		FixedFlowJobTest.openDB(); // a JVM of its own: the H2 database in memory is new
		MppContext.setString("com.telrito.center.workable", "true"); // the server runs the pools itself
		DCacheUtil.setAsCenter(); // the server holds the distributed cache, as dfcApp sets it
		DCoreRoot day = FixedFlowJobTest.dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		String p = FixedFlowJobTest.pool(day, "P");
		FixedFlowJobTest.dfc.activeAndRunFlow(day);
		DCoreCacheNode node = FixedFlowJobTest.dfc.getDCoreCacheNode(p);
		for (long end = System.currentTimeMillis() + 15000; node.getRunStatus() != 4 && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
			node = FixedFlowJobTest.dfc.getDCoreCacheNode(p);
		}
		assertEquals(4, node.getRunStatus()); // finished
		assertEquals(3, node.getLastRunResult()); // failed
		assertTrue(node.getLastErrorMsg(), node.getLastErrorMsg().contains("Null PSM"));
	}
}
