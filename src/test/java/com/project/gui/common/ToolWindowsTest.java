/*
 * Launches four desktop tools through their main methods on the Swing thread, then finds each
 * tool's window among all open frames and disposes it. A window counts as a tool's if the frame is
 * an instance of the tool's class or holds such a component somewhere inside it; showingFrame does
 * that search and uses findA to walk the component tree. Both tests are skipped, not failed, on a
 * headless JVM.
 */
package com.project.gui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.telrito.dfc.gui.ResourceMgr.LoadingWidget;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.gui.model.tool.SModelToolFrame;
import com.telrito.gui.model.tool.SModelToolPanel;
import com.telrito.lc.LcTool;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The small tools start from their main methods and show their windows. */
public class ToolWindowsTest {

	/**
	 * Returns the first showing frame, in the order of Frame.getFrames, whose class or any nested
	 * component matches cls, or null when none does.
	 */
	static Frame showingFrame(Class<?> cls) {
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && (cls.isInstance(f) || findA(f, cls) != null)) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void licenceToolAndLoadingWidgetShowTheirWindows() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// invokeAndWait returns only after both mains have run on the event thread, so any frame
		// they open synchronously is present before the search below.
		SwingUtilities.invokeAndWait(() -> {
			LcTool.main(new String[0]);
			LoadingWidget.main(new String[0]);
		});
		Frame lc = showingFrame(LcTool.class);
		Frame lw = showingFrame(LoadingWidget.class);
		assertNotNull(lc);
		assertNotNull(lw);
		lc.dispose();
		lw.dispose();
	}

	@Test
	public void modelToolAndJobEditorShowTheirWindows() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			SModelToolFrame.main(new String[0]);
			JobEditor.main(new String[0]);
		});
		// The cast needs the matching frame to be the SModelToolFrame itself, not merely a frame
		// that contains one.
		SModelToolFrame mt = (SModelToolFrame) showingFrame(SModelToolFrame.class);
		Frame je = showingFrame(JobEditor.class);
		assertNotNull(mt);
		assertNotNull(je);
		// A window bigger than 100 by 100 pixels shows the editor was sized and laid out, not just
		// created.
		assertTrue(je.getWidth() > 100 && je.getHeight() > 100);
		// Changes to live components run on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			// the model tool's tab view takes a .uml panel as a tab
			com.telrito.dfc.gui.MainEditorTabView tabs = (com.telrito.dfc.gui.MainEditorTabView) findA(mt,
					com.telrito.dfc.gui.MainEditorTabView.class);
			tabs.addDockable(new SModelToolPanel());
			// One tab after one add means the view started with no tabs.
			assertEquals(1, tabs.getTabCount());
		});
		mt.dispose();
		je.dispose();
	}

	/**
	 * Depth-first search over the children of c, not c itself; returns the first descendant of
	 * class cls in component order, or null.
	 */
	static java.awt.Component findA(java.awt.Container c, Class<?> cls) {
		for (java.awt.Component x : c.getComponents()) {
			java.awt.Component r = cls.isInstance(x) ? x
					: x instanceof java.awt.Container ? findA((java.awt.Container) x, cls) : null;
			if (r != null) {
				return r;
			}
		}
		return null;
	}
}
