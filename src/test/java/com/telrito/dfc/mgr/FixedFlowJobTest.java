package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mvel2.OpTime;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.StringLock;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.lc.LicenseException;
import com.telrito.dfc.mgr.dcore.TimeCycleRule;
import com.telrito.dfc.mgr.dcore.TimeRuleUtil;
import com.telrito.model.inf.MDRelationShip;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import modeldef.com.telrito.dfc.mda.DFP;

/**
 * DCore fixed flows through dfcImpl as the clients call it, on in-memory H2: the system fixed
 * flows, a flow graph of pools and relations with its cache, run state, queues; user flows stop
 * at the licence check.
 */
public class FixedFlowJobTest {

	static dfcImpl dfc;

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:fixed_flow;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfc = dfcImpl.getInstance();
		dfcutil.initDfcIntf(dfc);
	}

	static String pool(DCoreRoot flow, String name) throws Exception {
		DCorePool p = new DCorePool();
		p.setPDN(flow.getDN());
		p.setName(name);
		p.setDependJob("job");
		return dfc.createDCoreMO(p).getRDN();
	}

	/** Pools and relations of a system flow are stored, cached, and read back into a new cache. */
	@Test
	public void flowGraphOfPoolsAndRelations() throws Exception {
		assertEquals(DCorePeriodic.getAllVisiblePeriodicList().size(), dfc.getAllFixedFlow().size());
		DCoreRoot day = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		assertTrue(day.isSystemFixedFlow());
		String a = pool(day, "A"), b = pool(day, "B"), c = pool(day, "C");
		dfc.createDCoreRelation(day, a, b);
		dfc.createDCoreRelation(day, b, c);

		assertEquals(2, dfc.getAllDCorePipes(day).size());
		assertEquals(3, dfc.getAllCachedNodes(day).size());
		assertTrue(dfc.hasDCoreTarget(a));
		assertFalse(dfc.hasDCoreSources(a));
		assertEquals(1, dfc.getAllPathBetween(day, a, c).size());

		// a new cache loads pools and relations from the database
		dfc.reloadDCoreCache(day);
		DCoreCache cache = FlowMgr.getInstance().getJobCache(day.getRDN());
		assertEquals(Collections.singleton(b), cache.getTarget(a));
		assertEquals(Collections.singleton(b), cache.getSource(c));
		assertEquals(day.getRDN(), dfc.getJobFlowByPool(c).getRDN());

		dfc.deleteDCoreRelation(a, b);
		assertEquals(1, dfc.getAllDCorePipes(day).size());
		assertFalse(dfc.hasDCoreTarget(a));
	}

	/** A relation that closes a cycle (or points at itself) is refused and nothing is stored. */
	@Test
	public void cycleIsRefused() throws Exception {
		DCoreRoot hour = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_HOUR);
		String a = pool(hour, "A"), b = pool(hour, "B"), c = pool(hour, "C");
		dfc.createDCoreRelation(hour, a, b);
		dfc.createDCoreRelation(hour, b, c);
		try {
			dfc.createDCoreRelation(hour, c, a);
			fail("cycle accepted");
		} catch (DeadCycleException exp) {
			assertTrue(exp.getMessage(), exp.getMessage().endsWith("[A] -> [B] -> [C] -> [A]"));
		}
		try {
			dfc.createDCoreRelation(hour, b, b);
			fail("self relation accepted");
		} catch (DeadCycleException exp) {
			// refused
		}
		assertEquals(2, dfc.getAllDCorePipes(hour).size());
		assertFalse(dfc.hasDCoreSources(a));
	}

	/** Suspend and activate are stored on the flow; a system flow cannot be deleted. */
	@Test
	public void runStateAndDelete() throws Exception {
		DCoreRoot week = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_WEEK);
		assertFalse(dfc.suspendDCoreFlow(week).isActive());
		assertFalse(dfc.getJobFlow(week.getRDN()).isActive());
		assertTrue(dfc.setDCoreFlowActive(week, true).isActive());
		assertTrue(dfc.getJobFlow(week.getRDN()).isActive());
		try {
			dfc.deleteFlow(week.getRDN());
			fail("system flow deleted");
		} catch (Exception exp) {
			assertEquals("Only user flow can be deleted", exp.getMessage());
		}
	}

	/** A system flow carries the default start condition (conf/RuntimeTool), and it passes. */
	@Test
	public void defaultStartConditionPasses() throws Exception {
		DCoreRoot year = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_YEAR);
		assertTrue(year.getStartScript().contains(FlowMgr.getDefaultStartConditionCode()));
		assertTrue(FlowMgr.getInstance().getJobCache(year.getRDN()).checkStartCondition());
		DCoreRoot stored = dfc.getJobFlow(year.getRDN());
		assertEquals(stored.getLastErrorMsg(), 1, stored.getLastRunResult());
	}

	/** Without a licence file no user fixed or scheduled flow is made. */
	@Test
	public void userFlowsStopAtTheLicenceCheck() throws Exception {
		try {
			dfc.createFixedFlow(dfc.newFixedCoreRootMO("user1", DCorePeriodic.PERIODIC_DAY));
			fail("fixed flow created without a licence");
		} catch (LicenseException expected) {
			// refused
		}
		try {
			dfc.createScheduledFlow(dfc.newScheduledFlowMO("sched1"));
			fail("scheduled flow created without a licence");
		} catch (LicenseException expected) {
			// refused
		}
		assertNull(dfc.getFixedFlowByName("user1"));
		assertNull(dfc.getScheduledFlow("sched1"));
	}

	/**
	 * A scheduled flow written by the export writer comes back through restoreRDNDatasFromFile asked
	 * by its base class (DCoreRoot, as the flow import asks), its multi-line start condition
	 * unchanged, and switches by its one-minute time rule.
	 */
	@Test
	public void scheduledFlowBackFromExportSwitchesByTimeRule() throws Exception {
		ScheduledFlow flow = dfc.newScheduledFlowMO("sched_exp");
		TimeCycleRule minute = new TimeCycleRule();
		minute.setStdTime(new OpTime(System.currentTimeMillis() - 3600000L).getOpTime());
		minute.setPeriodicMin(1);
		flow.setScheduleXML(TimeRuleUtil.saveXML(minute));
		flow.setOpTime(new OpTime(System.currentTimeMillis() - 600000L).getOpTime());
		flow.setFlowStatus(DCoreRoot.FLOW_STATUS_ACTIVE);
		assertTrue(flow.getStartScript(), flow.getStartScript().contains("\n"));
		File file = File.createTempFile("flows", ".xml");
		BackupUtil.dumpDatasToFile(null, file.getPath(), Collections.singletonList(flow), "UTF-8", true);

		List<String> rdns = dfc.restoreRDNDatasFromFile(MDUtil.getClassNameForMo(DCoreRoot.class), file.getPath(), false);
		assertEquals(1, rdns.size());
		DCoreRoot back = dfc.getScheduledFlow("sched_exp");
		assertEquals(flow.getStartScript(), back.getStartScript());
		long before = back.getOpTimeMill();
		FlowMgr.getInstance().trySwitchScheduledFlow(back.getRDN());
		assertTrue(dfc.getJobFlow(back.getRDN()).getOpTimeMill() > before);
	}

	/** A pool is moved into a queue of its flow; names are unique per flow; priority is kept. */
	@Test
	public void queuesAndPriority() throws Exception {
		DCoreRoot month = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_MONTH);
		String a = pool(month, "A");
		DCoreQueue q = dfc.createDQueue(month.getRDN(), "q1", 2, null);
		dfc.changeQueueOfNode(a, q.getRDN());
		assertEquals(q.getRDN(), dfc.getDCoreCacheNode(a).getQueueRDN());
		assertEquals(Collections.singletonMap(q.getRDN(), "q1"), dfc.getChildQueueNames(month.getRDN()));
		try {
			dfc.createDQueue(month.getRDN(), "q1", 3, null);
			fail("duplicated queue name");
		} catch (Exception exp) {
			assertTrue(exp.getMessage(), exp.getMessage().contains("duplicated name of queue"));
		}
		try {
			dfc.changeQueueOfNode(a, "DCoreQueue=999999");
			fail("unknown queue accepted");
		} catch (Exception exp) {
			// refused
		}
		assertTrue(dfc.setQueuePauseOrResume(q.getRDN(), true).isPauseExecute());

		dfc.changePoolPriority(a, 7);
		dfc.reloadDCoreCache(month);
		assertEquals(7, dfc.getDCoreCacheNode(a).getPriority());
		assertEquals(q.getRDN(), dfc.getDCoreCacheNode(a).getQueueRDN());
	}

	/** A pool is deleted while a relation is made from its neighbour: both finish. */
	@Test
	public void deletePoolWhileRelatingItsNeighbour() throws Exception {
		DCoreRoot quarter = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_QUARTER);
		String a = pool(quarter, "A"), b = pool(quarter, "B"), c = pool(quarter, "C");
		dfc.createDCoreRelation(quarter, a, b);
		DCoreCache cache = FlowMgr.getInstance().getJobCache(quarter.getRDN());
		Thread del = new Thread(() -> cache.OnDeleteCoreMos(a));
		FutureTask<ManagedData> rel = new FutureTask<>(() -> {
			// the relation's thread holds b's lock, as OnCreateCoreRelation takes it first
			StringLock.LockObject lock = cache._RDNLock.lockDN(b);
			try {
				del.start();
				while (del.getState() != Thread.State.TIMED_WAITING || !Arrays.toString(del.getStackTrace()).contains("lockDN"))
					Thread.sleep(10);
				return dfc.createDCoreRelation(quarter, b, c);
			} finally {
				StringLock.unlock(lock);
			}
		});
		del.setDaemon(true);
		Thread relThread = new Thread(rel);
		relThread.setDaemon(true);
		relThread.start();
		rel.get(20, TimeUnit.SECONDS);
		del.join(20000);
		assertNull(dfc.getDCoreCacheNode(a));
		assertEquals(Collections.singleton(c), cache.getTarget(b));
	}

	/**
	 * A pool whose PSM is deleted (the PSM table's Delete), then saved (its dependency relation to
	 * the PSM made again), is deleted, and the deletion of that relation keeps its version record.
	 */
	@Test
	public void poolOfDeletedPsmIsDeleted() throws Exception {
		DFP dfp = new DFP();
		dfp.setGUID("gone_psm");
		ManagedData psm = dfc.createPSM(dfp);
		DCorePool p = new DCorePool();
		p.setPDN(dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_HOUR).getDN());
		p.setDependPSM(psm, DFP.JOB_ENTRY);
		String pool = dfc.createDCoreMO(p).getRDN();
		dfc.deleteMo(psm.getRDN());
		DCorePool saved = (DCorePool) dfc.getMo(pool);
		saved.setPriority(60);
		dfc.updateDCoreMo(saved);
		String rel = dfc.getMOList(MDUtil.getClassNameForSysteMO(MDRelationShip.class),
				new NameValuePair<String>(MDRelationShip.s_Source, pool), null, 0, 1).get(0).getRDN();

		dfc.deleteDCoreMo(pool);
		assertFalse(dfc.isMoExist(pool));
		assertEquals(1, dfc.queryChangeList(null, null, new NameValuePair<String>(VersionDataMO.s_RelateRDN, rel), null, 0, 10).getTotalCount());
	}
}
