package com.mxgraph.view;

import com.mxgraph.view.mxGraphSelectionModel.mxSelectionChange;

/**
 * Told each time the selection of a graph changes.
 */
public interface CellSelectChangeListner {
	void selectChanged(mxSelectionChange evt);
}
