/*
 * Drives the entity rule manager panel through a full add-and-delete cycle against a server
 * started in this process. Each step is checked twice: in the panel's table, and through the
 * client facade's rule lookup. The rule configuration file's bytes are read first and written back
 * in the finally block, so the file ends as it started. Buttons that open dialogs are clicked with
 * invokeLater so the event thread stays free to show them while the test thread polls for them.
 * onEdt, waitForDialog and waitForRows carry values and row counts between the test thread and the
 * event thread.
 */
package com.telrito.dfc.gui.entityTypeMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.project.gui.common.DockMainFrame;
import com.project.gui.common.GuiUtil;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.entity.EntityRule;
import com.telrito.dfc.mgr.entity.EntityRuleMgr;

/**
 * The entity rule manager after the client's log-on to the server's RMI side in this process (under
 * a display, e.g. Xvfb): it lists the server's rules, adds one through its editor and deletes it.
 */
public class EntityRuleMgrPanelTest {

	@Test(timeout = 120000)
	public void rulesAreListedAddedAndDeletedOverRmi() throws Exception {
		// Skipped, not failed, where no display exists, because the panel has to be shown.
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path conf = Paths.get(EntityRuleMgr.s_ConfigFile);
		// Read before the server starts, so the copy is the file as shipped and not as the test
		// changes it.
		byte[] shipped = Files.readAllBytes(conf);
		// The frame's local info files go to a fresh temporary directory for this run.
		DockMainFrame.setLocalInfoPath(Files.createTempDirectory("entityrule").toString());
		LogonDriver.logOnAsRoot(LogonDriver.startServer("entityrule"));
		JFrame frm = new JFrame();
		try {
			// Swing components are built on the event thread; onEdt returns the new panel to the
			// test thread.
			EntityRuleMgrPanel panel = onEdt(EntityRuleMgrPanel::new);
			SwingUtilities.invokeAndWait(() -> {
				frm.add(panel);
				frm.setSize(600, 400);
				frm.setVisible(true);
			});
			// Baseline row count; the later waits expect shown + 1 after the add and shown again
			// after the delete.
			int shown = panel.jTbl_EntRule.getRowCount();
			assertEquals(dfcutil.getDfcIntf().getAllEntityRuleName().size(), shown);
			assertTrue(shown >= 2);

			// New: the editor is filled and confirmed
			SwingUtilities.invokeLater(panel.jBtn_Add::doClick);
			GuiUtil.JSimpleDialog dlg = (GuiUtil.JSimpleDialog) waitForDialog(EntityRuleEditor.class);
			EntityRuleEditor editor = LogonDriver.find(dlg, EntityRuleEditor.class);
			SwingUtilities.invokeAndWait(() -> {
				editor.jTxt_Name.setText("region");
				GuiUtil.setComboSelValue(editor.jCmb_Type, EntityRule.TYPE_ENUM);
				editor.jTxt_Value.setText("north,south");
				dlg.getOkButton().doClick();
			});
			// The table refreshes after the dialog closes, so the row count is polled rather than
			// read once.
			waitForRows(panel, shown + 1);
			assertEquals("north,south", dfcutil.getDfcIntf().getEntityRule("region").getValue());

			// Delete of the selected rule, answered Yes
			SwingUtilities.invokeAndWait(() -> {
				// The row is found by the rule's name in model column 0, so the test does not
				// depend on the table's row order.
				for (int r = 0; r < panel.jTbl_EntRule.getRowCount(); r++)
					if ("region".equals(((EntityRule) panel._model.getValueAt(r, 0)).getName()))
						panel.jTbl_EntRule.setRowSelectionInterval(r, r);
			});
			SwingUtilities.invokeLater(panel.jBtn_Delete::doClick);
			JOptionPane pane = LogonDriver.find(waitForDialog(JOptionPane.class), JOptionPane.class);
			// Setting the pane's value is how a Yes answer reaches the code that showed the
			// confirmation.
			SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.YES_OPTION));
			waitForRows(panel, shown);
			assertNull(dfcutil.getDfcIntf().getEntityRule("region"));
		} finally {
			SwingUtilities.invokeAndWait(frm::dispose);
			// Puts the shipped rule configuration back even when an assertion above failed.
			Files.write(conf, shipped);
		}
	}

	/**
	 * Runs the callable on the event thread and hands its result back through a one-element array.
	 * A checked exception is wrapped in a RuntimeException, which invokeAndWait reports as an
	 * InvocationTargetException.
	 */
	static <T> T onEdt(Callable<T> c) throws Exception {
		Object[] r = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	/**
	 * Polls every open window up to 100 times, 100 ms apart (about 10 s). It returns the first
	 * showing JDialog that holds a component of the given class, and fails with an AssertionError
	 * naming that class if none appears.
	 */
	static JDialog waitForDialog(Class<?> content) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && LogonDriver.find(w, content) != null)
					return (JDialog) w;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with " + content.getSimpleName());
	}

	/**
	 * Waits up to about 10 s for the row count; the final assert then reports the actual count if
	 * it never reached the expected one.
	 */
	static void waitForRows(EntityRuleMgrPanel panel, int rows) throws Exception {
		for (int i = 0; i < 100 && panel.jTbl_EntRule.getRowCount() != rows; i++)
			Thread.sleep(100);
		assertEquals(rows, panel.jTbl_EntRule.getRowCount());
	}
}
