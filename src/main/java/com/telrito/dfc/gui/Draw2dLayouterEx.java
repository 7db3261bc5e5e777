/*
 * Collects layout input from a BaseGraph at construction: each edge becomes a new DefaultLink
 * between its source and target, and each DefaultCell with no child cells becomes a layout node,
 * while containers and other objects are left out. Its doLayout runs the base layout without label
 * offset while cells may overlap, then calls moveCell(cell, 5, 0) on each collected cell in one
 * model update.
 */
package com.telrito.dfc.gui;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.mxgraph.view.BaseGraph;
import com.mxgraph.model.mxCell;
import com.mxgraph.view.mxGraph;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Draw2dLayouterEx extends Draw2dLayouter {

	BaseGraph graph;

	//参与布局的Cell
	final List<DefaultCell> lstCells = new ArrayList<DefaultCell>();
	final List<DefaultLink> lstLinks = new ArrayList<DefaultLink>();;

	public Draw2dLayouterEx(BaseGraph graph) {
		this.graph = graph;
		for (Iterator itCells = graph.getAllCells().values().iterator(); itCells.hasNext();) {
			Object cell = itCells.next();

			if (isEdge(cell)) {
				// The casts require every edge endpoint to be a DefaultCell.
				lstLinks.add(new DefaultLink((DefaultCell) ((mxCell) cell).getSource(),
						(DefaultCell) ((mxCell) cell).getTarget()));
			} else if (ToolUtilities.isObjectEmpty(graph.getChildCells(cell))) {
				if (!isCell(cell))
					continue;

				lstCells.add((DefaultCell) cell);
			}
		}
	}

	public boolean isEdge(Object cell) {
		return cell instanceof mxCell && ((mxCell) cell).isEdge();
	}

	public boolean isCell(Object cell) {
		return cell != null && cell instanceof DefaultCell;
	}

	public List<DefaultCell> getAllCells() {
		return lstCells;
	}

	public List<DefaultLink> getAllLinks() {
		return lstLinks;
	}

	public mxGraph getGraph() {
		return graph;
	}

	/**
	 * The base layout calls this for each link; here it does nothing, so links are not added back
	 * to the graph.
	 */
	public void addCell(Object cell) {

	}

	@Override
	public void doLayout(boolean isVertical, boolean needLabelOffsetX, int hSpace, int vSpace) {

		// Coverable is forced true during the base layout, set false afterwards, and finally set
		// back to the value saved here.
		boolean orgCoverable  = graph.isCellCoverable();
		graph.setCellCoverable(true);
		try {
			super.doLayout(isVertical, false, hSpace, vSpace);
		} finally {
			graph.setCellCoverable(false);
		}


		graph.getModel().beginUpdate();
		try {
			for (Object cell : this.lstCells) {
				graph.moveCell(cell, 5, 0d);
			}
		} finally {
			graph.getModel().endUpdate();
		}

		graph.setCellCoverable(orgCoverable);
	}
}
