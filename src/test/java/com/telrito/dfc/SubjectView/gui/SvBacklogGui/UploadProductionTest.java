/*
 * Drives the developer client's Upload Production dialog end to end against the server running in
 * this process, with the production server's RMI address pointed back at that same process. start
 * logs on in develop mode once for the class, and close disposes the frame. Each test first builds
 * its backlog data through dfcImpl. openUploadProduction then opens the dialog from the home
 * tree's right-click menu and checks Select All, and upload picks the tag line, types the tag and
 * answers every option pane Yes. The dialog is modal, so the clicks that open it are queued with
 * invokeLater and the test thread polls for windows instead of blocking.
 */
package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.project.gui.common.GuiUtil;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.SubjectView.DevMgr;
import com.telrito.dfc.SubjectView.gui.DevMainFrame;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.SubjectView.gui.homeView.SvHomeNodeFactory;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.DCoreCache;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.FlowMgr;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.model.inf.ManagedData;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRequirement;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvVariable;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.revision.model.MDTag;
import modeldef.revision.model.MDTagLine;

/**
 * Upload Production (as Config Center > Development Requirement Mgr opens it in the developer
 * client), its production server being the server in this process: a backlog item whose only change
 * is an environment variable turns Upload on at Select All; the Upload with a tag line and a tag
 * empties the lists, turns Upload off, and the tag line lists the tag, set by the uploading user.
 */
public class UploadProductionTest {
	/**
	 * The frame shared by every test: set once in start and disposed in close, so all tests run
	 * against the same logged-on client and the same server data.
	 */
	static DevMainFrame frm;

	@AfterClass
	public static void close() throws Exception {
		// frm stays null when start stopped before the frame was built, for instance under the
		// headless assumption; then there is nothing to dispose.
		if (frm != null)
			SwingUtilities.invokeAndWait(frm::dispose);
	}

	/** Select All/Deselect All checked, and what that queued shown. */
	static void selectAll(SvUploadProductionPanel p) throws Exception {
		// Checks the tree root with setChecked(true, false) and calls OnTreeSelectChanged
		// directly, both on the event thread, as the Select All checkbox would.
		SwingUtilities.invokeAndWait(() -> {
			((SvBacklogTreeView.MoNode) p.jTree_Bcklg.jTree_Req.getModel().getRoot()).setChecked(true, false);
			p.OnTreeSelectChanged();
		});
		// An empty invokeAndWait returns only after the events already queued have run, so what
		// OnTreeSelectChanged queued has been handled before the lists are read.
		SwingUtilities.invokeAndWait(() -> {});
	}

	@BeforeClass
	public static void start() throws Exception {
		// The class builds real Swing windows, so it is skipped when there is no display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Set before startDevMainFrame, so the client is started with it.
		System.setProperty(dfcutil.PROP_SYSTEM_MODE, "develop");
		frm = LogonDriver.startDevMainFrame("uploadprod", Files.createTempDirectory("uploadprod").toString());
		// The manufacturing server's RMI address and port are set to this host and the base RMI
		// port, so the production server the upload talks to is the one already running here.
		MppContext.setString("manufServer.rmi.ipaddress", "127.0.0.1");
		MppContext.setString("manufServer.rmi.port", MppContext.getString("base.rmi.port"));
	}

	/** Config Center > Development Requirement Mgr > Upload Production opened, Select All checked. */
	static SvUploadProductionPanel openUploadProduction() throws Exception {
		// Opens the home view and finds its tree inside the frame's component.
		SvHomeTreeView home = LogonDriver.find(frm.openView(DevMainFrame.ACT_CMD_VIEW_HOME_BASE).getComponent(),
				SvHomeTreeView.class);
		String devRoot = dfcImpl.getInstance().getDevRoot().getRDN();
		MoNode center = home.findNodeByMoId(null, home._vmo_configCenter.getRDN());
		// Loads Config Center's children first, so the development root's node exists when it is
		// looked up on the event thread.
		home.reloadData(center, true); // Config Center opened
		SwingUtilities.invokeAndWait(() -> {
			MoNode dev = home.findNodeByMoId(center, devRoot);
			JPopupMenu pop = new JPopupMenu();
			// Builds the same right-click menu the tree shows for that node; the item at index 2
			// must be Upload Production, and the assertion fails if the menu order changes.
			SvHomeNodeFactory.getNodeProcess(home, dev).prepareRightMenu(pop, Collections.singletonList(dev));
			AbstractButton item = (AbstractButton) pop.getComponent(2);
			assertEquals("Upload Production", item.getText());
			// doClick would block inside the modal dialog's event loop until the dialog closed, so
			// it is queued to run after this runnable, which lets invokeAndWait return.
			SwingUtilities.invokeLater(item::doClick); // the dialog is modal
		});
		SvUploadProductionPanel panel = null;
		// Polls every 100 ms, up to 300 times (about 30 seconds), until a showing JDialog holds
		// the panel; a panel found but not yet showing keeps the loop going.
		for (int i = 0; i < 300 && (panel == null || !panel.isShowing()); i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && LogonDriver.find(w, SvUploadProductionPanel.class) != null)
					panel = LogonDriver.find(w, SvUploadProductionPanel.class);
		}
		// Fails here, not with a null pointer later, when the dialog never appeared.
		assertNotNull(panel);
		selectAll(panel);
		return panel;
	}

	/** The Upload with the tag line of this name and the tag, Yes to its warning; the error messages shown. */
	static List<String> upload(SvUploadProductionPanel p, String tagLine, String tag) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Selects the entry whose KeyValuePair value equals tagLine; with no match the
			// selection is unchanged, and with several matches the last one wins.
			for (int i = 0; i < p.jCmb_TagLine.getItemCount(); i++)
				if (tagLine.equals(((KeyValuePair<?, ?>) p.jCmb_TagLine.getItemAt(i)).getValue()))
					p.jCmb_TagLine.setSelectedIndex(i);
			p.jTxt_Tag.setText(tag);
			// Queued for the same reason as the menu click: the Upload may show modal warnings
			// that would block this invokeAndWait.
			SwingUtilities.invokeLater(p.jBtn_UploadProd::doClick);
		});
		List<String> errors = new ArrayList<String>();
		// Up to 600 polls at 100 ms (about a minute), stopping once the dialog is hidden or an
		// error has been recorded; so an empty result means no error pane was seen before the
		// dialog closed or the time ran out.
		for (int i = 0; i < 600 && p.isShowing() && errors.isEmpty(); i++) {
			Thread.sleep(100); // Yes to the warning; a finished upload closes the dialog
			SwingUtilities.invokeAndWait(() -> {
				// Option panes are searched among the windows the dialog owns; an error pane's
				// text is recorded before it is answered.
				for (Window w : SwingUtilities.getWindowAncestor(p).getOwnedWindows()) {
					JOptionPane pane = w.isShowing() ? LogonDriver.find(w, JOptionPane.class) : null;
					if (pane != null && pane.getMessageType() == JOptionPane.ERROR_MESSAGE)
						errors.add(LogonDriver.find(w, JTextArea.class).getText());
					// Setting the value ends the pane's modal wait as a click on Yes would; error
					// panes are answered the same way.
					if (pane != null)
						pane.setValue(JOptionPane.YES_OPTION);
				}
			});
		}
		return errors;
	}

	/**
	 * Creates a new requirement under the development root and a backlog item under it, and
	 * returns the stored backlog, so each call gets its own requirement.
	 */
	static DevBacklog newBacklog(String title) throws Exception {
		DevRequirement req = new DevRequirement();
		req.setTitle("req-" + title);
		req.setPDN(DevMgr.getInstance().getDevRoot().getDN());
		req = (DevRequirement) dfcImpl.getInstance().createMo(req);
		DevBacklog backlog = new DevBacklog();
		backlog.setTitle(title);
		backlog.setPDN(req.getDN());
		return dfcImpl.getInstance().createBacklog(backlog);
	}

	@Test(timeout = 180000)
	public void uploadOfVariableChangesIsTagged() throws Exception {
		dfcImpl dfc = dfcImpl.getInstance();
		MDTagLine line = new MDTagLine();
		line.setName("release");
		line.setActTime(System.currentTimeMillis());
		line.setActor("root");
		// The stored tag line's RDN is what the tags are looked up by at the end.
		line = (MDTagLine) dfc.createTagLine(line);

		DevBacklog backlog = newBacklog("item-1"); // a backlog item whose subject adds a variable
		SVSubject subject = new SVSubject();
		subject.setName("task-1");
		subject.setPDN(backlog.getDN());
		subject = (SVSubject) dfc.createSVMO(subject, "dev1");
		SVEnvVariable var = new SVEnvVariable();
		var.setName("host");
		var.setValue("127.0.0.1");
		dfc.createSvEnvVar(var, dfc.createEnv("dev", "v1", true), subject, "dev1");
		// The check-in comes before the dialog opens, so the variable is expected as the one row
		// in its list.
		dfc.checkinSubject(subject.getRDN(), false, true);

		SvUploadProductionPanel p = openUploadProduction();
		assertEquals(1, p.jList_EnvVar._model.getRowCount());
		assertTrue(p.jBtn_UploadProd.isEnabled());

		// Taken before the upload, so the tag's act time can be bounded between this and the time
		// of the check.
		long start = System.currentTimeMillis();
		assertEquals("[]", upload(p, "release", "v1.0").toString());
		assertFalse(p.isShowing());
		// OnBtnRefresh is called by name through GuiUtil; the empty invokeAndWait after it lets
		// what it queued run before the list is read.
		GuiUtil.invokeAndWait(p, "OnBtnRefresh", (Object[]) null);
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(0, p.jList_EnvVar._model.getRowCount());
		assertFalse(p.jBtn_UploadProd.isEnabled());
		selectAll(p); // the uploaded changes are not listed again
		assertEquals(0, p.jList_EnvVar._model.getRowCount());
		assertFalse(p.jBtn_UploadProd.isEnabled());

		// Every tag of the tag line, from offset 0 with Integer.MAX_VALUE as the limit.
		List<ManagedData> tags = dfc.getTagsByTagLine(line.getRDN(), 0, Integer.MAX_VALUE);
		assertEquals(1, tags.size());
		MDTag tag = (MDTag) tags.get(0);
		assertEquals("v1.0", tag.getName());
		// The actor is root, the uploading user, even though the subject was created for dev1.
		assertEquals("root", tag.getActor());
		assertTrue(tag.getActTime() >= start && tag.getActTime() <= System.currentTimeMillis());
	}

	/**
	 * A subject's copy of Per Day given a pool of a checked-out PSM's job, depending on another new
	 * pool: after the check-in the upload lists both pools and their link, is tagged, and the
	 * production server reloads Per Day.
	 */
	@Test(timeout = 180000)
	public void uploadOfCheckedOutFlowWithNewPool() throws Exception {
		dfcImpl dfc = dfcImpl.getInstance();
		MDTagLine line = new MDTagLine();
		line.setName("TL-P");
		line = (MDTagLine) dfc.createTagLine(line);
		// The system's fixed daily flow (Per Day); the subject gets its own copy of it below.
		DCoreRoot day = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		DevBacklog backlog = newBacklog("item-2");
		SVSubject subject = new SVSubject();
		subject.setName("task-2");
		subject.setPDN(backlog.getDN());
		subject = (SVSubject) dfc.createSVMO(subject, "dev1");
		SVDCoreRoot svFlow = dfc.createSvFlow(subject.getRDN(), day.getName(), day);
		String[] svPsms = new String[2];
		// Two PSMs with GUIDs "orders" and "items", each created, checked out into the subject and
		// given a pool for its entry job in the subject's flow copy.
		for (int i = 0; i < 2; i++) {
			DFP dfp = new DFP();
			dfp.setGUID(i == 0 ? "orders" : "items");
			String psm = mdaMgr.getInstance().createPSM(dfp, true, false).getRDN();
			svPsms[i] = dfc.checkoutOnePSM(psm, subject.getRDN(), false, "dev1").getRDN();
			dfc.createSvDCorePool(svFlow, svPsms[i], DFP.JOB_ENTRY);
		}
		// Links orders' entry job to items' entry job, listed later as "orders<EntryJob> ->
		// items<EntryJob>".
		dfc.createSvLink(svPsms[0], DFP.JOB_ENTRY, svPsms[1], DFP.JOB_ENTRY, svFlow.getRDN());
		dfc.checkinSubject(subject.getRDN(), false, true);
		// The job cache held before the upload; assertNotSame at the end sees the reload as a
		// different instance in its place.
		DCoreCache before = FlowMgr.getInstance().getJobCache(day.getRDN());

		SvUploadProductionPanel p = openUploadProduction();
		// Compared as a sorted set, so the order of the two pool rows does not matter.
		assertEquals("[items<EntryJob>, orders<EntryJob>]", new TreeSet<Object>(Arrays.asList(
				p.jList_Pool._model.getValueAt(0, 1), p.jList_Pool._model.getValueAt(1, 1))).toString());
		assertEquals(1, p.jList_Rel._model.getRowCount());
		assertEquals("orders<EntryJob> -> items<EntryJob>", p.jList_Rel._model.getValueAt(0, 1));
		assertEquals("[]", upload(p, "TL-P", "p1").toString());
		assertFalse(p.isShowing());
		assertEquals("p1", dfc.getTagsByTagLine(line.getRDN(), 0, Integer.MAX_VALUE).get(0).getName());
		assertNotSame(before, FlowMgr.getInstance().getJobCache(day.getRDN())); // Per Day reloaded
	}
}
