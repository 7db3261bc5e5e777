/*
 * Logs the main client on through DFCMainFrame.logon against a server started in this process by
 * LogonDriver.startServer. A LogonDriver thread fills in the log-on window with the given user and
 * password and records the error messages shown. The tests check a refused password, a successful
 * log-on with its session and NIO port, the main frame's status text, and root's guarded buttons.
 * Each LogonDriver is interrupted in a finally block, so its thread stops even when logon throws.
 */
package com.telrito.dfc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.client.util.CNClientUtil;
import com.telrito.dfc.gui.enumDef.EnumMgrPanel;
import com.telrito.dfc.gui.env.JEnvVarsTablePanel;

/**
 * The main client's log-on (DFCMainFrame.logon through its log-on window) against the server's RMI
 * side in this process; runs under a display (Xvfb).
 */
public class DFCMainFrameLogonTest {

	/**
	 * RMI port of the in-process server, shared by all tests.
	 */
	static int port;

	@BeforeClass
	public static void setUp() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		port = LogonDriver.startServer("mainlogon");
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		LogonDriver user = new LogonDriver(port, "root", "wrong");
		try {
			// logon returns false when the server refuses the credentials.
			assertFalse(DFCMainFrame.logon(null));
		} finally {
			user.interrupt();
		}
		// Exactly one error message, the refusal.
		assertEquals(1, user.errors.size());
		assertTrue(user.errors.get(0), user.errors.get(0).contains("Wrong user name or password"));
	}

	@Test
	public void logsOnAndShowsMainFrame() throws Exception {
		LogonDriver user = new LogonDriver(port, "root", "public");
		try {
			assertTrue(DFCMainFrame.logon(null));
		} finally {
			user.interrupt();
		}
		assertTrue(user.errors.toString(), user.errors.isEmpty());
		assertNotNull(CNClientUtil.getSessionID());
		assertTrue(dfcutil.getSmIntf().isValid(CNClientUtil.getSessionID()));
		// The client's NIO port must be the one the server reports.
		assertEquals(dfcutil.getDfcIntf().getNioPort(), CNClientUtil.getNioPort());

		// then, as main does: the version check and the main frame with the server and user in its status bar
		GuiVersionMgr.checkVersion();
		DFCMainFrame[] frm = new DFCMainFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frm[0] = new DFCMainFrame();
			frm[0].setVisible(true);
		});
		try {
			assertTrue(frm[0].isShowing());
			assertTrue(frm[0].jLab_Version.getText(),
					frm[0].jLab_Version.getText().endsWith("(IP : 127.0.0.1: " + port + ", User: root)"));
		} finally {
			SwingUtilities.invokeAndWait(frm[0]::dispose);
		}
	}

	@Test
	public void rootMayUseTheGuardedButtons() throws Exception {
		// Cleared first, so cached privilege answers from earlier tests do not count.
		smGuiUtil.clearCache();
		LogonDriver.logOnAsRoot(port);
		assertFalse(smGuiUtil.isAdmin()); // DFCMainFrame.logon leaves the flag: the server's privileges decide
		EnumMgrPanel[] enums = new EnumMgrPanel[1];
		JEnvVarsTablePanel[] vars = new JEnvVarsTablePanel[1];
		// Built on the event thread; their buttons' visibility comes from the privileges of the
		// root session.
		SwingUtilities.invokeAndWait(() -> {
			enums[0] = new EnumMgrPanel();
			vars[0] = new JEnvVarsTablePanel();
		});
		assertTrue(enums[0].jBtn_Add.isVisible() && enums[0].jBtn_Modify.isVisible() && enums[0].jBtn_Delete.isVisible());
		assertTrue(vars[0].jBtn_Add.isVisible() && vars[0].jBtn_Modify.isVisible() && vars[0].jBtn_Delete.isVisible());
		// This check passes an array holding one null as its argument.
		assertTrue(smGuiUtil.hasPrivilege(smConst.PIM_CREATE_UPDATE, new Object[] { null }));
		assertTrue(smGuiUtil.hasPrivilege(smConst.ENTITY_CLASS_CREATE_UPDATE));
	}
}
