package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.sqlComponent.SCmpUtil;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.SCmpBase;

/**
 * Jobs on a PIM brought in by import (no PIM is created: the licence check stays in force), on
 * in-memory H2 through the server calls the clients make: the model editor's save, a PSM read as
 * the PSM editor reads it, and the SQL component map's tool of a PSM with an unset Java code.
 */
public class ImportedPimJobTest {

	static dfcImpl dfc;

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:imported_pim;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfc = dfcImpl.getInstance();
		dfcutil.initDfcIntf(dfc);
	}

	/** ModelEditorView's save (dfcImpl.savePIMModel) keeps the model's own fields. */
	@Test
	public void modelEditorSaveKeepsNameLabelAndDescription() throws Exception {
		Model pim = ImportedPim.importPim("Customer", MDUtil.createAttribute("city", "String", null, "100", true));
		Model edited = (Model) pim.clone();
		edited.setName("Client");
		edited.setLable("Clients");
		edited.setDescription("who buys");
		List<Attribute> attrs = new ArrayList<Attribute>();
		for (Attribute a : dfc.getModelAttrList(pim.getRDN())) {
			if (!a.isSystemCore() || "city".equals(a.getName())) {
				attrs.add(a);
			}
		}
		dfc.savePIMModel(edited, null, attrs);

		Model back = (Model) dfc.getMo(pim.getRDN());
		assertEquals("Client", back.getName());
		assertEquals("Clients", back.getLable());
		assertEquals("who buys", back.getDescription());
		boolean city = false;
		for (Attribute a : dfc.getModelAttrList(pim.getRDN())) {
			city |= "city".equals(a.getName());
		}
		assertTrue(city);
	}

	/**
	 * A PSM as its editors read it: not deleted (LockUtil.isDeleted on a PSM without a delete
	 * flag), its jobs; the SQL component map's tool (SqlCmpMapEditor's check and build) of a SQL
	 * component whose Java tools are not written yet.
	 */
	@Test
	public void psmOpensWithItsJobsAndTool() throws Exception {
		Model pim = ImportedPim.importPim("OrderView", SCmpBase.class);
		ManagedData mo = dfc.newMoByModel(pim);
		PIMBase.setGUID(mo, "order_view_1");
		ManagedData psm = dfc.getMo(dfc.createPSM(mo).getRDN());

		assertFalse(LockUtil.isDeleted(psm));
		assertNotNull(PIMBase.getAllJobFlows(psm));
		assertNotNull(SCmpUtil.getRcTool(psm));
	}
}
