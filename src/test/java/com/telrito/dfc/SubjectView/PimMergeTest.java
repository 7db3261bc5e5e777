/*
 * Merges one imported PIM into another against an in-memory H2 database. Each PIM is first filled
 * with PSMs, then the merge preview is counted, then mergePIM runs in the background while the
 * test polls its progress object until it stops or 20 seconds pass.
 */
package com.telrito.dfc.SubjectView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.ImportedPim;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * PIMMergePanel's merge over dfcIntf, on in-memory H2, of two imported PIMs: the preview counts
 * the PSMs to create, delete and modify, and mergePIM (through the subject-view check-out of both
 * models) leaves the target with the source's PSMs under their GUIDs without the suffix.
 */
public class PimMergeTest {

	static dfcImpl dfc;

	@BeforeClass
	public static void setUp() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:pim_merge;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		DCacheUtil.setAsCenter();
		dfc = dfcImpl.getInstance();
		dfcutil.initDfcIntf(dfc);
	}

	/**
	 * Creates one PSM of the given PIM for each GUID.
	 */
	static void psms(Model pim, String... guids) throws Exception {
		for (String guid : guids) {
			ManagedData mo = dfc.newMoByModel(pim);
			PIMBase.setGUID(mo, guid);
			dfc.createPSM(mo);
		}
	}

	/**
	 * A TreeSet sorts and deduplicates the GUIDs, so the comparison below does not depend on the
	 * order getMOList returns; the connection is closed even when the read fails.
	 */
	static List<String> guids(Model pim) throws Exception {
		TreeSet<String> s = new TreeSet<String>();
		MDMgrConn conn = new MDMgrConn();
		try {
			for (ManagedData mo : conn.getMOList(pim.getFullName())) {
				s.add(PIMBase.getGUID(mo));
			}
		} finally {
			conn.close();
		}
		return new ArrayList<String>(s);
	}

	@Test
	public void mergeWithSuffixCompletesAsPreviewed() throws Exception {
		Model dst = ImportedPim.importPim("Product", MDUtil.createAttribute("color", "String", null, "40", true));
		Model src = ImportedPim.importPim("ProductNew", MDUtil.createAttribute("color", "String", null, "40", true),
				MDUtil.createAttribute("size", "String", null, "40", true));
		psms(dst, "p_a", "p_b", "p_c", "p_d");
		psms(src, "p_a_v2", "p_b_v2", "p_c_v2", "p_e_v2");

		dfc.checkPimSuffix(src, "_v2");
		// With the _v2 suffix stripped, the source holds p_a, p_b, p_c and p_e, and the target
		// holds p_a to p_d: p_e is created (1), p_d is deleted (1), and p_a, p_b and p_c are
		// modified (3).
		assertEquals(1, dfc.getMergeCreatedRows(src, dst, "_v2").size());
		assertEquals(1, dfc.getMergeDeletedRows(src, dst, "_v2").size());
		assertEquals(3, dfc.getMergeModifiedRows(src, dst, "_v2"));

		// The merge runs on after this call returns; the loop waits at most 20 seconds for it to
		// finish.
		SrvProgressIntf<?> prog = dfc.mergePIM("dev1", src, dst, "_v2");
		long end = System.currentTimeMillis() + 20000;
		while (((SrvProgressImpl) prog).isAlive() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// The exception text serves as the failure message, so a failed merge shows its cause.
		assertNull(String.valueOf(prog.getException()), prog.getException());
		assertEquals(Arrays.asList("p_a", "p_b", "p_c", "p_e"), guids(dst));
	}
}
