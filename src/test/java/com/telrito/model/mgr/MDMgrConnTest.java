/*
 * Follows one DCorePool through MDMgrConn on an in-memory H2 model database, with a listener set
 * that records each create, update and delete event of the class. The test uses three connections
 * in turn, each closed in a finally. The first creates a DCoreRoot flow and the pool under it; the
 * second reads the pool back, queries it by filters and by parent, and updates its priority with
 * versions on; the third checks the update and its version record, then deletes the flow. The
 * recorded events must then read create, update, delete in that order.
 */
package com.telrito.model.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.DNParser;
import com.telrito.model.exception.McNotFoundException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.GTNameValuePair;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;
import com.telrito.model.mgr.event.listener.DefaultMDListenerSet;
import com.telrito.model.mgr.event.listener.MDEventListenerMgr;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * A model object (a DCorePool under its DCoreRoot flow) through MDMgrConn on in-memory H2:
 * save, reload, find by filter and by parent, update, delete.
 */
public class MDMgrConnTest {

	/**
	 * Filled by the listener and read by the final assertion of the single test.
	 */
	static final List<String> heard = new ArrayList<String>();
	/**
	 * Held in a field so dropListeners removes the same set openDB added.
	 */
	static final DefaultMDListenerSet set = new DefaultMDListenerSet();

	@BeforeClass
	public static void openDB() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the test's connections.
		DBInitializer.initDB("org.h2.Driver", "jdbc:h2:mem:mdconn;DB_CLOSE_DELAY=-1", "sa", "", true);
		// The listener is bound to DCorePool, so the flow's own create and delete add no line, as
		// the final check requires; each notify records one line and returns true.
		set.add(DCorePool.class, new DefaultChangeListener() {
			@Override
			public boolean notifyCreate(MDDataEvent e) {
				heard.add("create " + e.getSourceMO().getName());
				return true;
			}

			@Override
			public boolean notifyUpdate(MDUpdateEvent e) {
				// Gives the priority before and after, taken from the original and the source
				// object of the event.
				heard.add("update " + ((DCorePool) e.getOriginalMO()).getPriority() + "->"
						+ ((DCorePool) e.getSourceMO()).getPriority());
				return true;
			}

			@Override
			public boolean notifyDelete(MDDataEvent e) {
				heard.add("delete " + e.getSourceMO().getName());
				return true;
			}
		});
		MDEventListenerMgr.addListenerSet(set);
	}

	@AfterClass
	public static void dropListeners() {
		MDEventListenerMgr.removeListenerSet(set);
	}

	@Test
	public void poolUnderFlowLifeCycle() throws Exception {
		String cls = MDUtil.getClassNameForMo(DCorePool.class);
		String flowDN;
		String poolRdn;
		MDMgrConn conn = new MDMgrConn(false);
		try {
			DCoreRoot flow = new DCoreRoot();
			flow.setName("flow1");
			flow = (DCoreRoot) conn.createMO(flow);
			// The pool's PDN is the flow's full DN, and the pool's own DN is later this DN and its
			// RDN joined by ';'.
			flowDN = conn.getDN(flow.getRDN());

			DCorePool pool = new DCorePool();
			pool.setPDN(flowDN);
			pool.setName("pool1");
			pool.setDependJob("job1");
			pool.setPriority(5);
			poolRdn = conn.createMO(pool).getRDN();
			// Committed before close, so the next connection reads both objects.
			conn.commit();
		} finally {
			conn.close();
		}
		// The RDN carries a numeric id, which must be a valid one.
		assertTrue(DNParser.isIDValid(DNParser.getID(poolRdn)));

		conn = new MDMgrConn();
		try {
			ManagedData mo = conn.getMO(poolRdn);
			assertTrue(mo instanceof DCorePool);
			assertEquals("pool1", mo.getName());
			assertEquals(5, ((DCorePool) mo).getPriority());
			assertEquals(flowDN, mo.getPDN());
			assertEquals(flowDN + ";" + poolRdn, conn.getDN(poolRdn));

			// Filters: exact name, LIKE 'pool%', priority greater than 4, which 5 passes, and a
			// name that matches nothing.
			List<ManagedData> byName = conn.getMOList(cls, new NameValuePair<String>("name", "pool1"));
			assertEquals(1, byName.size());
			assertEquals(1, conn.getMOList(cls, new LikeNameValuePair<String>("name", "pool%")).size());
			assertEquals(1, conn.getMOList(cls, new GTNameValuePair<Integer>(DCorePool.s_Priority, 4)).size());
			assertEquals(0, conn.getMOList(cls, new NameValuePair<String>("name", "other")).size());
			// getChildMOList takes the parent's RDN, cut here from the end of the flow's DN.
			List<ManagedData> children = conn.getChildMOList(DNParser.getRDN(flowDN), cls);
			assertEquals(1, children.size());
			assertEquals(poolRdn, children.get(0).getRDN());

			// With versions on, the update below leaves one version record, found later by its
			// RelateRDN.
			conn.setVersionEnable(true);
			DCorePool upd = (DCorePool) mo;
			upd.setPriority(8);
			// The object read above is updated from priority 5 to 8, and the listener sees both
			// values.
			conn.updateMO(upd);
			conn.commit();
		} finally {
			conn.close();
		}

		conn = new MDMgrConn();
		try {
			assertEquals(8, ((DCorePool) conn.getMO(poolRdn)).getPriority());
			List<ManagedData> versions = conn.getMOList(MDUtil.VERSION_CLASS_NAME,
					new NameValuePair<String>(VersionDataMO.s_RelateRDN, poolRdn));
			assertEquals(1, versions.size());
			// The record's modify type is ACT_UPDATE, from the one change made with versions on.
			assertEquals(MDMgrConn.ACT_UPDATE, ((VersionDataMO) versions.get(0)).getModifyType());

			// Deleting the flow by its RDN removes the pool under it as well, as the existence
			// check and the McNotFoundException show.
			conn.deleteMO(DNParser.getRDN(flowDN));
			conn.commit();
			assertFalse(conn.isExistsMO(poolRdn));
			try {
				conn.getMO(poolRdn);
				fail("deleted with its flow");
			} catch (McNotFoundException expected) {
				// the pool went with its flow
			}
		} finally {
			conn.close();
		}
		// The lines come in call order across all three connections.
		assertEquals("[create pool1, update 5->8, delete pool1]", heard.toString());
	}
}
