/*
 * Starts the server on an in-memory database, creates queue Q1 under the daily fixed flow and logs
 * on as root. It opens the main frame's DCore tree view, waits until the queue's node appears and
 * selects it. After several status timer ticks, the same node must still be selected and the
 * pool-size button and queue statistics panel must be visible. The frame is held in a static field
 * so that close disposes it even when the test fails. menuItem and find search the menu bar
 * recursively for an item by its text.
 */
package com.telrito.dfc.gui.coreJob;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.Test;

import com.project.gui.common.DockMainFrame;
import com.telrito.dfc.gui.DFCMainFrame;
import com.telrito.dfc.gui.GuiVersionMgr;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.dfcImpl;

import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * The main client's DCore tree (under a display, e.g. Xvfb): a queue of a fixed flow chosen in the
 * tree stays chosen while the status timer ticks, and its pool-size button and statistics show.
 */
public class DCoreQueueSelectionTest {
	/**
	 * Set on the event thread inside invokeAndWait and read by close after the test.
	 */
	static DFCMainFrame frm;

	@AfterClass
	public static void close() throws Exception {
		// Stays null when the test was skipped or stopped before the frame was built.
		if (frm != null)
			SwingUtilities.invokeAndWait(frm::dispose);
	}

	@Test(timeout = 60000)
	public void selectedQueueStaysSelectedThroughTheTimer() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DockMainFrame.setLocalInfoPath(Files.createTempDirectory("queuesel").toString());
		int port = LogonDriver.startServer("queuesel");
		DCoreRoot day = dfcImpl.getInstance().getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		DCoreQueue queue = dfcImpl.getInstance().createDQueue(day.getRDN(), "Q1", 1, null);
		LogonDriver.logOnAsRoot(port);
		GuiVersionMgr.checkVersion();
		SwingUtilities.invokeAndWait(() -> {
			frm = new DFCMainFrame();
			frm.setSize(1000, 700);
			frm.setVisible(true);
		});
		DCoreJobTreeView view = (DCoreJobTreeView) frm.openView(DFCMainFrame.ACT_CMD_VIEW_DCORE_TREE);
		// The command constant is matched against item labels; a null result makes the method
		// reference below throw NullPointerException at once.
		AbstractButton item = menuItem(frm, DFCMainFrame.ACT_CMD_VIEW_DCORE_TREE); // Views > the DCore tree
		SwingUtilities.invokeAndWait(item::doClick);
		// Expands the flow's node so that its children, the queue among them, get into the tree.
		SwingUtilities.invokeAndWait(() -> view.getTree().expandPath(new TreePath(view.findNodeByMoId(null, day.getRDN()).getPath())));
		DCoreJobTreeView.CoreTreeNode[] node = new DCoreJobTreeView.CoreTreeNode[1];
		// Up to 100 polls 100 ms apart, about 10 s; each lookup runs on the event thread because
		// the tree model is Swing state.
		for (int i = 0; i < 100 && node[0] == null; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> node[0] = view.findNodeByMoId(null, queue.getRDN()));
		}
		assertNotNull(node[0]);
		SwingUtilities.invokeAndWait(() -> view.getTree().setSelectionPath(new TreePath(node[0].getPath())));
		// 5000 ms covers two full 2000 ms ticks and part of a third.
		Thread.sleep(5000); // the status timer ticks every 2 seconds
		SwingUtilities.invokeAndWait(() -> {
			// assertSame requires the very same node object, so a tick that rebuilt the node and
			// selected an equal copy would fail.
			assertSame(node[0], view.getSelectedNode());
			assertTrue(view.jBtn_ConfPoolSize.isVisible());
			assertTrue(view.jQueueStasticPanel.isVisible());
		});
	}

	/**
	 * Searches the menus in menu-bar order and returns the first match, or null.
	 */
	static AbstractButton menuItem(DFCMainFrame frm, String text) {
		for (int m = 0; m < frm.getJMenuBar().getMenuCount(); m++) {
			AbstractButton b = find(frm.getJMenuBar().getMenu(m), text);
			if (b != null)
				return b;
		}
		return null;
	}

	/**
	 * Depth-first through submenus; components that are neither a JMenu nor an AbstractButton,
	 * such as separators, are passed over.
	 */
	static AbstractButton find(javax.swing.JMenu menu, String text) {
		for (java.awt.Component c : menu.getMenuComponents()) {
			if (c instanceof javax.swing.JMenu) {
				AbstractButton b = find((javax.swing.JMenu) c, text);
				if (b != null)
					return b;
			} else if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
		}
		return null;
	}
}
