package com.telrito.dfc.mgr.DFlowPattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.DFlowPattern.DfpFolder;
import modeldef.com.telrito.dfc.mda.DFP;

/**
 * Data-flow patterns through dfcImpl on in-memory H2: a pattern in a folder under the pattern
 * root, a sub-pattern in it, lookup by name, and deletion with its children.
 */
public class DFPatternJobTest {

	static dfcImpl dfc;

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:dfp;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfc = dfcImpl.getInstance();
		dfcutil.initDfcIntf(dfc);
	}

	static DFP dfp(String name, String pdn) throws Exception {
		DFP d = new DFP();
		d.setGUID(name);
		d.setPDN(pdn);
		return dfc.createDFPattern(d);
	}

	@Test
	public void patternTreeCreatedFoundAndDeleted() throws Exception {
		DfpFolder folder = dfc.saveDfpFolder("sales", dfc.getDFPRoot().getRDN(), false);
		DFP main = dfp("orders", folder.getRDN());
		DFP sub = dfp("orderLines", main.getRDN());

		assertEquals(main.getRDN(), dfc.getDfpByName("orders").getRDN());
		assertEquals(1, dfc.getChildDFP(folder.getRDN(), false).size());
		assertEquals(sub.getRDN(), dfc.getChildDFP(main.getRDN(), false).get(0).getRDN());
		assertFalse(dfc.isDfpLeaf(main.getRDN()));
		assertTrue(dfc.isDfpLeaf(sub.getRDN()));
		// the sub-pattern is the one node of the pattern's run sequence
		assertEquals(Collections.singletonList(sub.getRDN()), dfc.getDfpCache(main.getRDN()).getSequenceList());

		dfc.deleteDFPattern(main.getRDN());
		assertNull(dfc.getDfpByName("orders"));
		assertNull(dfc.getDfpByName("orderLines"));
	}

	/** A deleted pattern leaves its folder: the folder lists only the patterns that exist. */
	@Test
	public void deletedPatternLeavesItsFolder() throws Exception {
		DfpFolder folder = dfc.saveDfpFolder("billing", dfc.getDFPRoot().getRDN(), false);
		DFP one = dfp("bill_one", dfc.getDFPRoot().getRDN());
		DFP two = dfp("bill_two", dfc.getDFPRoot().getRDN());
		dfc.moveMo2Folder(one.getRDN(), folder.getRDN(), true);
		dfc.moveMo2Folder(two.getRDN(), folder.getRDN(), true);
		assertEquals(2, dfc.getFolderChild(folder.getRDN()).size());

		dfc.deleteDFPattern(two.getRDN());
		List<ManagedData> left = dfc.getFolderChild(folder.getRDN());
		assertEquals(1, left.size());
		assertEquals(one.getRDN(), left.get(0).getRDN());
		assertNull(dfc.getFolderOfMo(two.getRDN()));
	}
}
