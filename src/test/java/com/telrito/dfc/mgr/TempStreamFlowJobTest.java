/*
 * Exercises temp and stream flows through dfcImpl on an in-memory H2 database. A temp flow is
 * created, then saved with two nodes and one pipe. The test reads the flow back by name and checks
 * the pipe in the server's job cache. Saving a duplicate node name and creating a duplicate flow
 * name must both fail with their messages. A second saved flow is set running with empty simulated
 * runs, to see its first node leave the waiting status. Stream flows must also have unique names.
 */
package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * Temporary and stream flows through dfcImpl on in-memory H2: a temp flow saved with its nodes
 * and pipes as the temp flow panel sends them; names are unique; a stream flow is created.
 */
public class TempStreamFlowJobTest {

	/**
	 * Shared by all tests and set up once in openDB, so every test uses one dfcImpl instance and
	 * one database.
	 */
	static dfcImpl dfc;

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:temp_flow;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfc = dfcImpl.getInstance();
		dfcutil.initDfcIntf(dfc);
	}

	/**
	 * Builds a client-side node as the temp flow panel would: a pool with the given id, name and
	 * dependent job, wrapped in a cache node; each test call passes its own id.
	 */
	static DCoreCacheNode node(long guiId, String name) throws Exception {
		DCorePool p = new DCorePool();
		p.setID(guiId);
		p.setName(name);
		p.setDependJob("job");
		return new DCoreCacheNode(p);
	}

	@Test
	public void tempFlowSavedWithNodesAndPipes() throws Exception {
		DCoreRoot flow = new DCoreRoot();
		flow.setName("tmp1");
		// The stored flow that comes back is the one used afterwards; it is marked as a temp flow
		// and has no periodic setting.
		flow = dfc.createTmpFlow(flow);
		assertTrue(flow.isTempFlow());
		assertEquals(DCorePeriodic.PERIODIC_NONE, flow.getPeriodic());

		DCoreCacheNode a = node(1001, "A"), b = node(1002, "B");
		// A LinkedHashMap keeps the nodes in insertion order, A before B.
		Map<String, DCoreCacheNode> nodes = new LinkedHashMap<String, DCoreCacheNode>();
		nodes.put(a.getRDN(), a);
		nodes.put(b.getRDN(), b);
		// The single pipe runs from A to B, given as a KeyValuePair of their RDNs.
		DCoreRoot saved = dfc.saveTmpFlow(flow, nodes,
				Arrays.asList(new KeyValuePair(a.getRDN(), b.getRDN())));
		assertEquals(flow.getRDN(), saved.getRDN());

		DCoreRoot stored = dfc.getTmpFlowByName("tmp1");
		assertEquals(flow.getRDN(), stored.getRDN());
		assertEquals(1, dfc.getAllDCorePipes(stored).size());
		DCoreCache cache = FlowMgr.getInstance().getJobCache(stored.getRDN());
		// Nodes are looked up again by name in the server's job cache; A's targets must be exactly
		// B.
		DCoreCacheNode srvA = cache.findNodeByName("A");
		DCoreCacheNode srvB = cache.findNodeByName("B");
		assertEquals(Collections.singleton(srvB.getRDN()), cache.getTarget(srvA.getRDN()));

		// a duplicated node name is refused before anything changes
		DCoreCacheNode a2 = node(1003, "A");
		nodes.put(a2.getRDN(), a2);
		try {
			dfc.saveTmpFlow(stored, nodes, null);
			fail("duplicated node name saved");
		} catch (Exception exp) {
			assertTrue(exp.getMessage(), exp.getMessage().contains("duplicated core node"));
		}

		// A second, unsaved flow reusing the name tmp1.
		DCoreRoot again = new DCoreRoot();
		again.setName("tmp1");
		try {
			dfc.createTmpFlow(again);
			fail("duplicated temp flow name");
		} catch (Exception exp) {
			assertTrue(exp.getMessage(), exp.getMessage().contains("Temp flow name is duplicated"));
		}

		// After the delete, a lookup by name returns null.
		dfc.deleteTmpFlow(stored.getRDN());
		assertNull(dfc.getTmpFlowByName("tmp1"));
	}

	/**
	 * A saved temp flow (its cache stopped and kept by the save) runs: its first node is
	 * dispatched to the run queue while the node after it waits for its source.
	 */
	@Test
	public void savedTempFlowDispatchesItsFirstNode() throws Exception {
		DCoreRoot flow = new DCoreRoot();
		flow.setName("tmpRun");
		flow = dfc.createTmpFlow(flow);
		DCoreCacheNode a = node(2001, "A"), b = node(2002, "B");
		Map<String, DCoreCacheNode> nodes = new LinkedHashMap<String, DCoreCacheNode>();
		nodes.put(a.getRDN(), a);
		nodes.put(b.getRDN(), b);
		flow = dfc.saveTmpFlow(flow, nodes, Arrays.asList(new KeyValuePair(a.getRDN(), b.getRDN())));
		DCoreCache cache = FlowMgr.getInstance().getJobCache(flow.getRDN());
		// Nodes are run as empty simulated runs, so that dispatching can be observed without real
		// work.
		cache.setDebug_SimulateRunEmpty(true);
		dfc.setDCoreFlowActive(flow, true);
		dfc.executeTmpFlow(flow);
		try {
			DCoreCacheNode srvA = cache.findNodeByName("A");
			long end = System.currentTimeMillis() + 10000;
			// Polls every 50 ms until A leaves status 9 or 10 seconds pass; B, which waits for A
			// as its source, must still be in status 9 afterwards.
			while (cache.getNodeCmbStatus(srvA.getRDN()) == 9 && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertTrue("first node not dispatched", cache.getNodeCmbStatus(srvA.getRDN()) != 9);
			assertEquals(9, cache.getNodeCmbStatus(cache.findNodeByName("B").getRDN()));
		} finally {
			// Stops the run even when an assertion fails, so the flow is not left running into
			// later tests.
			dfc.stopRunOneFlow(flow.getRDN(), true);
		}
	}

	@Test
	public void streamFlowCreatedOnce() throws Exception {
		// newStreamFlow builds the flow by name, and createStreamFlow stores it and returns the
		// stored flow.
		DCoreRoot flow = dfc.createStreamFlow(dfc.newStreamFlow("stream1"));
		assertTrue(flow.isStreamFlow());
		assertEquals(flow.getRDN(), dfc.getStreamFlowByName("stream1").getRDN());
		try {
			// A second flow with the same name must fail with the duplicate-name message.
			dfc.createStreamFlow(dfc.newStreamFlow("stream1"));
			fail("duplicated stream flow name");
		} catch (Exception exp) {
			assertTrue(exp.getMessage(), exp.getMessage().contains("Stream flow name is duplicated"));
		}
	}
}
