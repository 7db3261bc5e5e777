package com.telrito.dfc.SubjectView.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.PrintStream;
import java.nio.file.Files;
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
import com.project.gui.common.DockMainFrame;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.CustomView.CViewStasticPanel;
import com.telrito.dfc.mgr.dfcApp;
import com.telrito.dfc.mgr.starter.CDaoStarter;
import com.telrito.nio.crpc.CRpcServer;
import com.vlsolutions.swing.docking.Dockable;

/**
 * The developer client's workbench after its log-on, against the server's RMI, NIO and dao sides in
 * this process (under a display, e.g. Xvfb): its start, the home tree, the default layout, the
 * console and the flow statistics.
 */
public class DevMainFrameJobsTest {
	static DevMainFrame frm;

	@BeforeClass
	public static void logOnAndStart() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DockMainFrame.setLocalInfoPath(Files.createTempDirectory("devjobs").toString());
		int port = LogonDriver.startServer("devjobs");
		MppContext.setString(CRpcServer.CONF_NIO_PORT, String.valueOf(LogonDriver.freePort()));
		assertTrue(dfcApp.tryStartNioService());
		new CDaoStarter().start();
		LogonDriver user = new LogonDriver(port, "root", "public");
		try {
			assertTrue(DevMainFrame.logon(null, false));
			frm = DevMainFrame.showMainFrame(); // as main does, from its own thread
		} finally {
			user.interrupt();
		}
	}

	@AfterClass
	public static void close() throws Exception {
		DevMainFrame._timerCheckLicense.cancel();
		if (frm != null)
			SwingUtilities.invokeAndWait(frm::dispose);
	}

	@Test(timeout = 60000)
	public void workbenchOpensAndKeepsItsDefaultLayout() throws Exception {
		assertTrue(frm.isShowing());
		SwingUtilities.invokeAndWait(frm::loadDefaultLayout);
		SwingUtilities.invokeAndWait(frm::loadDefaultLayout);
		for (String view : new String[] { DevMainFrame.ACT_CMD_VIEW_HOME_BASE, DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW,
				DevMainFrame.ACT_CMD_VIEW_CONSOLE, DevMainFrame.ACT_CMD_VIEW_EFLOW_NODE_TABLE }) {
			Dockable d = frm.openView(view);
			assertTrue(view, SwingUtilities.getWindowAncestor(d.getComponent()) == frm);
		}
	}

	@Test(timeout = 60000)
	public void homeTreeShowsEachNodeOnceAfterRefreshes() throws Exception {
		SvHomeView home = (SvHomeView) frm.openView(DevMainFrame.ACT_CMD_VIEW_HOME_BASE);
		for (int i = 0; i < 3; i++) // Tool > Transfer data > Import refreshes it so
			home.jTree.reloadData(home.jTree.getRootNode(), true);
		SwingUtilities.invokeAndWait(() -> {
			JTree tree = home.jTree.getTree();
			TreeNode root = (TreeNode) tree.getModel().getRoot();
			assertTrue(root.getChildCount() > 0);
			Set<Object> shown = new HashSet<>();
			for (int r = 0; r < tree.getRowCount(); r++) {
				TreeNode n = (TreeNode) tree.getPathForRow(r).getLastPathComponent();
				assertTrue(n.toString(), shown.add(n));
				assertTrue(n.toString(), n == root || n.getParent() != null && n.getParent().getIndex(n) >= 0);
			}
			for (int c = 0; c < root.getChildCount(); c++)
				assertTrue(shown.contains(root.getChildAt(c)));
		});
	}

	@Test(timeout = 60000)
	public void printedLinesShowInTheConsoleOnce() throws Exception {
		PrintStream out = System.out, err = System.err;
		try {
			DevMainFrame.redirectIOStreams();
			DevMainFrame.DevOuputView console = (DevMainFrame.DevOuputView) frm.openView(DevMainFrame.ACT_CMD_VIEW_CONSOLE);
			SwingUtilities.invokeAndWait(() -> console.jChk_StdOutput.doClick());
			System.out.println("printed line 1");
			for (int i = 0; i < 100 && !consoleText(console).contains("printed line 1"); i++)
				Thread.sleep(100);
			assertTrue(consoleText(console).contains("printed line 1"));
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
		String[] t = new String[1];
		SwingUtilities.invokeAndWait(() -> t[0] = LogonDriver.find(v, JOutputPanel.class).getText());
		return t[0];
	}

	@Test(timeout = 60000)
	public void flowStatisticsLeaveLoading() throws Exception {
		long refreshers = refreshThreads();
		SwingUtilities.invokeAndWait(frm::OnShowFlowStastic);
		CViewStasticPanel panel = null;
		for (int i = 0; i < 100 && panel == null; i++) {
			Thread.sleep(100);
			panel = LogonDriver.find(frm, CViewStasticPanel.class);
		}
		assertNotNull(panel);
		java.awt.Component table = panel.jWaitPanel.getComponent(1); // the "Loading ..." card is the first
		for (int i = 0; i < 100 && !table.isVisible(); i++)
			Thread.sleep(100);
		assertTrue(table.isVisible());
		assertEquals(refreshers + 1, refreshThreads());
	}

	static long refreshThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CView Stastic Refresh Thread")).count();
	}
}
