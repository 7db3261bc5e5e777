/*
 * Checks that PSM look-ups by GUID track a PSM through create, GUID change and delete, against an
 * in-memory H2 database opened once for the class. Exact look-ups go through mdaMgr; the wildcard
 * search goes through GuidMgr.
 */
package com.telrito.dfc.SubjectView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * GUID look-ups as dfcImpl.getPSMByGUID/isExistGUID/searchMoByGuid make them (mdaMgr, GuidMgr),
 * on in-memory H2: a PSM is found by its GUID after create, under its new GUID after an update,
 * and no more after delete.
 */
public class GuidMgrTest {

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:guid_mgr;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
	}

	@Test
	public void findPsmByGuid() throws Exception {
		mdaMgr mgr = mdaMgr.getInstance();
		DFP dfp = new DFP();
		dfp.setGUID("billing_flow");
		ManagedData psm = mgr.createPSM(dfp, true, false);

		assertEquals(psm.getRDN(), mgr.getPSMByGUID("billing_flow").getRDN());
		assertEquals(psm.getRDN(), mgr.getPSMRdnByGUID("billing_flow"));
		// A prefix of the GUID is no exact match.
		assertNull(mgr.getPSMRdnByGUID("billing"));

		// With the trailing wildcard, the prefix matches the one PSM.
		List<GuidSearchResult> found = GuidMgr.getInstance().searchMoByGuid("bill*", "admin", true, false);
		assertEquals(1, found.size());

		// The GUID change is made on a clone of the stored PSM and saved with updatePSM.
		ManagedData upd = (ManagedData) mgr.getMo(psm.getRDN()).clone();
		PIMBase.setGUID(upd, "billing_flow2");
		mgr.updatePSM(upd, true);
		// The old GUID stops resolving, and the new one resolves to the same RDN.
		assertNull(mgr.getPSMByGUID("billing_flow"));
		assertEquals(psm.getRDN(), mgr.getPSMRdnByGUID("billing_flow2"));

		mgr.deleteMo(psm.getRDN());
		assertNull(mgr.getPSMRdnByGUID("billing_flow2"));
		// After the delete, the search finds nothing.
		assertTrue(GuidMgr.getInstance().searchMoByGuid("bill", "admin", true, false).isEmpty());
	}
}
