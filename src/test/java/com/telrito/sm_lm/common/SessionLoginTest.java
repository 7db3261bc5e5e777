/*
 * Tests session log-on through SessionOperatorMgr, each test against its own in-memory H2
 * database. The tests rely on that database starting with a root user whose password is "public"
 * and whose first log-on must change it. Sessions are identified by the string id that login
 * returns, and the tests check validity, lookup, password change and logout through that id.
 */
package com.telrito.sm_lm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telrito.sm_lm.common.sm.inf.SMException;
import com.telrito.sm_lm.common.sm.inf.SessionOperatorMgr;
import com.telrito.sm_lm.common.sm.inf.UserInfo;

import org.junit.Test;

public class SessionLoginTest {
	/**
	 * Incremented on each open, so every test gets a database with a new name and sees no sessions
	 * or password changes from another test.
	 */
	private static int dbNo = 0;

	private static SessionOperatorMgr open() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
		SMAPIUtils.init("org.h2.Driver", "jdbc:h2:mem:sm" + (dbNo++) + ";DB_CLOSE_DELAY=-1", "sa", "");
		return SMAPIUtils.getSessionOperatorMgr();
	}

	/** The default user logs on with its first password; a wrong password is refused. */
	@Test
	public void logOnWithRightAndWrongPassword() throws Exception {
		SessionOperatorMgr mgr = open();
		String sid = mgr.login("root", "public", "127.0.0.1");
		assertTrue(mgr.isValid(sid));
		assertEquals("root", mgr.findSession(sid).getUserID());
		UserInfo info = mgr.readUserInfo(sid, mgr.findSession(sid).getUserID());
		assertEquals("Administrator", info.getUser().getFullName());
		assertTrue(info.getUserExpireSessionTime() > 0);
		assertTrue(mgr.isAdministrator(sid));
		try {
			mgr.login("root", "wrong", "127.0.0.1");
			fail("wrong password accepted");
		} catch (SMException exp) {
			// expected
		}
		try {
			mgr.login("nobody", "public", "127.0.0.1");
			fail("unknown user accepted");
		} catch (SMException exp) {
			// expected
		}
	}

	/** The first log-on must change the password; then only the new one works, and logout ends the session. */
	@Test
	public void firstLogOnChangesPasswordAndLogoutEndsSession() throws Exception {
		SessionOperatorMgr mgr = open();
		String sid = mgr.login("root", "public", "127.0.0.1");
		assertTrue(mgr.isFirstLoginWithNoPasswordChanged(sid));
		try {
			mgr.changeUserPassword(sid, "bad-old", "secret1");
			fail("wrong old password accepted");
		} catch (SMException exp) {
			// expected
		}
		mgr.changeUserPassword(sid, "public", "secret1");
		assertFalse(mgr.isFirstLoginWithNoPasswordChanged(sid));
		// Log-on works with the new password; this second session outlives the logout of the
		// first.
		String sid2 = mgr.login("root", "secret1", "127.0.0.1");
		try {
			mgr.login("root", "public", "127.0.0.1");
			fail("old password still accepted");
		} catch (SMException exp) {
			// expected
		}
		mgr.logout(sid);
		assertFalse(mgr.isValid(sid));
		// After logout the session can no longer be found, while the other session of the same
		// user stays valid.
		assertNull(mgr.findSession(sid));
		assertTrue(mgr.isValid(sid2));
		try {
			// Calls with an ended session id throw SMException rather than returning empty
			// privileges.
			mgr.listPrivilege(sid);
			fail("privileges of an ended session");
		} catch (SMException exp) {
			// expected
		}
	}
}
