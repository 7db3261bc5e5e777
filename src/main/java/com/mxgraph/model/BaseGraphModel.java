package com.mxgraph.model;

import com.telrito.dfc.gui.graph.base.LayoutNode;

/**
 * The graph model of the project's graphs: finds cells by their key as well as by their id.
 */
public class BaseGraphModel extends mxGraphModel {

	/**
	 * The cell whose key (LayoutNode.getKey) is sKey, else the cell whose id is sKey; null when
	 * there is none.
	 */
	public Object getCellByKey(String sKey) {
		if (sKey == null)
			return null;
		for (Object cell : getCells().values()) {
			if (cell instanceof LayoutNode && sKey.equals(((LayoutNode) cell).getKey()))
				return cell;
		}
		return getCell(sKey);
	}
}
