package com.mxgraph.swing.extend;

import java.awt.Component;

import com.mxgraph.swing.mxGraphComponent;
import com.telrito.dfc.gui.graph.base.DefaultCell;

/**
 * A vertex drawn by a Swing component of its own (see {@link BaseGraphEditor#createComponents}).
 */
@SuppressWarnings("serial")
public abstract class SwingComponentCell extends DefaultCell {

	public SwingComponentCell() {
		super();
		setVertex(true);
	}

	/** Creates the component that draws this cell in the graph component. */
	public abstract Component createCellComponent(mxGraphComponent graphCmp);
}
