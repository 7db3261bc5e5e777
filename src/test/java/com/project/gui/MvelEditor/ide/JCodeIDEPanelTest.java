/*
 * Runs a script in the IDE panel and checks that its trace output and its returned value reach the
 * output pane.
 */
package com.project.gui.MvelEditor.ide;

import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class JCodeIDEPanelTest {

	/** Run compiles and runs the script in this process; its trace and result reach the output. */
	@Test
	public void runsScriptAndPrintsOutput() throws Throwable {
		final JCodeIDEPanel[] panel = new JCodeIDEPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new JCodeIDEPanel(null, true);
			panel[0].setCode("test.script", "trace('hello ' + $op_time$.getYear()); 1 + 2", false);
		});
		SwingUtilities.invokeAndWait(() -> {
			try {
				panel[0].OnBtnRemoteLaunchPoller();
			} catch (Throwable err) {
				throw new RuntimeException(err);
			}
		});
		// The run continues after the launch handler returns, so the test polls isStop every 50 ms
		// for up to 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!panel[0].isStop() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(panel[0].isStop());
		// An empty task queued on the event thread lets output updates already queued there finish
		// before the pane text is read.
		SwingUtilities.invokeAndWait(() -> {
		});
		String out = panel[0].jOutPanel.getText();
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
		assertTrue(out, out.contains("hello " + year));
		// 1 + 2 is the script's last expression, so its value 3 is expected after "Return : ".
		assertTrue(out, out.contains("Return : 3"));
	}
}
