package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.lc.LicenseException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * PIM and PSM jobs through mdaMgr as dfcImpl.createModel/createPSM/deleteMo call it, on in-memory H2.
 * A new PIM meets the licence check (no licence file: refused); a PSM of a built-in PIM (DFP) is
 * created, listed, read, updated and deleted.
 */
public class PimPsmTest {

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:pim_psm;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
	}

	@Test
	public void newPimStopsAtTheLicenceCheck() throws Exception {
		mdaMgr mgr = mdaMgr.getInstance();
		// the built-in models of the PIM package (PIMBase, DFP, ...) are no PIMs of the user
		assertTrue(mgr.getAllPIMs().isEmpty());
		int before = mgr.getAllPIMs().size();
		Model model = new Model();
		model.setName("Customer");
		List<Attribute> attrs = new ArrayList<Attribute>();
		attrs.add(MDUtil.createAttribute("city", "String", null, "100", true));
		try {
			mgr.createModel(model, null, attrs);
			fail("a PIM was created without a licence");
		} catch (LicenseException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("license"));
		}
		assertEquals(before, mgr.getAllPIMs().size());
	}

	@Test
	public void psmLifeCycle() throws Exception {
		mdaMgr mgr = mdaMgr.getInstance();
		DFP dfp = new DFP();
		dfp.setGUID("orders_flow");
		ManagedData psm = mgr.createPSM(dfp, true, false);
		assertTrue(psm.getID() > 0);
		assertEquals("orders_flow", PIMBase.getGUID(psm));
		// a new DFP holds the empty entry and exit jobs
		assertTrue(PIMBase.getAllJobFlows(psm).containsKey(DFP.JOB_ENTRY));

		String cls = MDUtil.getClassNameForMo(DFP.class);
		assertEquals(1, mgr.getMoRDNsByClass(cls, new NameValuePair<String>(PIMBase.s_GUID, "orders_flow"), null, 0, 10).getTotalCount());
		assertEquals(mgr.getDfpatternModel().getRDN(), mgr.getModelRDNByMO(psm.getRDN()));

		ManagedData upd = (ManagedData) mgr.getMo(psm.getRDN()).clone();
		upd.setAttribute(DFP.attr_Copies, 3);
		mgr.updatePSM(upd, true);
		assertEquals("3", mgr.getMo(psm.getRDN()).getAttribute(DFP.attr_Copies).toString());

		mgr.deleteMo(psm.getRDN());
		assertNull(mgr.getMo(psm.getRDN()));
	}

	@Test
	public void psmGuidRules() throws Exception {
		mdaMgr mgr = mdaMgr.getInstance();
		for (String bad : new String[] { "", "a<b", "a>b", "a\nb", "1abc" }) {
			try {
				DFP dfp = new DFP();
				dfp.setAttribute(PIMBase.s_GUID, bad);
				mgr.createPSM(dfp, true, false);
				fail("PSM with GUID '" + bad + "' created");
			} catch (McValidationException expected) {
				// refused before anything is stored
			}
		}
		DFP first = new DFP();
		first.setGUID("dup_guid");
		mgr.createPSM(first, true, false);
		DFP second = new DFP();
		second.setGUID("dup_guid");
		try {
			mgr.createPSM(second, true, false);
			fail("second PSM with the same GUID");
		} catch (McValidationException expected) {
			// the GUID is the PIM's unique index
		}
		String cls = MDUtil.getClassNameForMo(DFP.class);
		assertEquals(1, mgr.getMoRDNsByClass(cls, new NameValuePair<String>(PIMBase.s_GUID, "dup_guid"), null, 0, 10).getTotalCount());
	}
}
