/*
 * Puts a job editor and a DFP pattern panel side by side, each holding one node. In each it
 * presses Add Link and then sends two left-button presses at that node's centre. The mouse events
 * are dispatched straight to the graph control, so the frame must be shown but no real pointer is
 * used. openDB prepares the database and the client facade once for the class. Building the
 * editors and clicking both run on the event thread.
 */
package com.telrito.dfc.gui.graph.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mxgraph.model.mxGraphModel;
import com.mxgraph.swing.extend.BaseGraphEditor;
import com.mxgraph.view.mxCellState;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.DflowPattern.DFPCell;
import com.telrito.dfc.gui.DflowPattern.DFPatternPanel;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.mgr.DFlowPattern.MOKey;
import com.telrito.dfc.mgr.dataFlow.FlowCtrlNode;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.model.main.DBInitializer;

/**
 * Add Link in the DFP editor and the job editor (under a display, e.g. Xvfb): a second click at
 * the centre of the node the link starts from is refused as a self-link and ends the drag.
 */
public class SelfLinkClickTest {

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		// DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive until the JVM ends, even
		// between connections.
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:self_link;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		// The client facade calls the manager in this process directly; no server is started.
		dfcutil.initDfcIntf(dfcImpl.getInstance());
	}

	@Test
	public void aSecondClickAtTheSourceCentreEndsTheDrag() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		JFrame frm = new JFrame();
		ETLCell step = new ETLCell(new FlowCtrlNode("start"), (TJob_Flow) null);
		DFPCell node = new DFPCell(new MOKey("p1", "A") {
		});
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					JobEditor job = new JobEditor();
					job.setJob(null);
					job.addCell(step, false);
					DFPatternPanel dfp = new DFPatternPanel();
					dfp.addCell(node, false);
					frm.getContentPane().setLayout(new GridLayout(1, 2));
					frm.getContentPane().add(job);
					frm.getContentPane().add(dfp);
					frm.setSize(1200, 600);
					frm.setVisible(true);
				} catch (Exception exp) {
					throw new IllegalStateException(exp);
				}
			});
			SwingUtilities.invokeAndWait(() -> {
				// The editors are found again by class from the frame, since the lambda that built
				// them kept no reference.
				JobEditor job = LogonDriver.find(frm, JobEditor.class);
				clickTwiceAtCentre(job, job.graphCmp, step);
				DFPatternPanel dfp = LogonDriver.find(frm, DFPatternPanel.class);
				// The job editor exposes its graph component as a field; the DFP panel's is found
				// by class inside it.
				clickTwiceAtCentre(dfp, LogonDriver.find(dfp, BaseGraphEditor.class), node);
			});
		} finally {
			SwingUtilities.invokeAndWait(frm::dispose);
		}
	}

	/** Add Link, then two presses at the cell's centre: no link, no temporary edge left. */
	static void clickTwiceAtCentre(JComponent editor, BaseGraphEditor graphCmp, Object cell) {
		// Throws a NullPointerException if the editor has no toggle with the Add Link action
		// command.
		addLinkButton(editor).doClick();
		// The cell's view state gives its centre in the graph control's coordinates, which is
		// where the presses land.
		mxCellState state = graphCmp.getGraph().getView().getState(cell);
		// Two presses with no release: the first starts a link at the cell, and the second targets
		// the same cell.
		for (int i = 0; i < 2; i++)
			graphCmp.getGraphControl().dispatchEvent(new MouseEvent(graphCmp.getGraphControl(), MouseEvent.MOUSE_PRESSED, 0,
					InputEvent.BUTTON1_DOWN_MASK, (int) state.getCenterX(), (int) state.getCenterY(), 1, false, MouseEvent.BUTTON1));
		// A temporary drag edge is a DefaultLink too, so a count of 0 shows both that no link was
		// made and that the drag ended.
		int links = 0;
		for (Object c : ((mxGraphModel) graphCmp.getGraph().getModel()).getCells().values())
			if (c instanceof DefaultLink)
				links++;
		assertEquals(0, links);
	}

	/**
	 * Depth-first search of the component tree for the first toggle button with the Add Link
	 * action command; null if there is none.
	 */
	static JToggleButton addLinkButton(Component c) {
		if (c instanceof JToggleButton && "ACT_CMD_EDITOR_ADD_LINK".equals(((JToggleButton) c).getActionCommand()))
			return (JToggleButton) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				JToggleButton b = addLinkButton(child);
				if (b != null)
					return b;
			}
		return null;
	}
}
