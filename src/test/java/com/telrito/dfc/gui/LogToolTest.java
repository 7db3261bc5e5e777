/*
 * Starts the server's RMI side on an in-memory database and its HTTP module on a free port, and
 * writes a marker into the server log. It then logs on as root, opens the log tool from the main
 * frame and checks that the tool's text area holds the marker. All Swing work runs in one
 * invokeAndWait, and results leave the lambda through one-element arrays.
 */
package com.telrito.dfc.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.project.gui.common.LogReviewTool;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.starter.GlobalReflect;
import com.telrito.starter.StarterConf;

/**
 * Tool > Log Tool of the main client shows the server's current log, served by the server's HTTP
 * module of conf/starter.conf; runs under a display (Xvfb).
 */
public class LogToolTest {

	@Test
	public void logToolShowsTheServersLog() throws Exception {
		// Without a display the test is skipped rather than failed.
		assumeFalse(GraphicsEnvironment.isHeadless());
		int port = LogonDriver.startServer("logtool");
		// The port is set before startModules, so the HTTP module binds to the port that freePort
		// just found free.
		MppContext.setString("base.httpServerPort", String.valueOf(LogonDriver.freePort()));
		GlobalReflect.startModules(StarterConf.load(new File(StarterConf.DEFAULT_FILE)), Arrays.asList("http"));
		// nanoTime makes the marker unique to this run, so a log line from an earlier run cannot
		// match.
		String marker = "Log tool marker " + System.nanoTime();
		ToolUtilities.error("LogToolTest", marker);

		LogonDriver.logOnAsRoot(port);
		DFCMainFrame[] frm = new DFCMainFrame[1];
		String[] shown = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			frm[0] = new DFCMainFrame();
			frm[0].actionPerformed(new ActionEvent(frm[0], 0, DFCMainFrame.ACT_CMD_LOG_TOOL));
			for (Window w : Window.getWindows())
				if (w instanceof LogReviewTool && w.isShowing()) {
					// Clicks the first JButton found depth-first in the tool's content pane, then
					// reads the first JTextArea found.
					LogonDriver.find(((JFrame) w).getContentPane(), JButton.class).doClick();
					shown[0] = LogonDriver.find(((JFrame) w).getContentPane(), JTextArea.class).getText();
					w.dispose();
				}
			frm[0].dispose();
		});
		// shown stays null when no showing LogReviewTool was found, which tells "no window" apart
		// from "wrong text".
		assertNotNull(shown[0]);
		assertTrue(shown[0], shown[0].contains(marker));
	}
}
