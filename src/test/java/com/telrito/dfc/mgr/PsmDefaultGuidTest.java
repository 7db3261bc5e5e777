package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * PSM Create in the PSM table: PSMTableMiniPanel.OnBtnAdd gives the new PSM the GUID "New Data"
 * (PIMBase.setGUID), which is then stored; a GUID the rule refuses stays refused.
 */
public class PsmDefaultGuidTest {

	@Test
	public void newDataGuidIsAccepted() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:psm_new_data;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		DFP dfp = new DFP();
		PIMBase.setGUID(dfp, "New Data");
		ManagedData psm = mdaMgr.getInstance().createPSM(dfp, true, false);
		assertTrue(psm.getID() > 0);
		assertEquals("New Data", PIMBase.getGUID(psm));
		for (String bad : new String[] { "", " ", "1 abc", "a\nb" }) {
			try {
				PIMBase.setGUID(new DFP(), bad);
				fail("GUID '" + bad + "' accepted");
			} catch (McValidationException expected) {
				// the GUID rule of PIMBase.verifyGUID
			}
		}
	}
}
