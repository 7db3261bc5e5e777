/*
 * Logs on to a server in this process, opens the model frame, closes its table view and saves the
 * workspace. It then opens a second frame and checks that the layout comes back without the table
 * view, and that the Tool menu opens the schedule view inside that frame. Local info goes to a
 * fresh temporary directory, so the only saved workspace is the one written here. Both frames are
 * built and checked in a single event-thread task.
 */
package com.telrito.dfc.gui.model;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.project.gui.common.DockMainFrame;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.schedule.ScheduleTaskView;
import com.vlsolutions.swing.docking.DockingDesktop;

/**
 * After a log-on, the model frame keeps the layout the user saved for the next start, and its Tool
 * menu opens the schedule task view (under a display, e.g. Xvfb).
 */
public class MDAModelFrameLayoutTest {

	@Test(timeout = 60000)
	public void savedLayoutIsRestoredAtTheNextStart() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DockMainFrame.setLocalInfoPath(Files.createTempDirectory("mdalayout").toString());
		LogonDriver.logOnAsRoot(LogonDriver.startServer("mdalayout"));
		SwingUtilities.invokeAndWait(() -> {
			MDAModelFrame first = new MDAModelFrame();
			first.setSize(800, 600);
			first.setVisible(true);
			// Closing the table view through the docking desktop is the layout change the save has
			// to keep.
			LogonDriver.find(first, DockingDesktop.class).close(LogonDriver.find(first, MoTableView.class));
			first.saveWorkspace();
			first.dispose();

			MDAModelFrame next = new MDAModelFrame();
			next.setSize(800, 600);
			next.setVisible(true);
			try {
				// The tree and editor views must be docked inside the new frame, not in another
				// window.
				assertSame(next, SwingUtilities.getWindowAncestor(next.modelTreeView));
				assertSame(next, SwingUtilities.getWindowAncestor(next.modelEditorView));
				// The table view is absent because the saved layout, not the default one, was
				// restored.
				assertNull(LogonDriver.find(next, MoTableView.class));

				// The menu and item are found by position, so reordering the menu bar changes what
				// this line clicks.
				next.getJMenuBar().getMenu(2).getItem(0).doClick(); // Tool > Scheduled Tasks
				assertSame(next, SwingUtilities.getWindowAncestor(LogonDriver.find(next, ScheduleTaskView.class)));
			} finally {
				next.dispose();
			}
		});
	}
}
