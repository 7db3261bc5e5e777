/*
 * Exercises JobEditor through its own calls rather than mouse events: addCell, the link creator's
 * begin and end calls, the undo manager, the job-created event and getDataFromGui. Each test
 * builds a new editor with setJob(null) on the event thread. Checked exceptions are wrapped in
 * IllegalStateException, so they surface from invokeAndWait. Edges are counted by scanning the
 * mxGraphModel for DefaultLink cells.
 */
package com.telrito.dfc.gui.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.mxgraph.model.mxGraphModel;
import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.telrito.dfc.mgr.dataFlow.Flow;
import com.telrito.dfc.mgr.dataFlow.FlowCtrlNode;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TSequence;

/** The job editor's steps and links: names, drawn links, undo and redo (under a display, e.g. Xvfb). */
public class JobEditorLinkTest {

	@Test
	public void stepsAndLinksAreUniqueAndUndoTakesOneStep() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			try {
				JobEditor editor = new JobEditor();
				editor.setJob(null);
				ETLCell a = step("start"), b = step("B");
				editor.addCell(a, false);
				editor.addCell(b, false);
				// getCell looks steps up by name, so it returns the very cell that was added.
				assertSame(a, editor.getCell("start"));
				try {
					// The test only checks that the RuntimeException's message contains
					// "duplicated".
					editor.addCell(step("B"), false);
					fail("a second step named B");
				} catch (RuntimeException exp) {
					assertTrue(exp.getMessage(), exp.getMessage().contains("duplicated"));
				}

				JobLinkCreater links = editor.linkCreater;
				// After beginAddLink, the beginOrEndAddLink calls here come in pairs: first a
				// source, then a target.
				links.beginAddLink();
				links.beginOrEndAddLink(a, null);
				links.beginOrEndAddLink(a, null); // a link to itself is refused
				assertEquals(0, edges(editor));
				links.beginOrEndAddLink(a, null);
				links.beginOrEndAddLink(b, null);
				links.beginOrEndAddLink(a, null);
				links.beginOrEndAddLink(b, null); // the same link again is refused
				// Leaves link mode; exactly one edge remains, found by its "start-B" name.
				links.endAddLink(true);
				assertEquals(1, edges(editor));
				assertTrue(editor.getGraphObject("start-B") instanceof CellLink);

				// Each undo takes back one edit, here the link, so the edge count goes from 1 to
				// 0, and redo brings it back.
				editor.getUndoManager().undo();
				assertEquals(0, edges(editor));
				editor.getUndoManager().redo();
				assertEquals(1, edges(editor));
				editor.getUndoManager().undo();
				editor.getUndoManager().undo(); // the step added before the link
				assertEquals(0, edges(editor));
				assertNull(editor.getCell("B"));
			} catch (Exception exp) {
				throw new IllegalStateException(exp);
			}
		});
	}

	/** A job created elsewhere rebinds its step in a sequence, which the user cannot undo. */
	@Test
	public void aCreatedJobRebindsItsStepOutsideTheUndoHistory() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		JobEditor[] editor = new JobEditor[1];
		ETLCell[] cell = { step("J") };
		SwingUtilities.invokeAndWait(() -> {
			try {
				editor[0] = new JobEditor();
				editor[0].setJob(null);
			} catch (Exception exp) {
				throw new IllegalStateException(exp);
			}
			// A TSequence as the cloned job is the setting in which the created job's step is
			// rebound.
			editor[0].clonedJob = new Sequence();
			editor[0].addCell(cell[0], false);
			// History cleared first, so canUndo below shows that OnEventCreateJob recorded
			// nothing.
			editor[0].getUndoManager().clear();
			Sequence job = new Sequence();
			job.setName("J");
			// The created job's name "J" matches the step's name, which is how it finds the step
			// to rebind.
			editor[0].OnEventCreateJob(job);
		});
		// A separate task, so the asserts run after any events that OnEventCreateJob queued.
		SwingUtilities.invokeAndWait(() -> {
			assertNotSame(cell[0], editor[0].getCell("J"));
			assertFalse(editor[0].getUndoManager().canUndo());
		});
	}

	/** Steps reached twice, by a second link or by a loop, become one node each in the saved job. */
	@Test
	public void aStepReachedTwiceIsConvertedOnce() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			try {
				JobEditor editor = new JobEditor();
				editor.setJob(null);
				for (String name : new String[] { "start", "A", "B", "C" })
					editor.addCell(step(name), false);
				JobLinkCreater links = editor.linkCreater;
				links.beginAddLink();
				for (String[] l : new String[][] { { "start", "A" }, { "start", "B" }, { "A", "C" }, { "B", "C" },
						{ "C", "A" } }) {
					links.beginOrEndAddLink(editor.getCell(l[0]), null);
					links.beginOrEndAddLink(editor.getCell(l[1]), null);
				}
				links.endAddLink(true);
				// Four node names for four steps: C and A each appear once even though each is
				// reached twice.
				Flow flow = ((TJob_Flow) editor.getDataFromGui()).getFlow();
				assertEquals(4, flow.getNodeNames().size());
				assertEquals("A", flow.getNodeByName("C").getListTransition().get(0).getNextNode());
				assertEquals("C", flow.getNodeByName("B").getListTransition().get(0).getNextNode());
			} catch (Exception exp) {
				throw new IllegalStateException(exp);
			}
		});
	}

	/**
	 * A TJob_Flow that is also a TSequence, used as the editor's cloned job.
	 */
	static class Sequence extends TJob_Flow implements TSequence {
	}

	/**
	 * A step around a flow control node of the given name, with no job.
	 */
	static ETLCell step(String name) {
		return new ETLCell(new FlowCtrlNode(name), (TJob_Flow) null);
	}

	/** The edges in the graph, the temporary drag link included. */
	static int edges(JobEditor editor) {
		// Counts every DefaultLink in the model, including a link still being dragged.
		int n = 0;
		for (Object c : ((mxGraphModel) editor.graph.getModel()).getCells().values())
			if (c instanceof DefaultLink)
				n++;
		return n;
	}
}
