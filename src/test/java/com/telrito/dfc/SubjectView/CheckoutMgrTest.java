/*
 * Exercises subject-view check-out and check-in through dfcImpl against one in-memory H2 database
 * that setUp opens once for the whole class. Each test builds its own requirement, backlog item,
 * subject and PSMs through the helpers and uses distinct names and GUIDs, because every test
 * shares the same database. The usual path is: create a PSM with mdaMgr, check it out into a
 * subject, build SV flows, pools and links on the checked-out copies, check the subject in, then
 * read the real objects back. Two tests override one step of a CheckoutMgr subclass to make
 * opCheckinSubject fail at a chosen point, and the lock test uses its own CheckoutMgr, apart from
 * the shared instance.
 */
package com.telrito.dfc.SubjectView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.FlowMgr;
import com.telrito.dfc.mgr.MoTransaction;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.dfcMgr;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.MDMgrConn;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRequirement;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCorePool;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.env.EnvMO;

/**
 * Subject-view work on an environment: checked out into a subject under a backlog item (and then
 * held against another subject), changed in the subject, checked in to the real environment.
 */
public class CheckoutMgrTest {

	/**
	 * The dfcImpl singleton, assigned once in setUp and used by every test and helper.
	 */
	static dfcImpl dfc;

	@BeforeClass
	public static void setUp() throws Exception {
		MppContext.init("conf/base.conf");
		// Overrides the configured database with a named in-memory H2 database before initDB opens
		// it; DB_CLOSE_DELAY=-1 keeps its contents for the life of the JVM even when no connection
		// is open.
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:checkout;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		// as dfcApp.initClientUtil on the server: the cache centre is here, dfcutil reaches dfcImpl directly
		DCacheUtil.setAsCenter();
		dfcutil.initDfcIntf(dfcImpl.getInstance());
		dfc = dfcImpl.getInstance();
	}

	/**
	 * Creates a subject as the given user under pdn; checkoutChangeCheckin passes a null pdn for a
	 * subject outside any backlog item.
	 */
	static SVSubject newSubject(String name, String pdn, String user) throws Exception {
		SVSubject subject = new SVSubject();
		subject.setName(name);
		subject.setPDN(pdn);
		return (SVSubject) dfc.createSVMO(subject, user);
	}

	/**
	 * Each call creates a fresh requirement under DevRoot and one backlog item under it, so every
	 * subject created from the result gets a backlog item of its own.
	 */
	static DevBacklog newBacklog(String title) throws Exception {
		DevRequirement req = new DevRequirement();
		req.setTitle("req-" + title);
		req.setPDN(DevMgr.getInstance().getDevRoot().getDN());
		req = (DevRequirement) dfc.createMo(req);
		DevBacklog backlog = new DevBacklog();
		backlog.setTitle(title);
		backlog.setPDN(req.getDN());
		return dfc.createBacklog(backlog);
	}

	/** A subject that adds a pool to a fixed flow: the upload to production names that flow for reloading. */
	@Test
	public void poolAddedToFixedFlowNamesTheFlow() throws Exception {
		DCoreRoot day = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		DFP dfp = new DFP();
		dfp.setGUID("orders");
		String psm = mdaMgr.getInstance().createPSM(dfp, true, false).getRDN();
		DevBacklog backlog = newBacklog("item-2");
		SVSubject subject = newSubject("task-3", backlog.getDN(), "dev1");
		// The subject's copy is what the SV pool is built on, so its RDN, not the real PSM's, goes
		// to createSvDCorePool.
		String svPsm = dfc.checkoutOnePSM(psm, subject.getRDN(), false, "dev1").getRDN();
		// Passing the real day flow ties the SV flow to it; that link is what lets the check-in
		// below be traced back to the day flow.
		SVDCoreRoot svFlow = dfc.createSvFlow(subject.getRDN(), day.getName(), day);
		dfc.createSvDCorePool(svFlow, svPsm, DFP.JOB_ENTRY);
		dfc.checkinSubject(subject.getRDN(), false, true);
		// Lookup by the backlog item's UUID, not the subject's: the subject's work is found
		// through the backlog item it was created under, and the only flow it touched is the day
		// flow.
		List<DCoreRoot> flows = dfcMgr.getInstance().analyseRelatedFlow(Collections.singletonList(backlog.getUUID()));
		assertEquals(1, flows.size());
		assertEquals(day.getRDN(), flows.get(0).getRDN());
	}

	/** A PSM one subject holds exclusively is refused to another, which gets no copy. */
	@Test
	public void psmHeldExclusivelyIsRefusedToAnotherSubject() throws Exception {
		DFP dfp = new DFP();
		dfp.setGUID("held");
		String psm = mdaMgr.getInstance().createPSM(dfp, true, false).getRDN();
		SVSubject owner = newSubject("task-4", newBacklog("item-3").getDN(), "dev1");
		dfc.checkoutOnePSM(psm, owner.getRDN(), false, "dev1");
		SVSubject other = newSubject("task-5", newBacklog("item-4").getDN(), "dev2");
		try {
			// A second subject asking for the same PSM must throw, and the message has to name the
			// holding subject, task-4.
			dfc.checkoutOnePSM(psm, other.getRDN(), false, "dev2");
			fail("checked out by two subjects");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("task-4"));
		}
		// The refused request must change no lock state: the owner still holds exactly the one
		// original PSM, and the other subject holds none.
		assertEquals(Collections.singleton(psm), dfc.getLockedOrgPSM(owner.getRDN()));
		assertTrue(dfc.getLockedOrgPSM(other.getRDN()).isEmpty());
	}

	/** A second user waits for the op lock; the holder's release goes through and the waiter gets it. */
	@Test
	public void waiterGetsOpLockWhenHolderReleases() throws Exception {
		// A new CheckoutMgr rather than getInstance(), so its op lock starts free and no other
		// test can hold it.
		CheckoutMgr mgr = new CheckoutMgr();
		mgr.setDefaultOpTimeout(5000);
		mgr.lockOp("dev1");
		// A one-element array, because the lambda can only capture effectively final locals; any
		// exception in the waiter leaves it null, and the assertion then fails on null.
		String[] got = new String[1];
		Thread waiter = new Thread(() -> {
			try {
				mgr.lockOp("dev2");
				got[0] = mgr.getLockedUser();
				mgr.unlockOp();
			} catch (Exception err) {
			}
		});
		waiter.start();
		// Polls until the waiter is actually blocked on the lock; releasing before that would let
		// dev2 take a free lock instead of testing the hand-over to a waiter.
		while (!mgr._lockSvOp.hasQueuedThreads()) {
			Thread.sleep(10);
		}
		mgr.unlockOp();
		// join also makes the waiter's write to got[0] visible to this thread before it is read.
		waiter.join();
		assertEquals("dev2", got[0]);
	}

	/** A failure after the check-in commit keeps the temp flow that the committed SV flow names. */
	@Test
	public void failureAfterCommitKeepsNewTempFlow() throws Exception {
		DFP dfp = new DFP();
		dfp.setGUID("scratch");
		String psm = mdaMgr.getInstance().createPSM(dfp, true, false).getRDN();
		SVSubject subject = newSubject("task-6", newBacklog("item-5").getDN(), "dev1");
		String svPsm = dfc.checkoutOnePSM(psm, subject.getRDN(), false, "dev1").getRDN();
		// A null dependency means the SV flow is not tied to an existing flow, so the check-in has
		// to create a temp flow for it.
		SVDCoreRoot svFlow = dfc.createSvFlow(subject.getRDN(), "scratch", null);
		dfc.createSvDCorePool(svFlow, svPsm, DFP.JOB_ENTRY);
		// Only processActionRecord fails here, so the check-in gets past its commit before the
		// exception.
		CheckoutMgr failingNotify = new CheckoutMgr() {
			@Override
			protected void processActionRecord(List<MDMgrConn.ActionRecord> lstActs) throws Exception {
				throw new Exception("notify failed");
			}
		};
		try {
			// Called directly, not through dfcImpl, so that the overridden subclass is the one
			// that runs; the thrown exception is all that is expected.
			failingNotify.opCheckinSubject(new SrvProgressImpl(), subject, true, false);
			fail("notification failure not reported");
		} catch (Exception expected) {
		}
		// Read back from the store, because the local svFlow predates the check-in: the SV flow
		// must still exist, and the flow its dependFlow names must still resolve.
		svFlow = (SVDCoreRoot) dfc.getMo(svFlow.getRDN());
		assertTrue(svFlow != null && FlowMgr.getInstance().getJobFlow(svFlow.getDependFlow()) != null);
	}

	/** A check-in whose clean-up fails before the commit leaves the flow's cache without its pool. */
	@Test
	public void failureBeforeCommitUndoesCacheUpdate() throws Exception {
		DCoreRoot day = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		DFP dfp = new DFP();
		dfp.setGUID("uncommitted");
		String psm = mdaMgr.getInstance().createPSM(dfp, true, false).getRDN();
		SVSubject subject = newSubject("task-9", newBacklog("item-8").getDN(), "dev1");
		String svPsm = dfc.checkoutOnePSM(psm, subject.getRDN(), false, "dev1").getRDN();
		SVDCoreRoot svFlow = dfc.createSvFlow(subject.getRDN(), day.getName(), day);
		dfc.createSvDCorePool(svFlow, svPsm, DFP.JOB_ENTRY);
		// Node count of the day flow's job cache before the check-in; the assertion after the
		// failure requires exactly this count again.
		int cached = FlowMgr.getInstance().getOrCreateJobCache(day.getRDN()).getAllCachedNodes().size();
		// clearAloneShareAndModelTag is made to fail, which stops the check-in before its commit.
		CheckoutMgr failingCleanup = new CheckoutMgr() {
			@Override
			public void clearAloneShareAndModelTag(MoTransaction trans, String subject) throws Exception {
				throw new Exception("clean-up failed");
			}
		};
		try {
			failingCleanup.opCheckinSubject(new SrvProgressImpl(), subject, false, false);
			fail("clean-up failure not reported");
		} catch (Exception expected) {
		}
		assertEquals(cached, FlowMgr.getInstance().getOrCreateJobCache(day.getRDN()).getAllCachedNodes().size());
	}

	/** A checked-out pool offlined with its link is checked in: the real pool and its relation go. */
	@Test
	public void offlinedLinkedPoolIsCheckedIn() throws Exception {
		DCoreRoot day = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		String[] psms = linkedPsms("linked", "task-7", "item-6");
		String srcPsm = psms[0], dstPsm = psms[1];
		// Precondition: the source PSM's pool has exactly one target in the day cache, the link
		// that linkedPsms checked in.
		assertEquals(1, FlowMgr.getInstance().getOrCreateJobCache(day.getRDN()).getTarget(
				mdaMgr.getInstance().getCoreOfPsm(srcPsm).get(0).getRDN()).size());

		SVSubject remover = newSubject("task-8", newBacklog("item-7").getDN(), "dev1");
		// Both ends of the link are checked out together, so the removal of the link stays inside
		// the one subject.
		dfc.checkoutPSM(new TreeSet<>(Arrays.asList(srcPsm, dstPsm)), remover.getRDN(), false, "dev1");
		CheckoutMgr mgr = CheckoutMgr.getInstance();
		// getLockedFlow is invoked by name inside a transaction; the first SV flow is used, since
		// this subject has only the day flow's copy.
		List<?> svFlows = (List<?>) mgr.invokeInTransaction("getLockedFlow", remover.getRDN());
		String svFlowAgain = ((SVDCoreRoot) svFlows.get(0)).getRDN();
		for (SVDCorePool pool : mgr.getDCoreMos(svFlowAgain)) {
			// Picks out the SV pool whose checked-out PSM stands for srcPsm; only that pool is
			// offlined, so dstPsm's pool stays.
			if (SVPSM.getDependPSM(dfc.getMo(pool.getDependPSM())).equals(srcPsm)) {
				dfc.offlineLockedMo(pool, "dev1");
			}
		}
		dfc.checkinSubject(remover.getRDN(), false, true);
		// After check-in the source PSM has no pool any more, and the target's pool has lost its
		// only source, the removed link.
		assertTrue(ToolUtilities.isObjectEmpty(mdaMgr.getInstance().getCoreOfPsm(srcPsm)));
		assertTrue(ToolUtilities.isObjectEmpty(FlowMgr.getInstance().getOrCreateJobCache(day.getRDN())
				.getSource(mdaMgr.getInstance().getCoreOfPsm(dstPsm).get(0).getRDN())));
	}

	/** A PSM whose pool is linked to another PSM's pool is checked out alone: the neighbour gets a shared copy. */
	@Test
	public void linkedNeighbourIsCheckedOutShared() throws Exception {
		String[] psms = linkedPsms("shared", "task-10", "item-9");
		String srcPsm = psms[0], dstPsm = psms[1];
		SVSubject user = newSubject("task-11", newBacklog("item-10").getDN(), "dev1");
		dfc.checkoutOnePSM(srcPsm, user.getRDN(), false, "dev1");
		// Checking out srcPsm alone is expected to lock two PSMs: srcPsm itself and dstPsm, whose
		// pool its link reaches.
		List<?> svPsms = (List<?>) CheckoutMgr.getInstance().invokeInTransaction("getAllLockedPsm", user.getRDN());
		assertEquals(2, svPsms.size());
		for (Object svPsm : svPsms) {
			String dependPsm = SVPSM.getDependPSM((ManagedData) svPsm);
			// Only the neighbour's copy is a join lock; the PSM asked for is not.
			assertEquals(dependPsm.equals(dstPsm), LockUtil.isLockJoin((ManagedData) svPsm));
		}
	}

	/** Two PSMs (source, target) whose pools a checked-in subject links in the day flow. */
	static String[] linkedPsms(String prefix, String task, String item) throws Exception {
		// Both pools go into the day flow and the link runs from src's JOB_ENTRY to dst's
		// JOB_ENTRY; the check-in at the end makes the pools and link real before the PSM RDNs are
		// returned.
		DCoreRoot day = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		DFP src = new DFP();
		src.setGUID(prefix + "-src");
		String srcPsm = mdaMgr.getInstance().createPSM(src, true, false).getRDN();
		DFP dst = new DFP();
		dst.setGUID(prefix + "-dst");
		String dstPsm = mdaMgr.getInstance().createPSM(dst, true, false).getRDN();
		SVSubject maker = newSubject(task, newBacklog(item).getDN(), "dev1");
		String svSrc = dfc.checkoutOnePSM(srcPsm, maker.getRDN(), false, "dev1").getRDN();
		String svDst = dfc.checkoutOnePSM(dstPsm, maker.getRDN(), false, "dev1").getRDN();
		SVDCoreRoot svFlow = dfc.createSvFlow(maker.getRDN(), day.getName(), day);
		dfc.createSvDCorePool(svFlow, svSrc, DFP.JOB_ENTRY);
		dfc.createSvDCorePool(svFlow, svDst, DFP.JOB_ENTRY);
		dfc.createSvLink(svSrc, DFP.JOB_ENTRY, svDst, DFP.JOB_ENTRY, svFlow.getRDN());
		dfc.checkinSubject(maker.getRDN(), false, true);
		return new String[] { srcPsm, dstPsm };
	}

	@Test
	public void checkoutChangeCheckin() throws Exception {
		EnvMO env = dfc.createEnv("dev", "v1", true);
		DevBacklog backlog = newBacklog("item-1");

		SVSubject subject = newSubject("task-1", backlog.getDN(), "dev1");
		SVEnvMo sv = dfc.checkoutEnvMo(env, subject, "dev1");
		assertEquals(env.getRDN(), sv.getDependEnvMo());
		// A check-out for one's own subject takes an exclusive lock on the environment.
		assertTrue(LockUtil.isLockExclusive(sv));
		assertEquals(sv.getRDN(), dfc.checkoutEnvMo(env, subject, "dev1").getRDN()); // the subject's own lock
		// The second subject is created with a null pdn, so it sits under no backlog item.
		SVSubject other = newSubject("task-2", null, "dev2");
		try {
			dfc.checkoutEnvMo(env, other, "dev2");
			fail("checked out by two subjects");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("task-1"));
		}

		sv.setDesc("v2");
		sv = dfc.updateSvEnvMo(sv, "dev1");
		assertTrue(LockUtil.isModified(sv));
		// The update changed only the subject's copy; the real environment keeps v1 until
		// check-in.
		assertEquals("v1", ((EnvMO) dfc.getMo(env.getRDN())).getDesc());
		// The backlog item's single child is task-1's subject.
		assertEquals(1, dfc.getChildCount(backlog.getDN()));
		dfc.checkinSubject(subject.getRDN(), false, true);
		assertEquals("v2", ((EnvMO) dfc.getMo(env.getRDN())).getDesc());
		assertEquals(0, dfc.getChildCount(backlog.getDN())); // the subject went with the check-in
		dfc.checkoutEnvMo(env, other, "dev2"); // free again
	}
}
