/*
 * Drives the Tag-Line Management view against a server started once in this process. Every UI step
 * goes through act: it runs the step on the event thread and meanwhile answers any input dialog
 * with a given text and closes any message dialog, recording its text. It asserts that no message
 * has been recorded. The test creates the tag line release-1, reopens the view to see it listed,
 * and commits a version difference that tags it v1.0 by dev1. It then checks the tag, renames the
 * line to release-2 and deletes it, confirming the delete on the server.
 */
package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcImpl;

import modeldef.revision.model.MDTag;
import modeldef.revision.model.MDTagLine;

/**
 * Tag-Line Management (VerTagLineTableView) against the production server at manufServer.rmi.*,
 * here the server started in this process: a user creates a tag line, an upload leaves its tag on
 * it, then the user renames and deletes the line.
 */
public class TagLineManagementTest {

	@BeforeClass
	public static void startServer() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		int port = LogonDriver.startServer("taglines");
		// These two settings point the view's server connection at the port just started.
		MppContext.setString("manufServer.rmi.ipaddress", "127.0.0.1");
		MppContext.setString("manufServer.rmi.port", String.valueOf(port));
		dfcutil.initDfcIntf(dfcImpl.getInstance());
	}

	/**
	 * Never cleared, so one recorded message fails this act and every later one; a
	 * CopyOnWriteArrayList because it is written on the event thread and read on the test thread.
	 */
	static final List<String> errors = new CopyOnWriteArrayList<String>();

	/**
	 * The action on the event thread, a user at the screen typing answer into the input dialog it
	 * opens and pressing OK, and closing (and recording) an error message.
	 */
	static void act(Runnable action, String answer) throws Exception {
		// Counted down in finally, so the wait loop ends even when the action throws.
		CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				action.run();
			} finally {
				done.countDown();
			}
		});
		// Every 100 ms until the action returns, the open windows are scanned on the event thread
		// for dialogs it raised.
		while (!done.await(100, TimeUnit.MILLISECONDS)) {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = w.isShowing() && w instanceof JDialog ? LogonDriver.find(w, JOptionPane.class) : null;
					JTextField field = pane == null ? null : LogonDriver.find(pane, JTextField.class);
					// A text field marks an input dialog: the answer is typed and the first button
					// found in the pane is clicked.
					if (field != null) {
						field.setText(answer);
						LogonDriver.find(pane, JButton.class).doClick();
					} else if (pane != null) {
						// Any other option pane is taken as a message: its first label's text is
						// recorded and the dialog closed.
						errors.add(LogonDriver.find(pane, JLabel.class).getText());
						w.dispose();
					}
				}
			});
		}
		assertEquals(new ArrayList<String>(), errors);
	}

	@Test(timeout = 120000)
	public void createTagByUploadRenameDelete() throws Exception {
		VerTagLineTableView[] v = new VerTagLineTableView[1];
		// The view is constructed through act as well, so any dialog its constructor raises is
		// handled and recorded.
		act(() -> v[0] = new VerTagLineTableView(), null);
		VerTagLineTableView view = v[0];
		assertEquals(0, view._modelTagLine.getRowCount());

		act(view.jBtn_C_TagLine::doClick, "release-1");
		act(() -> v[0] = new VerTagLineTableView(), null); // listed when opened again
		view = v[0];
		assertEquals(1, view._modelTagLine.getRowCount());
		assertEquals("release-1", ((MDTagLine) view._modelTagLine.getValueAt(0, 0)).getName());

		// Taken before the commit, so the tag's action time can be bounded below.
		long before = System.currentTimeMillis();
		SrvProgressImpl<?> prog = (SrvProgressImpl<?>) dfcImpl.getInstance().commitVersionDifference(
				new ArrayList<String>(), "release-1", "v1.0", "dev1", "");
		// Waits up to 60 s while the server's progress is still running.
		for (long end = before + 60000; prog.isAlive() && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertNull(prog.getException());
		VerTagLineTableView sel = view;
		// Selecting the line on the event thread is what fills the tag table checked below.
		act(() -> sel.jTbl_TagLine.setRowSelectionInterval(0, 0), null);
		assertEquals(1, view._modelTagName.getRowCount());
		MDTag tag = (MDTag) view._modelTagName.getValueAt(0, 0);
		assertEquals("v1.0", tag.getName());
		assertEquals("dev1", tag.getActor());
		// The action time must fall between the start of the commit and now.
		assertTrue(tag.getActTime() >= before && tag.getActTime() <= System.currentTimeMillis());

		act(view.jBtn_U_TagLine::doClick, "release-2");
		assertEquals(1, view._modelTagLine.getRowCount());
		assertEquals("release-2", ((MDTagLine) view._modelTagLine.getValueAt(0, 0)).getName());

		act(() -> sel.jTbl_TagLine.setRowSelectionInterval(0, 0), null);
		act(view.jBtn_D_TagLine::doClick, null);
		assertEquals(0, view._modelTagLine.getRowCount());
		// The server's own count confirms the delete was stored, not only removed from the table.
		assertEquals(0, dfcImpl.getInstance().countTagLine());
	}
}
