/*
 * Starts the server, creates pools A and B under the daily flow with a relation between them, logs
 * on as root and opens the main frame. The pool table shows the flow, B's row is found and
 * selected, and the first item of the popup built by the table is clicked. The full data
 * dependence view must then hold cells for both pools, once after that click and again after its
 * Refresh command. pool is public so other tests in the package build pools the same way.
 */
package com.telrito.dfc.gui.coreJob;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Test;

import com.project.gui.common.DockMainFrame;
import com.telrito.dfc.gui.DFCMainFrame;
import com.telrito.dfc.gui.GuiVersionMgr;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.DataCoreLayer.FullDataDependPanel;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.dfcImpl;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * The main client's pool table: "Data Direct Depend" on a pool of a flow with linked pools draws
 * them in the full data dependence view, and its Refresh draws them again (under a display, e.g. Xvfb).
 */
public class DCoreTableViewFullDependTest {
	/**
	 * Set on the event thread inside invokeAndWait and disposed by close after the test.
	 */
	static DFCMainFrame frm;

	@AfterClass
	public static void close() throws Exception {
		if (frm != null)
			SwingUtilities.invokeAndWait(frm::dispose);
	}

	@Test(timeout = 120000)
	public void directDependDrawsTheLinkedPools() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DockMainFrame.setLocalInfoPath(Files.createTempDirectory("fulldepend").toString());
		int port = LogonDriver.startServer("fulldepend");
		dfcImpl dfc = dfcImpl.getInstance();
		DCoreRoot day = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		// pool returns each pool's RDN, which the table rows and the view's cell keys both use.
		String a = pool(dfc, day, "A"), b = pool(dfc, day, "B");
		// This relation is why selecting B alone must also bring A into the dependence view.
		dfc.createDCoreRelation(day, a, b);
		LogonDriver.logOnAsRoot(port);
		GuiVersionMgr.checkVersion();
		SwingUtilities.invokeAndWait(() -> {
			frm = new DFCMainFrame();
			frm.setSize(1000, 700);
			frm.setVisible(true);
		});
		DCoreTableView table = (DCoreTableView) frm.openView(DFCMainFrame.ACT_CMD_VIEW_DCORE_TABLE_VIEW);
		table.showData(dfc.getSystemView(), day, 1); // all pools of the flow
		int[] row = { -1 };
		// About 10 s of polling; each scan runs on the event thread and reads each row's node from
		// the _iNode column, so row stays -1 until B is listed.
		for (int i = 0; i < 100 && row[0] < 0; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (int r = 0; r < table.jTbl_Pool.getRowCount(); r++)
					if (b.equals(((DCoreCacheNode) table._model.getValueAt(r, DCoreTableView._iNode)).getRDN()))
						row[0] = r;
			});
		}
		assertTrue("pool B listed", row[0] >= 0);
		SwingUtilities.invokeAndWait(() -> {
			table.jTbl_Pool.setRowSelectionInterval(row[0], row[0]);
			JPopupMenu pop = new JPopupMenu();
			// The table's own builder fills a fresh popup, so the real menu item is clicked
			// without showing the popup on screen.
			table.createRMenu_ShowDirectDependView(pop);
			((AbstractButton) pop.getComponent(0)).doClick(); // "Data Direct Depend"
		});
		FullDataDependPanel view = (FullDataDependPanel) frm.openView(DFCMainFrame.ACT_CMD_VIEW_FULL_DATA_DEPENDENCE);
		waitForCells(view, a, b);
		// Sends the Refresh command on the event thread, as a button press would.
		SwingUtilities.invokeAndWait(() -> view.actionPerformed(new ActionEvent(view, 0, "ACT_CMD_DATADEPEND_REFRESH")));
		waitForCells(view, a, b);
	}

	/**
	 * Waits up to 100 × 100 ms until loading has ended and A's cell exists, then checks both
	 * cells.
	 */
	static void waitForCells(FullDataDependPanel view, String a, String b) throws Exception {
		for (int i = 0; i < 100 && (view.isLoadingData() || view.getCellByKey(a) == null); i++)
			Thread.sleep(100);
		// The empty invokeAndWait returns only after every event already queued has run, so work
		// the load posted to the event thread finishes before the asserts.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertFalse("still loading", view.isLoadingData());
		assertNotNull(view.getCellByKey(a));
		assertNotNull(view.getCellByKey(b));
	}

	/**
	 * Creates one pool named name under flow, with dependence job "job", and returns its RDN.
	 */
	public static String pool(dfcImpl dfc, DCoreRoot flow, String name) throws Exception {
		DCorePool p = new DCorePool();
		p.setPDN(flow.getDN());
		p.setName(name);
		p.setDependJob("job");
		p.setDependPSM("PsmMirror=" + name); // the table lists pools of the PIMs it filters on
		return dfc.createDCoreMO(p).getRDN();
	}
}
