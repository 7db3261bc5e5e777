/*
 * Logs on as root to a server started for the class, then opens the schedule task editor and two
 * other flow panels in real frames. The tests check the tab pane's layout, the operator kept by
 * the time point rule, and a mouse drag from the palette into the job editor driven by
 * java.awt.Robot. Swing work runs on the event thread through invokeAndWait. The Robot and the
 * polling run on the test thread, so the event thread stays free to handle the drag.
 */
package com.telrito.dfc.gui.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.coreJob.DFlowEditePanel;
import com.telrito.dfc.gui.coreJob.EFlowEditPanel;
import com.telrito.dfc.gui.coreJob.JTimePointRulePanel;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.gui.job.Palette_T;

/** The schedule task dialog's panes after a log-on (under a display, e.g. Xvfb). */
public class ScheduleTaskEditorTest {

	/**
	 * Runs once for the class; without a display, the assumption skips every test in it.
	 */
	@BeforeClass
	public static void logOn() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		LogonDriver.logOnAsRoot(LogonDriver.startServer("scheduletask"));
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
				// jTab's bounds are in its parent's coordinates, so they are converted to the
				// editor's before checking that the pane is over 300 pixels tall and lies inside
				// the editor.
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
				// invokeAndWait takes a Runnable, which cannot throw checked exceptions, so they
				// are wrapped.
				throw new IllegalStateException(exp);
			}
		});
	}

	/** In the fixed flow, schedule task and event flow dialogs, a step dragged from the palette into the start-condition job editor is added. */
	@Test(timeout = 60000)
	public void paletteStepDropsIntoStartCondition() throws Exception {
		JComponent[] panels = new JComponent[3];
		SwingUtilities.invokeAndWait(() -> {
			panels[0] = new DFlowEditePanel();
			panels[1] = new ScheduleTaskEditor();
			panels[2] = new EFlowEditPanel();
		});
		for (JComponent panel : panels) {
			JFrame frm = new JFrame();
			Palette_T[] palette = new Palette_T[1];
			JobEditor[] editor = new JobEditor[1];
			Point[] from = new Point[1], to = new Point[1];
			SwingUtilities.invokeAndWait(() -> {
				frm.getContentPane().add(panel);
				frm.setSize(900, 700);
				frm.setVisible(true);
				palette[0] = LogonDriver.find(panel, Palette_T.class);
				editor[0] = LogonDriver.find(palette[0].getParent(), JobEditor.class);
				Component tab = palette[0];
				// Climbs from the palette to the component that is directly a tab of a JTabbedPane
				// and selects that tab, so the palette is showing when getLocationOnScreen is
				// called on its label.
				while (!(tab.getParent() instanceof JTabbedPane))
					tab = tab.getParent();
				((JTabbedPane) tab.getParent()).setSelectedComponent(tab);
			});
			Thread.sleep(500);
			SwingUtilities.invokeAndWait(() -> {
				JLabel script = null;
				// Keeps the last label that reads Script; if there is none, script stays null and
				// the next line fails.
				for (JLabel l : labels(palette[0], new java.util.ArrayList<JLabel>()))
					script = "Script".equals(l.getText()) ? l : script;
				from[0] = script.getLocationOnScreen();
				from[0].translate(script.getWidth() / 2, script.getHeight() / 2);
				to[0] = editor[0].getLocationOnScreen();
				to[0].translate(editor[0].getWidth() / 2, editor[0].getHeight() / 2);
			});
			Robot robot = new Robot();
			robot.setAutoDelay(30);
			robot.mouseMove(from[0].x, from[0].y);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			// Ten moves, each 30 ms apart through the auto delay, carry the pressed pointer in
			// steps from the label's centre to the editor's centre.
			for (int k = 1; k <= 10; k++)
				robot.mouseMove(from[0].x + (to[0].x - from[0].x) * k / 10, from[0].y + (to[0].y - from[0].y) * k / 10);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			// Polls up to 50 times at 100 ms, about five seconds, for the drop to add the cell.
			// The frame is disposed before the assertion, so it closes even when the check fails.
			for (int k = 0; k < 50 && editor[0].getCell("Script") == null; k++)
				Thread.sleep(100);
			SwingUtilities.invokeAndWait(frm::dispose);
			// The message is the panel's class name, so a failure shows which of the three dialogs
			// lost the drop.
			assertNotNull(panel.getClass().getSimpleName(), editor[0].getCell("Script"));
		}
	}

	/**
	 * Collects JLabels depth first into out and returns it; a JLabel's own children are not
	 * searched.
	 */
	static java.util.List<JLabel> labels(Component c, java.util.List<JLabel> out) {
		if (c instanceof JLabel)
			out.add((JLabel) c);
		else if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				labels(child, out);
		return out;
	}
}
