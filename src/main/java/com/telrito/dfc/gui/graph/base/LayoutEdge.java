package com.telrito.dfc.gui.graph.base;

import java.io.Serializable;

/**
 * A directed edge between two layout nodes, named by their keys.
 */
public interface LayoutEdge extends Serializable {
	String getSourceKey();

	String getTargetKey();
}
