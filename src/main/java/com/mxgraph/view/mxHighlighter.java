/*
 * Frames one cell in a colour through an mxCellMarker: show creates the marker and attaches it to
 * the graph control on first use, then highlights the cell's current view state; hide resets,
 * detaches and repaints.
 */
package com.mxgraph.view;

import java.awt.Color;

import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.handler.mxCellMarker;
import com.mxgraph.util.mxUtils;

/**
 * Draws a coloured frame over one cell of a graph component, without changing the cell.
 */
public class mxHighlighter {
	public static final String DEFAULT_COLOR = "#FFA500";

	protected final mxGraphComponent graphCmp;
	protected final Object cell;
	protected Color color = mxUtils.parseColor(DEFAULT_COLOR);
	protected mxCellMarker marker = null;

	public mxHighlighter(mxGraphComponent graphCmp, Object cell) {
		this.graphCmp = graphCmp;
		this.cell = cell;
	}

	public Object getCell() {
		return cell;
	}

	/** The frame colour, e.g. "#00FF00". */
	public void setNewColor(String sColor) {
		color = mxUtils.parseColor(sColor);
		// A highlighter on screen is redrawn at once; a hidden one uses the colour at its next
		// show.
		if (marker != null)
			show();
	}

	public void show() {
		mxCellState state = graphCmp.getGraph().getView().getState(cell);
		// A cell without a view state cannot be framed, so no marker is made.
		if (state == null)
			return;
		if (marker == null) {
			marker = new mxCellMarker(graphCmp, color);
			graphCmp.getGraphControl().add(marker);
		}
		marker.highlight(state, color);
	}

	public void hide() {
		if (marker == null)
			return;
		marker.reset();
		graphCmp.getGraphControl().remove(marker);
		graphCmp.getGraphControl().repaint();
		marker = null;
	}
}
