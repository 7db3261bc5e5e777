/*
 * Runs an MVEL script through JCodePanel_Basic with the debug host started in this process on a
 * free port, so the whole client-to-server debug path runs in one JVM. The breakpoint is set by a
 * synthetic double click on the line-number rule. Run, stop, step and resume are each checked
 * through the panel's run point, which the test polls because the debugger reports back
 * asynchronously. The finally block removes the breakpoint and ends debugging on the
 * ClientDebugMgr instance the test shares.
 */
package com.telrito.dfc.gui.job.etlEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.Test;
import org.mvel2.RemoteDebug.MvelRemoteDebugHost;
import org.mvel2.debug.ClientDebugMgr;

import com.project.gui.MvelEditor.RemoteDebugConfigPanel;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.debug.RemoteDebugView;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.model.main.DBInitializer;

import dr.rice.cs.drjava.ui.LineEnumRule;

/**
 * The Script Tool's panel (JCodePanel_Basic) against the server's debug host: a double click on a
 * line number sets a breakpoint, Run stops the script on the server at it and marks the line (the
 * breakpoint view lists it), Step goes to the next line and Resume lets the script end. Runs under
 * a display (Xvfb).
 */
public class ScriptToolDebugTest {

	/**
	 * Polls up to 200 times, 100 ms apart (about 20 s), and returns quietly on timeout; the assert
	 * after each call reports the failure.
	 */
	static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
	}

	@Test(timeout = 120000)
	public void breakpointFromTheGutterStopsTheRun() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The host name RMI stubs exported in this process advertise; loopback keeps the client's
		// calls local.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:script_debug;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfcutil.initDfcIntf(dfcImpl.getInstance());
		// The host listens on this port and the client is pointed at the same one.
		int port = LogonDriver.freePort();
		MvelRemoteDebugHost.initInstance(port);
		ClientDebugMgr.getInstance().setRmtDebugPort(port);
		// The config panel still shows the default port; the free port set above does not change
		// it.
		assertEquals(MvelRemoteDebugHost.DEFAULT_DEBUG_PORT, new RemoteDebugConfigPanel(null).getPort());

		final JCodePanel_Basic[] p = new JCodePanel_Basic[1];
		final JFrame frm = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			p[0] = new JCodePanel_Basic(null, true);
			// The script runs x through 1, 2, 20 and 23, and its last line returns 23, the value
			// expected in the output below.
			p[0].setCode("script.tool", "x = 1;\nx = x + 1;\nx = x * 10;\nx = x + 3;\nx");
			p[0].jCmb_Agent.setSelectedIndex(1); // the server's own process
			frm.add(p[0]);
			frm.setSize(600, 400);
			frm.setVisible(true);
		});
		final JCodePanel_Basic panel = p[0];
		try {
			SwingUtilities.invokeAndWait(() -> {
				// The code scroll pane's row header view is the line-number rule that takes the
				// double click.
				LineEnumRule rule = (LineEnumRule) panel.getCodePanel().getCodePanel().getScrollPane().getRowHeader().getView();
				try {
					Rectangle r = panel.getCodePanel().getCodePanel().modelToView(panel.getCodePanel().getCodePanel().getDefiDoc()._getLineStartByLineNum(3));
					// A MOUSE_CLICKED with click count 2 counts as the double click; it is
					// dispatched directly on the event thread.
					rule.dispatchEvent(new MouseEvent(rule, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, r.y + 2, 2, false, MouseEvent.BUTTON1));
				} catch (Exception exp) {
					throw new RuntimeException(exp);
				}
			});
			// The breakpoint is recorded under the source name "script.tool" given to setCode.
			assertTrue(ClientDebugMgr.getInstance().hasBreakpoint("script.tool", 3));

			SwingUtilities.invokeAndWait(() -> panel.jBtn_RemoteLaunch.doClick());
			// A run point of 3 means the script stopped at the breakpoint on the server.
			waitFor(() -> panel.getCodePanel().getRunPoint() == 3);
			assertEquals(3, panel.getCodePanel().getRunPoint());
			// Step Over is used only after it has been enabled, which happens once the stop has
			// been handled.
			waitFor(() -> panel.jBtn_StepOver.isEnabled());
			// the breakpoint view lists the line by its source
			final String[] label = new String[1];
			SwingUtilities.invokeAndWait(() -> {
				RemoteDebugView view = new RemoteDebugView();
				view.OnBtnRefresh();
				// The tree is the view of the scroll pane that is child 1 of the view's first
				// component.
				JTree tree = (JTree) ((JScrollPane) ((Container) view.getComponent(0)).getComponent(1)).getViewport().getView();
				// The first child of the root's first child is the single breakpoint; its rendered
				// label is read from the tree's renderer.
				TreeNode line = ((TreeNode) tree.getModel().getRoot()).getChildAt(0).getChildAt(0);
				label[0] = ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, line, false, false, true, 1, false)).getText();
			});
			assertEquals("script.tool (Line:3)", label[0]);
			SwingUtilities.invokeAndWait(() -> panel.jBtn_StepOver.doClick());
			// Stepping over moves the run point from 3 to 4.
			waitFor(() -> panel.getCodePanel().getRunPoint() == 4);
			assertEquals(4, panel.getCodePanel().getRunPoint());
			SwingUtilities.invokeAndWait(() -> panel.jBtn_Resume.doClick());
			waitFor(() -> panel.jOutPanel.getText().contains("Return"));
			assertTrue(panel.jOutPanel.getText(), panel.jOutPanel.getText().contains("Return : 23"));
			// A run point of 0 means no line is marked any longer, because the script has ended.
			waitFor(() -> panel.getCodePanel().getRunPoint() == 0);
			assertEquals(0, panel.getCodePanel().getRunPoint());
		} finally {
			// Cleanup on the shared ClientDebugMgr, so later tests start with no breakpoint and no
			// debug session.
			ClientDebugMgr.getInstance().removeBreakpoint("script.tool", 3);
			ClientDebugMgr.getInstance().terminateDebugGlobal();
			SwingUtilities.invokeAndWait(frm::dispose);
		}
	}
}
