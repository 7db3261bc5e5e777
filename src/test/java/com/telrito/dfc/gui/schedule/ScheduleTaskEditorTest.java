package com.telrito.dfc.gui.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.dfc.gui.DFCMainFrame;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.coreJob.JTimePointRulePanel;

/** The schedule task dialog's panes after a log-on (under a display, e.g. Xvfb). */
public class ScheduleTaskEditorTest {

	@BeforeClass
	public static void logOn() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		LogonDriver user = new LogonDriver(LogonDriver.startServer("scheduletask"), "root", "public");
		try {
			assertTrue(DFCMainFrame.logon(null));
		} finally {
			user.interrupt();
		}
	}

	@Test(timeout = 60000)
	public void taskDialogShowsItsTabs() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ScheduleTaskEditor editor = new ScheduleTaskEditor();
			JFrame frm = new JFrame();
			frm.getContentPane().add(editor);
			frm.pack();
			frm.setVisible(true);
			try {
				Rectangle tabs = SwingUtilities.convertRectangle(editor.jTab.getParent(), editor.jTab.getBounds(), editor);
				assertTrue(tabs.toString(), tabs.height > 300 && tabs.y >= 0 && tabs.y + tabs.height <= editor.getHeight());
			} finally {
				frm.dispose();
			}
		});
	}

	@Test(timeout = 60000)
	public void timePointRuleKeepsTheChosenOperator() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				JTimePointRulePanel panel = new JTimePointRulePanel();
				JComboBox<?> operators = LogonDriver.find(panel, JComboBox.class);
				operators.setSelectedIndex(2);
				assertEquals(3, panel.getValue().getOperator());
			} catch (Exception exp) {
				throw new IllegalStateException(exp);
			}
		});
	}
}
