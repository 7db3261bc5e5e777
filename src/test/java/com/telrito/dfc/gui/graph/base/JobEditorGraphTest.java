/*
 * Builds a JobEditor with no job inside a frame on the event thread. It then checks that the
 * editor's graph component is showing, is the one its graph reports, and that the stylesheet has
 * an "entity" style. The one-element arrays carry the editor and the frame out of the lambda; the
 * frame is disposed in finally.
 */
package com.telrito.dfc.gui.graph.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.telrito.dfc.gui.job.JobEditor;

/** The job editor starts and shows its graph editor (needs a display, e.g. Xvfb). */
public class JobEditorGraphTest {

	@Test
	public void jobEditorShowsItsGraphEditor() throws Exception {
		JobEditor[] editor = new JobEditor[1];
		JFrame[] frm = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				editor[0] = new JobEditor();
				editor[0].setJob(null);
				frm[0] = new JFrame();
				frm[0].getContentPane().setLayout(new GridLayout(1, 1));
				frm[0].getContentPane().add(editor[0]);
				frm[0].setSize(600, 400);
				frm[0].setVisible(true);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		try {
			// An empty task: once it has run, the events queued by showing the frame have been
			// handled, so isShowing below sees the laid-out frame.
			SwingUtilities.invokeAndWait(() -> {
			});
			assertNotNull(editor[0].graphCmp);
			assertTrue(editor[0].graphCmp.isShowing());
			assertNotNull(editor[0].graph.getStylesheet().getStyles().get("entity"));
			// Identity, not equality: the graph must point at this very component.
			assertTrue(editor[0].graph.getGraphComponent() == editor[0].graphCmp);
		} finally {
			SwingUtilities.invokeAndWait(() -> frm[0].dispose());
		}
	}
}
