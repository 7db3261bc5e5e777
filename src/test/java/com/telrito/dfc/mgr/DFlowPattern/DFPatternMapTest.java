/*
 * Builds a pattern with two linked PSMs of an imported PIM, maps it twice onto the system daily
 * flow, and then inspects the flow's cached nodes and pipes. openDB must run before anything else.
 * It points the pool at H2, builds the schema and hands dfcImpl to dfcutil, and it sets the static
 * dfc that psm, map and the test all go through. The PSM and pattern RDNs are the thread that ties
 * pools and pipes back to what the test created.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.ImportedPim;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.model.inf.MDRelationShipIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * A data-flow pattern mapped onto a flow through dfcImpl.mapDFPattern2Flow, on in-memory H2: two
 * PSMs of an imported PIM, linked in the pattern, become pools of the built-in daily flow with a
 * link between them; mapping again finds the pools it made.
 */
public class DFPatternMapTest {

	/**
	 * Set once in openDB and shared by every helper; it is null until then.
	 */
	static dfcImpl dfc;

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		// DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after connections close,
		// so data persists between calls.
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:dfp_map;DB_CLOSE_DELAY=-1");
		// Runs after the dbName override so the schema is built on the H2 URL just set.
		DBInitializer.initDB(false);
		dfc = dfcImpl.getInstance();
		dfcutil.initDfcIntf(dfc);
	}

	static ManagedData psm(Model pim, String guid, DFP dfp) throws Exception {
		ManagedData mo = dfc.newMoByModel(pim);
		PIMBase.setGUID(mo, guid);
		// Records the pattern's RDN on the PSM, which is what ties the PSM to the pattern.
		PIMBase.setParentDFP(mo, dfp.getRDN());
		// the main job of the PSM, as its job editor adds it
		PIMBase.addFlow(mo, PIMBase.MainJob,
				ToolUtilities.xmlElement2String(TJob_Flow.createEmpty_JobFlow(PIMBase.MainJob).saveXML()));
		// The stored PSM's RDN is later matched against each pool's dependence RDN.
		return dfc.createPSM(mo);
	}

	static void map(DFP dfp, DCoreRoot flow) throws Exception {
		// Mapping runs in the background; the returned progress object is polled until it
		// finishes.
		SrvProgressIntf<?> prog = dfc.mapDFPattern2Flow(dfp.getRDN(), flow.getRDN());
		// Waits at most 15 seconds, checking every 100 ms; if the task is still alive then, the
		// assertion below only sees the exceptions recorded so far.
		long end = System.currentTimeMillis() + 15000;
		while (((SrvProgressImpl) prog).isAlive() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// The exception text becomes the failure message; String.valueOf turns a null into "null"
		// instead of throwing.
		assertNull(String.valueOf(prog.getException()), prog.getException());
	}

	@Test
	public void linkedJobsMapOntoTheDailyFlow() throws Exception {
		Model pim = ImportedPim.importPim("Orders", MDUtil.createAttribute("city", "String", null, "100", true));
		DFP dfp = new DFP();
		dfp.setGUID("orders_dfp");
		dfp = dfc.createDFPattern(dfp);
		ManagedData in = psm(pim, "order_in", dfp);
		ManagedData out = psm(pim, "order_out", dfp);
		// The link runs from in to out, the direction the pipe count below looks for.
		DFPatternMgr.getInstance().createLink(dfp.getRDN(), in.getRDN(), out.getRDN(), false);

		DCoreRoot day = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		map(dfp, day);
		map(dfp, day); // the pools of the first mapping are found again, none made twice

		Set<String> psms = new HashSet<String>();
		// Gathers which PSM each pool of the daily flow depends on.
		for (DCoreCacheNode node : dfc.getAllCachedNodes(day).values()) {
			psms.add(node.getDependenceRDN());
		}
		assertTrue(psms.toString(), psms.contains(in.getRDN()) && psms.contains(out.getRDN()));
		int links = 0;
		for (MDRelationShipIntf pipe : dfc.getAllDCorePipes(day)) {
			DCoreCacheNode src = dfc.getAllCachedNodes(day).get(pipe.getSourceMO());
			DCoreCacheNode dst = dfc.getAllCachedNodes(day).get(pipe.getTargetMO());
			if (in.getRDN().equals(src.getDependenceRDN()) && out.getRDN().equals(dst.getDependenceRDN())) {
				links++;
			}
		}
		// Exactly one in-to-out pipe; if the second mapping had made a second pair of pools, the
		// count would be higher.
		assertEquals(1, links);
	}
}
