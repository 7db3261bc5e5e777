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

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.project.gui.common.DockMainFrame;
import com.project.gui.common.GuiUtil;
import com.telrito.dfc.gui.CustomView.CViewStasticPanel;
import com.vlsolutions.swing.docking.DockingUtilities;
import com.vlsolutions.swing.docking.TabbedDockableContainer;

/**
 * The main client's frame after its log-on, against the server's RMI side in this process (under a
 * display, e.g. Xvfb): preset layouts, skins and the statistics view.
 */
public class DFCMainFrameViewsTest {
	static DFCMainFrame frm;
	static LookAndFeel lookAndFeel;

	@BeforeClass
	public static void logOnAndShow() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DockMainFrame.setLocalInfoPath(Files.createTempDirectory("mainviews").toString());
		int port = LogonDriver.startServer("mainviews");
		LogonDriver user = new LogonDriver(port, "root", "public");
		try {
			assertTrue(DFCMainFrame.logon(null));
		} finally {
			user.interrupt();
		}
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
		AbstractButton item = menuItem(frm.getJMenuBar(), b -> b instanceof GuiUtil.JUserMenuItem
				&& DockMainFrame.LAYOUT_DEFAULT.equals(((GuiUtil.JUserMenuItem) b).getUserObject()));
		SwingUtilities.invokeAndWait(item::doClick);
		SwingUtilities.invokeAndWait(item::doClick);
		String[] views = { DFCMainFrame.ACT_CMD_VIEW_MODEL_TREE, DFCMainFrame.ACT_CMD_VIEW_DCORE_TREE,
				DFCMainFrame.ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC, DFCMainFrame.ACT_CMD_VIEW_PSM_PRECONDITION,
				DFCMainFrame.ACT_CMD_VIEW_DATA_DEPENDENCE, DFCMainFrame.ACT_CMD_VIEW_FULL_DATA_DEPENDENCE,
				DFCMainFrame.ACT_CMD_VIEW_AGENT_MGR, DFCMainFrame.ACT_CMD_VIEW_DCORE_TABLE_VIEW, DFCMainFrame.ACT_CMD_VIEW_PSM_TABLE };
		SwingUtilities.invokeAndWait(() -> {
			for (String view : views)
				assertSame(view, frm, SwingUtilities.getWindowAncestor(frm.openView(view).getComponent()));
		});
		SwingUtilities.invokeAndWait(frm::validate); // once the left column has its width
		SwingUtilities.invokeAndWait(() -> {
			for (String view : views) { // each tab can be seen and clicked
				TabbedDockableContainer tabs = DockingUtilities.findTabbedDockableContainer(frm.openView(view));
				Rectangle tab = ((JTabbedPane) tabs).getBoundsAt(tabs.indexOfDockable(frm.openView(view)));
				assertTrue(view + " " + tab, tab.width > 0 && tab.x >= 0 && tab.x + tab.width <= ((JTabbedPane) tabs).getWidth());
			}
		});
	}

	@Test(timeout = 60000)
	public void liquidSkinIsChosenFromTheMenu() throws Exception {
		LookAndFeel before = UIManager.getLookAndFeel();
		AbstractButton item = menuItem(frm.getJMenuBar(), b -> "LookAndFeel_com.birosoft.liquid.LiquidLookAndFeel".equals(b.getActionCommand()));
		try {
			SwingUtilities.invokeAndWait(item::doClick);
			assertEquals("Liquid", UIManager.getLookAndFeel().getName());
		} finally {
			UIManager.setLookAndFeel(before);
		}
	}

	@Test(timeout = 60000)
	public void statisticsViewShowsItsTable() throws Exception {
		CViewStasticPanel panel = (CViewStasticPanel) frm.openView(DFCMainFrame.ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC);
		SwingUtilities.invokeAndWait(() -> panel.showViewLater(panel.getCurrView())); // shows "Loading ..." till the answer
		Component table = panel.jWaitPanel.getComponent(1); // the "Loading ..." card is the first
		for (int i = 0; i < 100 && !table.isVisible(); i++)
			Thread.sleep(100);
		assertNotNull(panel.getCurrView());
		assertTrue(table.isVisible());
	}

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
