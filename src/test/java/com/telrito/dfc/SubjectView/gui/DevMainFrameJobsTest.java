/*
 * Drives one developer workbench, started once by logOnAndStart and disposed by close, through its
 * layout, home tree, console, flow statistics and PSM editor; every test works on that same shared
 * frame, so tabs and views one test leaves open are still there for the next. Each test makes a
 * change on the event thread with invokeAndWait or invokeLater, then polls in 100 ms steps,
 * usually up to 100 times (10 s), for the asynchronous result before it asserts. The static
 * helpers read state the tests compare: console text, the step cell and its script in a job graph,
 * and the number of statistics refresher threads.
 */
package com.telrito.dfc.SubjectView.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.project.gui.MvelEditor.ide.JOutputPanel;
import com.project.gui.MvelEditor.ide.JOutputView;
import com.project.gui.common.GuiUtil;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.PsmFlow.NewPsmEditorPanel;
import com.telrito.dfc.gui.PsmFlow.PsmJobPanelOrg;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_LJava;
import com.telrito.dfc.mgr.ImportedPim;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;
import com.telrito.dfc.gui.CustomView.CViewStasticPanel;
import com.telrito.dfc.SubjectView.gui.MainEditor.DFlowStasticTableOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.MainDevelopTabView;
import com.vlsolutions.swing.docking.Dockable;

import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * The developer client's workbench after its log-on, against the server's RMI, NIO and dao sides in
 * this process (under a display, e.g. Xvfb): its start, the home tree, the default layout, the
 * console and the flow statistics.
 */
public class DevMainFrameJobsTest {
	/**
	 * Shared by every test; it stays null when the headless assumption skips the class, which is
	 * why close checks it.
	 */
	static DevMainFrame frm;

	@BeforeClass
	public static void logOnAndStart() throws Exception {
		// A failed assumption skips the whole class rather than failing it, since the frame needs
		// a real display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		frm = LogonDriver.startDevMainFrame("devjobs", Files.createTempDirectory("devjobs").toString());
	}

	@AfterClass
	public static void close() throws Exception {
		// The static license-check timer is cancelled before the frame is disposed.
		DevMainFrame._timerCheckLicense.cancel();
		if (frm != null)
			SwingUtilities.invokeAndWait(frm::dispose);
	}

	@Test(timeout = 60000)
	public void workbenchOpensAndKeepsItsDefaultLayout() throws Exception {
		assertTrue(frm.isShowing());
		// Loading the default layout twice in a row must still leave each of the four views below
		// inside the frame.
		SwingUtilities.invokeAndWait(frm::loadDefaultLayout);
		SwingUtilities.invokeAndWait(frm::loadDefaultLayout);
		for (String view : new String[] { DevMainFrame.ACT_CMD_VIEW_HOME_BASE, DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW,
				DevMainFrame.ACT_CMD_VIEW_CONSOLE, DevMainFrame.ACT_CMD_VIEW_EFLOW_NODE_TABLE }) {
			Dockable d = frm.openView(view);
			// The window ancestor must be the frame itself, so a view that ended up in a separate
			// floating window fails the check.
			assertTrue(view, SwingUtilities.getWindowAncestor(d.getComponent()) == frm);
		}
	}

	@Test(timeout = 60000)
	public void homeTreeShowsEachNodeOnceAfterRefreshes() throws Exception {
		SvHomeView home = (SvHomeView) frm.openView(DevMainFrame.ACT_CMD_VIEW_HOME_BASE);
		// Each reload starts from the root, so three reloads would show repeated nodes if a reload
		// added children without clearing the old ones.
		for (int i = 0; i < 3; i++) // Tool > Transfer data > Import refreshes it so
			home.jTree.reloadData(home.jTree.getRootNode(), true);
		// The tree model and its rows are read on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			JTree tree = home.jTree.getTree();
			TreeNode root = (TreeNode) tree.getModel().getRoot();
			assertTrue(root.getChildCount() > 0);
			Set<Object> shown = new HashSet<>();
			for (int r = 0; r < tree.getRowCount(); r++) {
				TreeNode n = (TreeNode) tree.getPathForRow(r).getLastPathComponent();
				// HashSet.add returns false on a second sighting, so a node shown in two rows
				// fails here.
				assertTrue(n.toString(), shown.add(n));
				// Every node but the root must be found in its own parent's child list; getIndex
				// returns -1 for a node the parent does not hold.
				assertTrue(n.toString(), n == root || n.getParent() != null && n.getParent().getIndex(n) >= 0);
			}
			// Every top-level child must appear among the visible rows.
			for (int c = 0; c < root.getChildCount(); c++)
				assertTrue(shown.contains(root.getChildAt(c)));
		});
	}

	@Test(timeout = 60000)
	public void printedLinesShowInTheConsoleOnce() throws Exception {
		// redirectIOStreams replaces System.out and System.err, so the originals are kept and
		// restored in finally for the tests and runner output that follow.
		PrintStream out = System.out, err = System.err;
		try {
			DevMainFrame.redirectIOStreams();
			DevMainFrame.DevOuputView console = (DevMainFrame.DevOuputView) frm.openView(DevMainFrame.ACT_CMD_VIEW_CONSOLE);
			// The click toggles the console's standard-output box; the matching click at the end
			// toggles it back.
			SwingUtilities.invokeAndWait(() -> console.jChk_StdOutput.doClick());
			System.out.println("printed line 1");
			for (int i = 0; i < 100 && !consoleText(console).contains("printed line 1"); i++)
				Thread.sleep(100);
			assertTrue(consoleText(console).contains("printed line 1"));
			// After the first copy appears, an extra 300 ms lets a late duplicate arrive; indexOf
			// equal to lastIndexOf then means the line occurs exactly once.
			Thread.sleep(300);
			String text = consoleText(console);
			assertEquals(text.indexOf("printed line 1"), text.lastIndexOf("printed line 1"));
			SwingUtilities.invokeAndWait(() -> console.jChk_StdOutput.doClick());
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
	}

	static String consoleText(JOutputView v) throws Exception {
		// A one-element array carries the text out of the lambda, which can only capture
		// effectively final locals; the read runs on the event thread.
		String[] t = new String[1];
		SwingUtilities.invokeAndWait(() -> t[0] = LogonDriver.find(v, JOutputPanel.class).getText());
		return t[0];
	}

	/** Window > Default layout keeps the editors open in the main editor tabs. */
	@Test(timeout = 60000)
	public void defaultLayoutKeepsTheOpenEditors() throws Exception {
		MainDevelopTabView tabs = (MainDevelopTabView) frm.openView(DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW);
		SwingUtilities.invokeAndWait(frm::OnShowFlowStastic);
		// Waits until the statistics panel is among the tabs, so the count below includes it.
		for (int i = 0; i < 100 && tabs.searchPanel(DFlowStasticTableOpener.DFLOW_STASTIC_TABLE_VIEW) == null; i++)
			Thread.sleep(100);
		int open = tabs.getTabCount();
		assertTrue(open > 0);
		SwingUtilities.invokeAndWait(frm::loadDefaultLayout);
		assertEquals(open, tabs.getTabCount());
	}

	@Test(timeout = 60000)
	public void flowStatisticsLeaveLoading() throws Exception {
		MainDevelopTabView tabs = (MainDevelopTabView) frm.openView(DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW);
		// the statistics an earlier test opened stay open over the layouts; these are opened anew
		SwingUtilities.invokeAndWait(() -> tabs.OnCloseTabByKey(DFlowStasticTableOpener.DFLOW_STASTIC_TABLE_VIEW, true));
		// Counted before opening, so the assertion at the end proves that opening the statistics
		// started exactly one refresher thread.
		long refreshers = refreshThreads();
		SwingUtilities.invokeAndWait(frm::OnShowFlowStastic);
		CViewStasticPanel panel = null;
		for (int i = 0; i < 100 && panel == null; i++) {
			Thread.sleep(100);
			panel = LogonDriver.find(frm, CViewStasticPanel.class);
		}
		assertNotNull(panel);
		java.awt.Component table = panel.jWaitPanel.getComponent(1); // the "Loading ..." card is the first
		// Waits up to 10 s for the table card to become visible, meaning loading finished.
		for (int i = 0; i < 100 && !table.isVisible(); i++)
			Thread.sleep(100);
		assertTrue(table.isVisible());
		assertEquals(refreshers + 1, refreshThreads());
	}

	/** On the frame's first layout, a click on a flow's Total in the statistics shows the pool table. */
	@Test(timeout = 60000)
	public void statisticsTotalClickShowsThePoolTable() throws Exception {
		SwingUtilities.invokeAndWait(frm::OnShowFlowStastic);
		CViewStasticPanel[] panel = new CViewStasticPanel[1];
		// Keeps polling while the panel is missing or its table has no rows yet, since row 0 is
		// selected next.
		for (int i = 0; i < 100 && (panel[0] == null || panel[0].jTbl_Stastic.getRowCount() == 0); i++) {
			Thread.sleep(100);
			panel[0] = LogonDriver.find(frm, CViewStasticPanel.class);
		}
		SwingUtilities.invokeAndWait(() -> {
			// Selecting row 0 in the Total column and then calling the click handler stands in for
			// a user's click on that cell.
			panel[0].jTbl_Stastic.changeSelection(0, CViewStasticPanel._col_Total, false, false);
			panel[0].OnMouseClick();
		});
		java.awt.Component table = frm.openView(DevMainFrame.ACT_CMD_VIEW_DCORE_TABLE_VIEW).getComponent();
		// Showing alone is not enough; a width above zero means the table has also been laid out.
		for (int i = 0; i < 100 && !(table.isShowing() && table.getWidth() > 0); i++)
			Thread.sleep(100);
		assertTrue(table.isShowing() && table.getWidth() > 0 && table.getHeight() > 0);
	}

	/**
	 * A PSM of an imported PIM opens in its editor as a GUID search hit or the PSM table's Modify
	 * opens it, and shows its job with its step; the step's editor (a double click) changes the
	 * script, and the editor's save keeps it on the server.
	 */
	@Test(timeout = 120000)
	public void psmOpensInItsEditorAndAStepIsEditedAndSaved() throws Exception {
		dfcIntf dfc = dfcutil.getDfcIntf();
		// The PSM's model is an imported PIM named Shop with one String attribute, city, with a
		// GUID set before the PSM is made.
		ManagedData mo = dfc.newMoByModel(LogonDriver.importedPim(frm, () -> ImportedPim.importPim("Shop", MDUtil.createAttribute("city", "String", null, "100", true))));
		PIMBase.setGUID(mo, "shop_1");
		// A job named load holding one script step s1 whose script is "return 1;"; both names are
		// the keys used later to find the job node, the graph cell and the saved step.
		TJob_Flow job = TJob_Flow.createEmpty_JobFlow("load");
		T_LJavaScript step = new T_LJavaScript();
		step.setName("s1");
		step.setSaved2JobXML(true);
		step.setScript("return 1;", false);
		job.addDpiAfter("", step);
		PIMBase.combinJobIntoPSM(mo, Collections.singletonList(job));
		ManagedData psm = dfc.createPSM(mo);
		LogonDriver errors = new LogonDriver(0, "", ""); // closes and records error messages
		try {
			frm.openView(DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW); // where editors open
			SvGuiUtil._doOpenPSM(psm, null); // what the openers run behind their wait dialog
			SvPsmEditView view = null;
			for (int i = 0; i < 100 && view == null; i++) {
				Thread.sleep(100);
				view = LogonDriver.find(frm, SvPsmEditView.class);
			}
			assertNotNull(errors.errors.toString(), view);
			NewPsmEditorPanel editor = view.jEditorPanel;
			// Activating the job's tree node makes the job panel the current function component,
			// which the cast on the next line relies on.
			SwingUtilities.invokeAndWait(() -> editor._activateTreeNode(NewPsmEditorPanel.JobName2TreeKey("load"), null));
			JobEditor jobEditor = ((PsmJobPanelOrg) editor.getCurrentFunctionCmp()).getJobEditor();
			ETLCell shown = cell(jobEditor);
			assertEquals("return 1;", script(jobEditor));
			// Posted with invokeLater so this thread can go on to find the step dialog the double
			// click (click count 2) opens and press its OK.
			SwingUtilities.invokeLater(() -> shown.OnMouseClicked(jobEditor,
					new MouseEvent(jobEditor, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 2, false)));
			GuiUtil.JSimpleDialog dlg = null;
			for (int i = 0; i < 100 && dlg == null; i++) {
				Thread.sleep(100);
				// The step dialog is told apart from other windows by the script editor it
				// contains.
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w.isShowing() && w instanceof GuiUtil.JSimpleDialog && LogonDriver.find(w, JETLEditor_LJava.class) != null)
						dlg = (GuiUtil.JSimpleDialog) w;
			}
			assertNotNull(errors.errors.toString(), dlg);
			GuiUtil.JSimpleDialog stepDlg = dlg;
			SwingUtilities.invokeAndWait(() -> {
				LogonDriver.find(stepDlg, JETLEditor_LJava.class).jCodePanel.setCode(null, "return 2;");
				stepDlg.getOkButton().doClick();
			});
			// Polls up to 5 s (50 × 100 ms) until the graph's s1 cell carries the new script.
			for (int i = 0; i < 50 && !"return 2;".equals(script(jobEditor)); i++)
				Thread.sleep(100); // the editor's OK replaces the cell in the job graph
			assertEquals("return 2;", script(jobEditor));
			SwingUtilities.invokeAndWait(view::OnBtnSave);
			errors.errors.removeIf(e -> e.contains("Failed to check license")); // the client's licence-time check (no licence file here)
			assertEquals("[]", errors.errors.toString());
			// Read back from the server by the PSM's RDN, so the assertion covers the save, not
			// just the editor's copy.
			T_LJavaScript saved = (T_LJavaScript) PIMBase.getJobFlow(dfc.getMo(psm.getRDN()), "load").getDpiByName("s1");
			assertEquals("return 2;", saved.getScript());
		} finally {
			// In finally, so the error driver is interrupted even when an assertion fails.
			errors.interrupt();
		}
	}

	/**
	 * Linear search of the job graph for the ETLCell keyed s1; it returns null when there is none,
	 * and script dereferences that result without a check.
	 */
	static ETLCell cell(JobEditor jobEditor) {
		for (Object c : jobEditor.graph.getAllCells().values())
			if (c instanceof ETLCell && "s1".equals(((ETLCell) c).getKey()))
				return (ETLCell) c;
		return null;
	}

	static String script(JobEditor jobEditor) {
		return ((T_LJavaScript) cell(jobEditor).getDpi()).getScript();
	}

	/**
	 * Counts live threads whose name matches exactly.
	 */
	static long refreshThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CView Stastic Refresh Thread")).count();
	}
}
