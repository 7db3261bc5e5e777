/*
 * Checks that MDAModelFrame's log-on builds a session from the host, port, user and password it
 * stores. A right password gives a valid root session with the PIM_CREATE_UPDATE privilege. A
 * wrong one gives no session, and a folder created from the model tree afterwards shows the
 * refusal and is not saved. setUp starts one server for the class, and every test goes through
 * logon, which resets the client's state before a LogonDriver fills the window.
 */
package com.telrito.dfc.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.client.util.CNClientUtil;
import com.telrito.dfc.gui.model.MDAModelFrame;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.ManagedData;

/**
 * MDAModelFrame's log-on (its log-on window stores host, port, user and password only): the session
 * the model views use is made from them; runs under a display (Xvfb).
 */
public class MDAModelFrameLogonTest {

	/**
	 * RMI port of the server that setUp starts once and every test logs on to.
	 */
	static int port;

	@BeforeClass
	public static void setUp() throws Exception {
		// In a @BeforeClass method an assumption failure skips every test of the class.
		assumeFalse(GraphicsEnvironment.isHeadless());
		port = LogonDriver.startServer("mdalogon");
	}

	static void logon(String pwd) throws Exception {
		// Clears the session, client cache and privilege cache left by whichever test ran before,
		// so each log-on starts logged out.
		dfcutil.logout();
		CNClientUtil.clear();
		smGuiUtil.clearCache();
		LogonDriver user = new LogonDriver(port, "root", pwd);
		try {
			// logon returns true even with a wrong password, since the tests for a wrong one pass
			// through here; the refusal shows only when a session is asked for.
			assertTrue(MDAModelFrame.logon(null));
		} finally {
			// interrupt ends the driver's polling loop through the InterruptedException that run
			// catches.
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
			// With no session, getSessionID is expected to throw IllegalStateException carrying
			// the server's refusal text.
			CNClientUtil.getSessionID();
			fail("no session for a wrong password");
		} catch (IllegalStateException exp) {
			assertTrue(exp.getMessage(), exp.getMessage().contains("Wrong user name or password"));
		}
	}

	@Test(timeout = 60000)
	public void wrongPasswordShowsTheErrorAndCreatesNoFolder() throws Exception {
		logon("wrong");
		ModelTreeView tree = GuiPluginMgr.newInstance(ModelTreeView.class);
		List<String> shown = new CopyOnWriteArrayList<String>();
		// Polls every 100 ms on the event thread. A dialog with a text field is the folder-name
		// prompt: the field is filled and OK is set on its option pane. Any other dialog with an
		// option pane is an error message: its first label's text is recorded and the dialog is
		// disposed.
		Thread user = new Thread(() -> { // names the folder, then records and closes the error
			try {
				while (true) {
					Thread.sleep(100);
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows()) {
							if (!w.isShowing() || !(w instanceof JDialog))
								continue;
							JTextField name = LogonDriver.find(w, JTextField.class);
							if (name != null) {
								name.setText("Wrong29");
								name.postActionEvent();
								LogonDriver.find(w, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
							} else if (LogonDriver.find(w, JOptionPane.class) != null) {
								shown.add(LogonDriver.find(w, JLabel.class).getText());
								w.dispose();
							}
						}
					});
				}
			} catch (Exception exp) {
				// test over
			}
		});
		user.setDaemon(true);
		user.start();
		try {
			// The click returns only after the helper has closed the modal dialogs it opened; the
			// helper's invokeAndWait still runs meanwhile because modal dialogs keep pumping
			// events.
			SwingUtilities.invokeAndWait(tree.jMItem_CreateFolder::doClick);
		} finally {
			user.interrupt();
		}
		// Exactly one message, so the refusal is shown once and no second error follows.
		assertEquals(1, shown.size());
		assertTrue(shown.get(0), shown.get(0).contains("Wrong user name or password"));
		// Reads the PIM tree root's children from the server, so the check sees what was saved,
		// not what the client shows.
		for (ManagedData mo : dfcImpl.getInstance().getPIMTreeChild(null))
			assertFalse(mo.getName(), "Wrong29".equals(mo.getName()));
	}
}
