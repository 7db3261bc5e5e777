package com.mxgraph.swing.examples.editor;

import java.awt.Component;

import javax.swing.SwingUtilities;

import com.mxgraph.swing.mxCellRendererHelper;
import com.mxgraph.swing.extend.BaseGraphEditor;
import com.mxgraph.util.mxEvent;
import com.mxgraph.util.mxPoint;
import com.mxgraph.util.mxUndoManager;
import com.mxgraph.util.mxUndoableEdit;
import com.mxgraph.view.mxCellState;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxGraphView;

/**
 * A graph component whose vertices are tables ({@link BasicTableGraphRenderer}s) linked row to
 * row: an edge whose style names a "sourceRow" / "targetRow" key leaves and enters its tables at
 * those rows. It keeps its own undo history and a modified flag.
 */
@SuppressWarnings("serial")
public class BasicTableGraphCmp extends BaseGraphEditor {
	protected final mxUndoManager undoManager = new mxUndoManager();
	protected boolean modified = false;
	private boolean pauseUndo = false;

	public BasicTableGraphCmp(mxGraph graph) {
		super(graph);
		graph.setView(new RowTerminalView(graph));
		graph.getModel().addListener(mxEvent.CHANGE, (sender, evt) -> {
			modified = true;
			OnChanged();
		});
		graph.getModel().addListener(mxEvent.UNDO, (sender, evt) -> {
			if (!pauseUndo)
				undoManager.undoableEditHappened((mxUndoableEdit) evt.getProperty("edit"));
		});
	}

	/** Called after each change of the graph model; does nothing by default. */
	public void OnChanged() {
	}

	/** Whether the graph changed since the last {@link #resetUndoManager()}. */
	public boolean isModified() {
		return modified;
	}

	public mxUndoManager getUndoManager() {
		return undoManager;
	}

	/** Stops recording edits (e.g. while the graph is being loaded). */
	public void pauseUndoMonitor() {
		pauseUndo = true;
	}

	/** Records edits again once the events now queued have been handled. */
	public void resumeUndoLater() {
		SwingUtilities.invokeLater(() -> pauseUndo = false);
	}

	/** Forgets the edit history and clears the modified flag. */
	public void resetUndoManager() {
		undoManager.clear();
		modified = false;
	}

	@Override
	public void updateComponent(mxCellState state, Component c) {
		super.updateComponent(state, c);
		if (c instanceof mxCellRendererHelper)
			((mxCellRendererHelper) c).updateComponent(state);
	}

	/** Makes edges leave and enter table cells at the rows their style names. */
	protected class RowTerminalView extends mxGraphView {
		public RowTerminalView(mxGraph graph) {
			super(graph);
		}

		@Override
		public void updateFloatingTerminalPoint(mxCellState edge, mxCellState start, mxCellState end, boolean source) {
			Component c = start == null ? null : getCellComponent(start.getCell());
			Object rowKey = edge.getStyle().get(source ? "sourceRow" : "targetRow");
			if (!(c instanceof BasicTableGraphRenderer) || rowKey == null || end == null) {
				super.updateFloatingTerminalPoint(edge, start, end, source);
				return;
			}
			double y = start.getY() + ((BasicTableGraphRenderer) c).getRowY(String.valueOf(rowKey)) * scale;
			boolean left = end.getCenterX() < start.getCenterX();
			double x = left ? start.getX() : start.getX() + start.getWidth();
			edge.setAbsoluteTerminalPoint(new mxPoint(x, y), source);
		}
	}
}
