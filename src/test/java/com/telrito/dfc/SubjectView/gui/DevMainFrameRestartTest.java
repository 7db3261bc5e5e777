/*
 * Checks that a workbench started a second time from the workspace file its first start saved
 * still opens the Schedule Task editor. The first frame is started with a fresh directory, saves
 * its workspace and is disposed; the second is opened with showMainFrame, without a new log-on,
 * and the Schedule Task command is sent to it as an action event. The test then waits for a tab to
 * appear.
 */
package com.telrito.dfc.SubjectView.gui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Test;

import com.telrito.dfc.SubjectView.gui.MainEditor.MainDevelopTabView;
import com.telrito.dfc.gui.LogonDriver;

/**
 * The developer client started a second time, with the workspace layout its first start saved
 * (under a display, e.g. Xvfb): Tool > Schedule Task opens its editor tab.
 */
public class DevMainFrameRestartTest {
	/**
	 * Both frames are static so close can dispose whichever were made, even after a failure
	 * partway through.
	 */
	static DevMainFrame first, second;

	@AfterClass
	public static void close() throws Exception {
		DevMainFrame._timerCheckLicense.cancel();
		SwingUtilities.invokeAndWait(() -> {
			if (first != null)
				first.dispose();
			if (second != null)
				second.dispose();
		});
	}

	@Test(timeout = 120000)
	public void scheduleTaskOpensItsTabAfterARestart() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File dir = Files.createTempDirectory("devrestart").toFile();
		first = LogonDriver.startDevMainFrame("devrestart", dir.toString());
		SwingUtilities.invokeAndWait(() -> {
			first.saveWorkspace(); // as closing the window does
			first.dispose();
		});
		// The saved layout must exist in the directory given at the first start before the second
		// start reads it.
		assertTrue(new File(dir, "DevMainFrame_root_workspace.xml").exists());
		second = DevMainFrame.showMainFrame();
		MainDevelopTabView tabs = (MainDevelopTabView) second.openView(DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW);
		SwingUtilities.invokeAndWait(() -> second.actionPerformed(
				new ActionEvent(second, ActionEvent.ACTION_PERFORMED, DevMainFrame.ACT_CMD_TOOL_SCHEDULE_TASK_VIEW)));
		// Polls up to 10 s for the editor tab.
		for (int i = 0; i < 100 && tabs.getTabCount() == 0; i++)
			Thread.sleep(100);
		assertTrue(tabs.getTabCount() > 0);
	}
}
