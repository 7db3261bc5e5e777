package com.telrito.dfc.mgr.EFlow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.lc.LicenseException;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.EFlow.EFlowFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowRoot;

/**
 * Event flows through dfcImpl on in-memory H2: folders are kept under the EFlow root, and
 * without a licence file no event flow is made.
 */
public class EFlowJobTest {

	static dfcImpl dfc;

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:eflow;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfc = dfcImpl.getInstance();
		dfcutil.initDfcIntf(dfc);
	}

	@Test
	public void folderUnderRootAndFlowStopsAtTheLicenceCheck() throws Exception {
		EFlowRoot root = dfc.getEFlowRoot();
		EFlowFolder folder = dfc.saveEFlowFolder("daily", root.getRDN(), false);
		List<?> children = dfc.getChildEFlowOrFolder(root);
		assertEquals(1, children.size());
		assertEquals(folder.getRDN(), ((EFlowFolder) children.get(0)).getRDN());

		try {
			dfc.createEFlow(dfc.newEFlowMO("e1"));
			fail("event flow created without a licence");
		} catch (LicenseException expected) {
			// refused
		}
		assertNull(dfc.getEFlowByName("e1"));
		assertEquals(0, EFlowMgr.getInstance().getAllEflowCount());
	}
}
