/*
 * Logs on as root to an in-process server once, then shows one DFCMainFrame of 1000 by 700 in the
 * default skin for all tests; close disposes it and restores the look and feel found before. Tests
 * drive the frame through its menu bar, searched depth-first by menuItem, and through the GUI
 * events of dfcutil. They then check the docked views, the skin, the statistics view's table and
 * the pool table's rows. Swing work runs in invokeAndWait, and results that come from the server
 * are waited for by polling every 100 ms.
 */
package com.telrito.dfc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTabbedPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.project.gui.common.DockMainFrame;
import com.project.gui.common.GuiUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.dfc.gui.CustomView.CViewStasticPanel;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.dfcImpl;
import com.vlsolutions.swing.docking.DockingUtilities;
import com.vlsolutions.swing.docking.TabbedDockableContainer;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * The main client's frame after its log-on, against the server's RMI side in this process (under a
 * display, e.g. Xvfb): preset layouts, skins and the statistics view.
 */
public class DFCMainFrameViewsTest {
	static DFCMainFrame frm;
	/**
	 * The look and feel in place before the class started, restored in close.
	 */
	static LookAndFeel lookAndFeel;

	@BeforeClass
	public static void logOnAndShow() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// Points DockMainFrame's local info path at a new temporary directory before any frame is
		// built.
		DockMainFrame.setLocalInfoPath(Files.createTempDirectory("mainviews").toString());
		LogonDriver.logOnAsRoot(LogonDriver.startServer("mainviews"));
		GuiVersionMgr.checkVersion();
		lookAndFeel = UIManager.getLookAndFeel();
		UIManager.setLookAndFeel(DFCMainFrame.getDefaultSkin()); // as main starts it
		SwingUtilities.invokeAndWait(() -> {
			frm = new DFCMainFrame();
			frm.setSize(1000, 700);
			frm.setVisible(true);
		});
	}

	@AfterClass
	public static void close() throws Exception {
		if (frm != null)
			SwingUtilities.invokeAndWait(frm::dispose);
		if (lookAndFeel != null)
			UIManager.setLookAndFeel(lookAndFeel);
	}

	@Test(timeout = 60000)
	public void presetDefaultLayoutShowsEveryView() throws Exception {
		// The default preset layout item is found by its user object and clicked twice; the checks
		// below must hold after the second application.
		AbstractButton item = menuItem(frm.getJMenuBar(), b -> b instanceof GuiUtil.JUserMenuItem
				&& DockMainFrame.LAYOUT_DEFAULT.equals(((GuiUtil.JUserMenuItem) b).getUserObject()));
		SwingUtilities.invokeAndWait(item::doClick);
		SwingUtilities.invokeAndWait(item::doClick);
		String[] views = { DFCMainFrame.ACT_CMD_VIEW_MODEL_TREE, DFCMainFrame.ACT_CMD_VIEW_DCORE_TREE,
				DFCMainFrame.ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC, DFCMainFrame.ACT_CMD_VIEW_PSM_PRECONDITION,
				DFCMainFrame.ACT_CMD_VIEW_DATA_DEPENDENCE, DFCMainFrame.ACT_CMD_VIEW_FULL_DATA_DEPENDENCE,
				DFCMainFrame.ACT_CMD_VIEW_AGENT_MGR, DFCMainFrame.ACT_CMD_VIEW_DCORE_TABLE_VIEW, DFCMainFrame.ACT_CMD_VIEW_PSM_TABLE };
		SwingUtilities.invokeAndWait(() -> {
			// Each view's window ancestor must be this frame, so no view is left in a floating
			// window.
			for (String view : views)
				assertSame(view, frm, SwingUtilities.getWindowAncestor(frm.openView(view).getComponent()));
		});
		SwingUtilities.invokeAndWait(frm::validate); // once the left column has its width
		SwingUtilities.invokeAndWait(() -> {
			for (String view : views) { // each tab can be seen and clicked
				TabbedDockableContainer tabs = DockingUtilities.findTabbedDockableContainer(frm.openView(view));
				Rectangle tab = ((JTabbedPane) tabs).getBoundsAt(tabs.indexOfDockable(frm.openView(view)));
				// The tab's bounds must lie within the tabbed pane, so it has a width and is not
				// cut off on either side.
				assertTrue(view + " " + tab, tab.width > 0 && tab.x >= 0 && tab.x + tab.width <= ((JTabbedPane) tabs).getWidth());
			}
		});
	}

	@Test(timeout = 60000)
	public void liquidSkinIsChosenFromTheMenu() throws Exception {
		LookAndFeel before = UIManager.getLookAndFeel();
		// Skin items are told apart by an action command of "LookAndFeel_" followed by the class
		// name.
		AbstractButton item = menuItem(frm.getJMenuBar(), b -> "LookAndFeel_com.birosoft.liquid.LiquidLookAndFeel".equals(b.getActionCommand()));
		try {
			SwingUtilities.invokeAndWait(item::doClick);
			assertEquals("Liquid", UIManager.getLookAndFeel().getName());
		} finally {
			// Restored even on failure, so later tests keep the default skin.
			UIManager.setLookAndFeel(before);
		}
	}

	@Test(timeout = 60000)
	public void statisticsViewShowsItsTable() throws Exception {
		CViewStasticPanel panel = (CViewStasticPanel) frm.openView(DFCMainFrame.ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC);
		SwingUtilities.invokeAndWait(() -> panel.showViewLater(panel.getCurrView())); // shows "Loading ..." till the answer
		Component table = panel.jWaitPanel.getComponent(1); // the "Loading ..." card is the first
		// Waits up to about 10 seconds for the table card to become visible.
		for (int i = 0; i < 100 && !table.isVisible(); i++)
			Thread.sleep(100);
		assertNotNull(panel.getCurrView());
		assertTrue(table.isVisible());
	}

	@Test(timeout = 60000)
	public void afterTwoPresetLayoutsATotalListsEachPoolOnce() throws Exception {
		dfcImpl dfc = dfcImpl.getInstance();
		DCoreRoot day = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		// Two pools, P1 and P2, under Per Day, each with a dependent job and a PSM named after the
		// pool.
		for (String name : new String[] { "P1", "P2" }) {
			DCorePool p = new DCorePool();
			p.setPDN(day.getDN());
			p.setName(name);
			p.setDependJob("job");
			p.setDependPSM("PsmMirror=" + name);
			dfc.createDCoreMO(p);
		}
		AbstractButton item = menuItem(frm.getJMenuBar(), b -> b instanceof GuiUtil.JUserMenuItem
				&& DockMainFrame.LAYOUT_DEFAULT.equals(((GuiUtil.JUserMenuItem) b).getUserObject()));
		SwingUtilities.invokeAndWait(item::doClick);
		SwingUtilities.invokeAndWait(item::doClick);
		// Counts each SHOW_CVIEW_DCORE_TABLE_WITH_STATUS event, so a second load after the two
		// layout applications would show.
		AtomicInteger loads = new AtomicInteger();
		dfcutil.addListener(AllGuiEvents.SHOW_CVIEW_DCORE_TABLE_WITH_STATUS, new GuiEventListener() {
			public boolean handleEvent(GuiEvent evt) {
				loads.incrementAndGet();
				return false;
			}
		});
		// as a click on the Total of the day flow in the statistics view fires it
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW_WITH_COMMAND, DFCMainFrame.ACT_CMD_VIEW_DCORE_TABLE_VIEW,
				AllGuiEvents.SHOW_CVIEW_DCORE_TABLE_WITH_STATUS, dfc.getSystemView(), day, 1);
		JTable table = LogonDriver.find(frm.openView(DFCMainFrame.ACT_CMD_VIEW_DCORE_TABLE_VIEW).getComponent(), JTable.class);
		for (int i = 0; i < 100 && table.getRowCount() < 2; i++)
			Thread.sleep(100);
		Thread.sleep(1000); // any further load has come in
		List<String> rdns = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < table.getRowCount(); r++)
				rdns.add(((DCoreCacheNode) table.getValueAt(r, 0)).getRDN());
		});
		// One load and no repeated RDN despite the double layout, with at least the two new pools
		// listed.
		assertEquals(1, loads.get());
		assertEquals(rdns.toString(), new HashSet<>(rdns).size(), rdns.size());
		assertTrue(rdns.toString(), rdns.size() >= 2);
	}

	@Test(timeout = 60000)
	public void aFrameStartedOnASavedWorkspaceActsOnItsEvents() throws Exception {
		SwingUtilities.invokeAndWait(frm::saveWorkspace); // as closing the window does
		DFCMainFrame[] second = new DFCMainFrame[1];
		try {
			SwingUtilities.invokeAndWait(() -> second[0] = new DFCMainFrame());
			// Fired synchronously, so the second frame's status label is set before the assertion
			// reads it.
			dfcutil.fireSyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS, "restarted");
			assertEquals("restarted", second[0].jLab_Status.getText());
		} finally {
			// Takes the second frame's listeners off dfcutil's events before it is disposed, so
			// later events do not reach it.
			dfcutil.removeAllListenerOfComponent(second[0]);
			SwingUtilities.invokeAndWait(second[0]::dispose);
		}
	}

	/**
	 * Depth-first search returning the first button that matches, or null; a JMenu's items come
	 * from getMenuComponents because they sit in its popup, not in getComponents, and a JMenu is
	 * itself a button that can match.
	 */
	static AbstractButton menuItem(Container c, java.util.function.Predicate<AbstractButton> which) {
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component child : children) {
			if (child instanceof AbstractButton && which.test((AbstractButton) child))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = menuItem((Container) child, which);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
