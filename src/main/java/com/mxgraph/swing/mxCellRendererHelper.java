package com.mxgraph.swing;

import com.mxgraph.view.mxCellState;

/**
 * A component drawing a cell that wants to know when the cell's state (bounds, scale) changes.
 */
public interface mxCellRendererHelper {
	/** Called after the graph component placed the component for the state. */
	void updateComponent(mxCellState state);
}
