package com.telrito.dfc.SubjectView.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.DNParser;
import com.telrito.dfc.SubjectView.gui.SvBacklogGui.SvPsmChangelistPanel;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.mgr.ImportedPim;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRequirement;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * A PSM of an imported PIM checked out into the subject of a backlog item of the logged-on user
 * (develop mode), in the developer client against the server's sides in this process: the copy
 * holds the PSM's values, opens editable in the PSM editor, Save keeps a change, and the check-in
 * writes it to the PSM with a version record that Upload Production's PSM list shows.
 */
public class SvPsmCheckinTest {
	static DevMainFrame frm;

	@BeforeClass
	public static void logOnAndStart() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty(dfcutil.PROP_SYSTEM_MODE, "develop");
		frm = LogonDriver.startDevMainFrame("svpsmcheckin", Files.createTempDirectory("svpsmcheckin").toString());
	}

	@AfterClass
	public static void close() throws Exception {
		DevMainFrame._timerCheckLicense.cancel();
		if (frm != null)
			SwingUtilities.invokeAndWait(frm::dispose);
	}

	/** A subject of the logged-on user, of a new backlog item of a new requirement. */
	static SVSubject newSubject(dfcIntf dfc) throws Exception {
		return newSubject(dfc, "1");
	}

	static SVSubject newSubject(dfcIntf dfc, String no) throws Exception {
		DevRequirement req = new DevRequirement();
		req.setTitle("req-" + no);
		req.setPDN(dfc.getDevRoot().getDN());
		req = (DevRequirement) dfc.createMo(req);
		DevBacklog backlog = new DevBacklog();
		backlog.setTitle("item-" + no);
		backlog.setPDN(req.getDN());
		SVSubject subject = new SVSubject();
		subject.setName("task-" + no);
		subject.setPDN(dfc.createBacklog(backlog).getDN());
		return (SVSubject) dfc.createSVMO(subject, "root");
	}

	/** The PSM editor the client opened, once it shows (or null). */
	static SvPsmEditView psmEditor(DevMainFrame frm) throws InterruptedException {
		SvPsmEditView view = null;
		for (int i = 0; i < 100 && view == null; i++) {
			Thread.sleep(100);
			view = LogonDriver.find(frm, SvPsmEditView.class);
		}
		return view;
	}

	@Test(timeout = 120000)
	public void checkedOutPsmChangedAndCheckedIn() throws Exception {
		dfcIntf dfc = dfcutil.getDfcIntf();
		ManagedData mo = dfc.newMoByModel(LogonDriver.importedPim(frm,
				() -> ImportedPim.importPim("R21Invoice", MDUtil.createAttribute("total", "String", null, "100", true))));
		PIMBase.setGUID(mo, "inv_1");
		mo.setAttribute("total", "10");
		ManagedData psm = dfc.createPSM(mo);

		SVSubject subject = newSubject(dfc);
		DevBacklog item = (DevBacklog) dfc.getMo(DNParser.getRDN(subject.getPDN()));
		ManagedData copy = dfc.checkoutOnePSM(psm.getRDN(), subject.getRDN(), false, "root");
		assertEquals("10", copy.getAttribute("total").getValue());
		assertEquals(3, SvGuiUtil.getSvMoType(copy)); // the subject's own copy

		LogonDriver errors = new LogonDriver(0, "", ""); // closes and records error messages
		try {
			frm.openView(DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW);
			SvGuiUtil._doOpenPSM(copy, null);
			SvPsmEditView view = psmEditor(frm);
			assertNotNull(errors.errors.toString(), view);
			SvPsmEditView psmView = view;
			assertTrue(view.jBtn_Save.isVisible());
			MoAttributePanel[] page = new MoAttributePanel[1];
			SwingUtilities.invokeAndWait(() -> page[0] = psmView.jEditorPanel._showNormalFactor());
			SwingUtilities.invokeAndWait(() -> {
				page[0].getControlByName("total", false).m_Editor.showValue("12");
				psmView.OnBtnSave();
			});
			errors.errors.removeIf(e -> e.contains("Failed to check license")); // the client's licence-time check
			assertEquals("[]", errors.errors.toString());
		} finally {
			errors.interrupt();
		}
		assertEquals("12", dfc.getMo(copy.getRDN()).getAttribute("total").getValue());
		assertEquals("10", dfc.getMo(psm.getRDN()).getAttribute("total").getValue());

		dfc.checkinSubject(subject.getRDN(), false, true);
		assertEquals("12", dfc.getMo(psm.getRDN()).getAttribute("total").getValue());
		SvPsmChangelistPanel list = new SvPsmChangelistPanel(); // Upload Production's PSM list
		SwingUtilities.invokeAndWait(() -> list.showChangelistOfItems(Collections.singletonList(item.getUUID())));
		assertTrue(list.hasData());
		List<?> rows = list.OnCallback_LoadPage(0, 20).getListData();
		assertEquals(1, rows.size());
		VersionDataMO ver = (VersionDataMO) rows.get(0);
		assertEquals(2, ver.getModifyType()); // an update of the PSM
		assertEquals(psm.getRDN(), ver.getRelateRDN());
	}

	/**
	 * The PSM table of a PIM in a subject, rebuilt on the PIM's modify notice, still shows a PSM
	 * that then joins the subject.
	 */
	@Test(timeout = 120000)
	public void psmTableRebuiltOnPimChangeFollowsNewPsms() throws Exception {
		dfcIntf dfc = dfcutil.getDfcIntf();
		Model pim = LogonDriver.importedPim(frm,
				() -> ImportedPim.importPim("R21Order", MDUtil.createAttribute("total", "String", null, "100", true)));
		ManagedData mo = dfc.newMoByModel(pim);
		PIMBase.setGUID(mo, "ord_1");
		ManagedData psm = dfc.createPSM(mo);
		SVSubject subject = newSubject(dfc, "2");
		Model svPim = dfc.checkOutSvModel_Exclusive(subject, pim, "root").getValue(); // Check Out PIM

		frm.openView(DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW);
		SvGuiUtil.openPsmList(subject, svPim);
		SvPsmTableView view = null;
		for (int i = 0; i < 100 && view == null; i++) {
			Thread.sleep(100);
			view = LogonDriver.find(frm, SvPsmTableView.class);
		}
		assertNotNull(view);
		SvPsmTableView tableView = view;
		SwingUtilities.invokeAndWait(() -> tableView.OnNotifyPimModified(svPim));
		SwingUtilities.invokeAndWait(() -> { }); // the rebuild it queued
		JRadioButton stastic = LogonDriver.find(tableView, JRadioButton.class);
		for (int i = 0; i < 100 && !stastic.getText().contains(":"); i++)
			Thread.sleep(100); // the rebuilt table's first load is done

		dfc.checkoutOnePSM(psm.getRDN(), subject.getRDN(), false, "root");
		JTable table = LogonDriver.find(tableView, JTable.class);
		for (int i = 0; i < 100 && table.getRowCount() == 0; i++)
			Thread.sleep(100);
		assertEquals(1, table.getRowCount());
	}
}
