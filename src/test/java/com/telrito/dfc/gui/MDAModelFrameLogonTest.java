package com.telrito.dfc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.client.util.CNClientUtil;
import com.telrito.dfc.gui.model.MDAModelFrame;

/**
 * MDAModelFrame's log-on (its log-on window stores host, port, user and password only): the session
 * the model views use is made from them; runs under a display (Xvfb).
 */
public class MDAModelFrameLogonTest {

	static int port;

	@BeforeClass
	public static void setUp() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		port = LogonDriver.startServer("mdalogon");
	}

	static void logon(String pwd) throws Exception {
		dfcutil.logout();
		CNClientUtil.clear();
		smGuiUtil.clearCache();
		LogonDriver user = new LogonDriver(port, "root", pwd);
		try {
			assertTrue(MDAModelFrame.logon(null));
		} finally {
			user.interrupt();
		}
	}

	@Test
	public void storedUserMakesTheSession() throws Exception {
		logon("public");
		// the model editor's OK (ModelEditorView) asks this
		assertTrue(smGuiUtil.hasPrivilege("PIM_CREATE_UPDATE", new Object[] { null }));
		assertTrue(dfcutil.getSmIntf().isValid(CNClientUtil.getSessionID()));
		assertEquals("root", dfcutil.getSmIntf().findSession(CNClientUtil.getSessionID()).getUserID());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		logon("wrong");
		assertFalse(smGuiUtil.hasPrivilege("PIM_CREATE_UPDATE", new Object[] { null }));
		try {
			CNClientUtil.getSessionID();
			fail("no session for a wrong password");
		} catch (IllegalStateException exp) {
			assertTrue(exp.getMessage(), exp.getMessage().contains("Wrong user name or password"));
		}
	}
}
