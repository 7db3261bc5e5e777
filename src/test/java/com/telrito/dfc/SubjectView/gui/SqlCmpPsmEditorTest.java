package com.telrito.dfc.SubjectView.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.PsmFlow.NewPsmEditorPanel;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.mgr.ImportedPim;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.SCmpBase;

/**
 * The Normal Factor page of a SQL component's PSM (a PIM on SCmpBase brought in by import) in the
 * developer client's PSM editor, after the log-on, against the server's sides in this process: it
 * shows the PSM's fields (the UDF library among them, unset), two of them are edited and saved,
 * and the server reads them back; the component's Java code, unset, still reads as empty text.
 */
public class SqlCmpPsmEditorTest {

	@Test(timeout = 120000)
	public void normalFactorPageEditedAndSaved() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DevMainFrame frm = LogonDriver.startDevMainFrame("sqlcmppsm", Files.createTempDirectory("sqlcmppsm").toString());
		dfcIntf dfc = dfcutil.getDfcIntf();
		ManagedData mo = dfc.newMoByModel(LogonDriver.importedPim(frm, () -> ImportedPim.importPim("OrderView",
				SCmpBase.class, MDUtil.createAttribute("city", "String", null, "100", true))));
		PIMBase.setGUID(mo, "order_view_1");
		ManagedData psm = dfc.createPSM(mo);
		assertTrue(PIMBase.getJavaUnits(psm).isEmpty()); // the Java tools, unset, read as empty text

		LogonDriver errors = new LogonDriver(0, "", ""); // closes and records error messages
		try {
			frm.openView(DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW);
			SvGuiUtil._doOpenPSM(psm, null);
			SvPsmEditView view = null;
			for (int i = 0; i < 100 && view == null; i++) {
				Thread.sleep(100);
				view = LogonDriver.find(frm, SvPsmEditView.class);
			}
			assertNotNull(errors.errors.toString(), view);
			SvPsmEditView psmView = view;
			NewPsmEditorPanel editor = view.jEditorPanel;
			MoAttributePanel[] page = new MoAttributePanel[1];
			SwingUtilities.invokeAndWait(() -> page[0] = editor._showNormalFactor());
			assertNotNull(page[0].getControlByName(SCmpBase.attr_UdfLib, false));
			SwingUtilities.invokeAndWait(() -> {
				page[0].getControlByName("city", false).m_Editor.showValue("Lyon");
				page[0].getControlByName(SCmpBase.attr_cmpDesc, false).m_Editor.showValue("orders by city");
				psmView.OnBtnSave();
			});
			errors.errors.removeIf(e -> e.contains("Failed to check license")); // the client's licence-time check
			assertEquals("[]", errors.errors.toString());
			ManagedData saved = dfc.getMo(psm.getRDN());
			assertEquals("Lyon", saved.getAttribute("city").getValue());
			assertEquals("orders by city", saved.getAttribute(SCmpBase.attr_cmpDesc).getValue());
		} finally {
			errors.interrupt();
			DevMainFrame._timerCheckLicense.cancel();
			SwingUtilities.invokeAndWait(frm::dispose);
		}
	}
}
