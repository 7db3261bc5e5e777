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

import com.project.gui.common.DockMainFrame;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.SubjectView.gui.MainEditor.MainDevelopTabView;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.mgr.dfcApp;
import com.telrito.dfc.mgr.starter.CDaoStarter;
import com.telrito.nio.crpc.CRpcServer;

/**
 * The developer client started a second time, with the workspace layout its first start saved
 * (under a display, e.g. Xvfb): Tool > Schedule Task opens its editor tab.
 */
public class DevMainFrameRestartTest {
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
		DockMainFrame.setLocalInfoPath(dir.toString());
		int port = LogonDriver.startServer("devrestart");
		MppContext.setString(CRpcServer.CONF_NIO_PORT, String.valueOf(LogonDriver.freePort()));
		assertTrue(dfcApp.tryStartNioService());
		new CDaoStarter().start();
		LogonDriver user = new LogonDriver(port, "root", "public");
		try {
			assertTrue(DevMainFrame.logon(null, false));
			first = DevMainFrame.showMainFrame();
		} finally {
			user.interrupt();
		}
		SwingUtilities.invokeAndWait(() -> {
			first.saveWorkspace(); // as closing the window does
			first.dispose();
		});
		assertTrue(new File(dir, "DevMainFrame_root_workspace.xml").exists());
		second = DevMainFrame.showMainFrame();
		MainDevelopTabView tabs = (MainDevelopTabView) second.openView(DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW);
		SwingUtilities.invokeAndWait(() -> second.actionPerformed(
				new ActionEvent(second, ActionEvent.ACTION_PERFORMED, DevMainFrame.ACT_CMD_TOOL_SCHEDULE_TASK_VIEW)));
		for (int i = 0; i < 100 && tabs.getTabCount() == 0; i++)
			Thread.sleep(100);
		assertTrue(tabs.getTabCount() > 0);
	}
}
