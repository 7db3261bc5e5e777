/*
 * Drives the developer client's pool table in a live frame, so the test is skipped on a headless
 * JVM. Pools B and C are created in the day flow, and directDepend selects each one's row and
 * clicks the first item of the menu built for direct dependence. Each click must add one tab whose
 * panel has loaded its own pool. The frame is a static field that the class-level tear-down
 * disposes once the licence timer is cancelled.
 */
package com.telrito.dfc.SubjectView.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Test;

import com.telrito.dfc.SubjectView.gui.MainEditor.MainDevelopTabView;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.DataCoreLayer.FullDataDependPanel;
import com.telrito.dfc.gui.coreJob.DCoreTableView;
import com.telrito.dfc.gui.coreJob.DCoreTableViewFullDependTest;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.dfcImpl;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * The developer client's pool table (under a display, e.g. Xvfb): "Data Direct Depend" on pool B,
 * then on pool C, opens a full dependence tab for each; B's tab keeps showing B.
 */
public class DevMainFrameFullDependTabsTest {
	/**
	 * Static, so that close() can dispose the frame even when the test fails partway through.
	 */
	static DevMainFrame frm;

	@AfterClass
	public static void close() throws Exception {
		DevMainFrame._timerCheckLicense.cancel();
		if (frm != null)
			SwingUtilities.invokeAndWait(frm::dispose);
	}

	@Test(timeout = 120000)
	public void eachTabKeepsItsPool() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		frm = LogonDriver.startDevMainFrame("devdepend", Files.createTempDirectory("devdepend").toString());
		dfcImpl dfc = dfcImpl.getInstance();
		DCoreRoot day = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		String b = DCoreTableViewFullDependTest.pool(dfc, day, "B");
		String c = DCoreTableViewFullDependTest.pool(dfc, day, "C");
		MainDevelopTabView tabs = (MainDevelopTabView) frm.openView(DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW);
		DCoreTableView table = (DCoreTableView) frm.openView(DevMainFrame.ACT_CMD_VIEW_DCORE_TABLE_VIEW);
		table.showData(dfc.getSystemView(), day, 1); // all pools of the flow
		FullDataDependPanel viewB = directDepend(table, tabs, b);
		FullDataDependPanel viewC = directDepend(table, tabs, c);
		// The sleep, then an empty invokeAndWait, lets the event thread finish any work already
		// queued before the tabs are checked.
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(b, viewB.getCurrentNode()); // B's tab still shows B
		// B's panel must not have picked up C's pool.
		assertTrue(viewB.getCellByKey(c) == null);
		assertEquals(c, viewC.getCurrentNode());
	}

	/** "Data Direct Depend" on the pool's row; returns the tab it opens once drawn. */
	static FullDataDependPanel directDepend(DCoreTableView table, MainDevelopTabView tabs, String rdn) throws Exception {
		JTable pools = LogonDriver.find(table, JTable.class);
		// Array holder so the event-thread lambda can report the row; -1 means not found yet.
		int[] row = { -1 };
		// The table fills in asynchronously, so the rows are scanned on the event thread up to 100
		// times, 100 ms apart.
		for (int i = 0; i < 100 && row[0] < 0; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				for (int r = 0; r < pools.getRowCount(); r++)
					if (rdn.equals(((DCoreCacheNode) pools.getModel().getValueAt(r, 0)).getRDN()))
						row[0] = r;
			});
		}
		assertTrue("pool listed", row[0] >= 0);
		int before = tabs.getTabCount();
		SwingUtilities.invokeAndWait(() -> {
			pools.setRowSelectionInterval(row[0], row[0]);
			// The menu is built on a fresh popup, so its first component is the direct-dependence
			// item that gets clicked.
			JPopupMenu pop = new JPopupMenu();
			table.createRMenu_ShowDirectDependView(pop);
			((AbstractButton) pop.getComponent(0)).doClick();
		});
		for (int i = 0; i < 100 && tabs.getTabCount() == before; i++)
			Thread.sleep(100);
		assertEquals(before + 1, tabs.getTabCount());
		// The new tab is taken at index before, the count of tabs ahead of the click.
		FullDataDependPanel view = (FullDataDependPanel) tabs.getDockableAt(before);
		// Waits until the panel has finished loading and shows a cell for the pool.
		for (int i = 0; i < 100 && (view.isLoadingData() || view.getCellByKey(rdn) == null); i++)
			Thread.sleep(100);
		assertTrue(view.getCellByKey(rdn) != null);
		return view;
	}
}
