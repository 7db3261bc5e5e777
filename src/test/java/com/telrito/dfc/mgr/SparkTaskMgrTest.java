/*
 * Checks the Spark task records that SparkTaskMgr keeps, on an in-memory H2 database. A record is
 * created, found by pool and action, moved to a new submission id by an update, and deleted. A
 * second record for one pool action, or for one submission id, must be refused. Each test builds
 * its records with task() and calls the manager directly.
 */
package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.physical.SparkTaskMO;

/**
 * The Spark task records as TSparkJob keeps them through dfcImpl.createSparkTask/querySparkTaskByPool/
 * updateSparkTask/deleteSparkTask (SparkTaskMgr), on in-memory H2.
 */
public class SparkTaskMgrTest {

	@BeforeClass
	public static void openDB() throws Exception {
		// The H2 option DB_CLOSE_DELAY=-1 keeps the in-memory database alive for as long as the
		// JVM runs, so both tests see one database.
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:spark_task;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
	}

	/**
	 * Builds an unsaved record in which only the submission id, pool and action vary; the fixed
	 * start time 1000 differs from the 2000 set later, so an update is visible.
	 */
	static SparkTaskMO task(String id, String pool, String action) throws Exception {
		SparkTaskMO t = new SparkTaskMO();
		t.setTaskID(id);
		t.setPoolRDN(pool);
		t.setPoolName("pool");
		t.setActionName(action);
		t.setStartTime(1000L);
		t.setAgentPort(-1);
		return t;
	}

	@Test
	public void recordFindResubmitAndDrop() throws Exception {
		SparkTaskMgr mgr = SparkTaskMgr.getInstance();
		mgr.createTask(task("driver-1", "P1", "sum"));

		// a job run again finds its task by pool and action, then moves it to the new submission
		SparkTaskMO found = mgr.queryTaskByPool("P1", "sum");
		assertEquals("driver-1", found.getTaskID());
		// The update is made on a clone of the found record, carrying the new submission id and
		// start time.
		found = (SparkTaskMO) found.clone();
		found.setTaskID("driver-2");
		found.setStartTime(2000L);
		mgr.updateTask(found);
		// The old id no longer finds anything, so the update replaced the id rather than adding a
		// second record.
		assertNull(mgr.queryTask("driver-1"));
		assertEquals(2000L, mgr.queryTask("driver-2").getStartTime());

		mgr.deleteTask("driver-2");
		// After the delete, the action query gives null and the pool query gives an empty list.
		assertNull(mgr.queryTaskByPool("P1", "sum"));
		assertTrue(mgr.queryTaskByPool("P1").isEmpty());
	}

	@Test
	public void poolQueriesAndUniqueKeys() throws Exception {
		SparkTaskMgr mgr = SparkTaskMgr.getInstance();
		mgr.createTask(task("d-a", "P2", "a"));
		mgr.createTask(task("d-b", "P2", "b"));
		mgr.createTask(task("d-c", "P3", "a"));
		// Pool P2 holds actions a and b, and P3 holds only a, so asking P3 for b gives null.
		assertEquals(2, mgr.queryTaskByPool("P2").size());
		assertEquals("d-c", mgr.queryTaskByPool("P3", "a").getTaskID());
		assertNull(mgr.queryTaskByPool("P3", "b"));

		// one running task per action of a pool, and per submission id
		try {
			mgr.createTask(task("d-x", "P2", "a"));
			fail("second task for one pool action");
		} catch (Exception expected) {
		}
		try {
			mgr.createTask(task("d-a", "P4", "z"));
			fail("second task with one submission id");
		} catch (Exception expected) {
		}
		// The P2 count is checked again to show that the failed creates and this delete left both
		// P2 records in place.
		mgr.deleteTask("no-such-id"); // ignored
		assertEquals(2, mgr.queryTaskByPool("P2").size());
	}
}
