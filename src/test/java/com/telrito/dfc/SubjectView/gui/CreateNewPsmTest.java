package com.telrito.dfc.SubjectView.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

import com.project.gui.common.GuiUtil;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.ImportedPim;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * Create New PSM on the subject of a backlog item of the logged-on user in the developer client's
 * subject tree (develop mode), for an imported PIM checked out in the subject, against the server's
 * sides in this process: the new PSM's editor opens editable, Save adds the PSM to the subject, and
 * the subject's check-in adds it to the PIM.
 */
public class CreateNewPsmTest {

	@Test(timeout = 120000)
	public void newPsmSavedInSubjectAndCheckedIn() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty(dfcutil.PROP_SYSTEM_MODE, "develop");
		DevMainFrame frm = LogonDriver.startDevMainFrame("newpsm", Files.createTempDirectory("newpsm").toString());
		dfcIntf dfc = dfcutil.getDfcIntf();
		Model pim = LogonDriver.importedPim(frm, () -> ImportedPim.importPim("R21Invoice",
				MDUtil.createAttribute("total", "String", null, "100", true)));
		SVSubject subj = SvPsmCheckinTest.newSubject(dfc);
		dfc.checkOutSvModel_Exclusive(subj, pim, "root"); // Check Out PIM

		LogonDriver user = new LogonDriver(0, "", ""); // closes and records error messages
		try {
			SvSubjectTreeView tree = (SvSubjectTreeView) frm.openView(DevMainFrame.ACT_CMD_VIEW_SUBJECT_TREE);
			String devRoot = dfc.getDevRoot().getRDN();
			GuiUtil.invokeAndWait(tree, "OnRefreshAll", (Object[]) null);
			SwingUtilities.invokeAndWait(() -> { // the subject shows under DevRoot and the requirement
				MoNode node = tree.findNodeByMoId(tree.getRootNode(), devRoot);
				tree.loadChildNode(node);
				tree.loadChildNode(node = (MoNode) node.getChildAt(0));
				tree.getTree().setSelectionPath(new TreePath(((MoNode) node.getChildAt(0)).getPath()));
				SwingUtilities.invokeLater(tree.jMItem_CreatePSM::doClick); // the PIM dialog is modal
			});
			SVModelSelectView pick = null;
			for (int i = 0; i < 100 && pick == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					pick = pick == null && w.isShowing() ? LogonDriver.find(w, SVModelSelectView.class) : pick;
			}
			SVModelSelectView models = pick;
			SwingUtilities.invokeAndWait(() -> {
				models.getTree().setSelectionPath(new TreePath(models.findNodeFromServer(null, pim.getRDN()).getPath()));
				((GuiUtil.JSimpleDialog) SwingUtilities.getWindowAncestor(models)).OnBtnOK();
			});
			SvPsmEditView view = SvPsmCheckinTest.psmEditor(frm);
			assertNotNull(user.errors.toString(), view);
			SvPsmEditView psmView = view;
			assertTrue(psmView.jBtn_Save.isVisible());
			SwingUtilities.invokeAndWait(() -> {
				MoAttributePanel page = psmView.jEditorPanel._showNormalFactor();
				page.getControlByName(PIMBase.s_GUID, false).m_Editor.showValue("inv_new");
				page.getControlByName("total", false).m_Editor.showValue("12");
				psmView.OnBtnSave();
			});
			user.errors.removeIf(e -> e.contains("Failed to check license")); // the client's licence-time check
			assertEquals("[]", user.errors.toString());
		} finally {
			user.interrupt();
			DevMainFrame._timerCheckLicense.cancel();
			SwingUtilities.invokeAndWait(frm::dispose);
		}
		int inSubject = 0;
		for (ManagedData mo : dfc.getChildMos(subj.getRDN()))
			inSubject += "inv_new".equals(PIMBase.getGUID(mo)) ? 1 : 0;
		assertEquals(1, inSubject);
		assertEquals(0, dfc.getMOList(pim.getFullName(), null, null, 0, 100).size());

		dfc.checkinSubject(subj.getRDN(), false, true);
		List<ManagedData> psms = dfc.getMOList(pim.getFullName(), null, null, 0, 100);
		assertEquals(1, psms.size());
		assertEquals("inv_new", PIMBase.getGUID(psms.get(0)));
		assertEquals("12", dfc.getMo(psms.get(0).getRDN()).getAttribute("total").getValue());
	}
}
