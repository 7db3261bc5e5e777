/*
 * Lays out graph cells with the draw2d DirectedGraphLayout and writes the positions back into an
 * mxGraph. Subclasses supply the cells, links and graph; doLayout turns each cell into a sized
 * node keyed by cell key, adds an edge for each link whose ends are both known, runs the layout,
 * then resets link geometry and moves every cell inside one model update. For horizontal layouts
 * width and height, and x and y, are swapped going in and coming out, so the same vertical
 * algorithm yields a sideways drawing.
 */
package com.telrito.dfc.gui;

import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.mxgraph.view.BaseGraph;
import com.mxgraph.view.mxGraph;
import com.project.gui.common.GuiUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.draw2d.graph.DirectedGraph;
import org.eclipse.draw2d.graph.DirectedGraphLayout;
import org.eclipse.draw2d.graph.Edge;
import org.eclipse.draw2d.graph.Node;

public abstract class Draw2dLayouter {

	public abstract List<DefaultCell> getAllCells();
	public abstract List<DefaultLink> getAllLinks();
	public abstract mxGraph getGraph();
	public abstract void addCell(Object cell);

	public int getMaxCellWidth() {
		return 140;
	};

	public int getMinCellWidth() {
		return 80;
	};

	//布局算法
	public void doLayout(boolean isVertical) {

		// Default spacing: label offset on, 90 px added to width and 12 px to height.
		doLayout(isVertical, true, 90, 12);
	}

	/**
	 * Width is the larger of cell width and label text width, plus hSpace, clamped to the min and
	 * max widths; e.g. a 60 px cell with a 200 px label and hSpace 90 gives 290, cut to 140.
	 */
	public int calcWidth(DefaultCell cell, int hSpace) {
		int txtWidth = GuiUtil.getTextWidth(cell.getCellLabel(), false);

		int cellWidth = hSpace + Math.max(cell.getWidth(), txtWidth);
		cellWidth = Math.min(cellWidth, this.getMaxCellWidth());
		cellWidth = Math.max(cellWidth, this.getMinCellWidth());
		return cellWidth;
	}

	public int calcHeight(DefaultCell cell, int vSpace) {
		return cell.getHeight() + vSpace;
	}

	public void doLayout(boolean isVertical,boolean needLabelOffsetX, int hSpace, int vSpace) {
		List<DefaultCell> lstCells = this.getAllCells();
		List<DefaultLink> lstLinks = this.getAllLinks();

		Map<String, Node> mapNodes = new TreeMap<String, Node>();
		DirectedGraph graph2d = new DirectedGraph();

		//添加节点
		for (DefaultCell cell : lstCells) {
			Node nd = new Node(cell);
			int cellWidth = calcWidth(cell, hSpace);
			int cellHeight = calcHeight(cell, vSpace);
			nd.x = 0;
			nd.y = 0;
			nd.width = isVertical ? cellWidth : cellHeight;
			nd.height = isVertical ? cellHeight : cellWidth;
			graph2d.nodes.add(nd);
			mapNodes.put(cell.getKey(), nd);
		}

		//添加链路关系
		for (DefaultLink link : lstLinks) {
			// Links to a key missing from mapNodes add no edge, and a repeated cell key keeps only
			// the last node in the map.
			Node src = mapNodes.get(link.getSourceKey());
			Node dst = mapNodes.get(link.getTargetKey());
			if (src != null && dst != null) {
				graph2d.edges.add(new Edge(src, dst));
			}
		}
		//进行布局
		DirectedGraphLayout layout = new DirectedGraphLayout();
		layout.visit(graph2d);

		getGraph().getModel().beginUpdate();
		try {
			//连接线全部重设
			for (DefaultLink link : lstLinks) {
				// Old bend points are cleared so no earlier routing survives the move.
				if (link.getGeometry() != null && link.getGeometry().getPoints() != null) {
					link.getGeometry().getPoints().clear();
				}
				link.initCellStyle(isVertical);
				addCell(link);
			}

			//计算Label的Offset
			int labelOffsetX = 0;
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			for (Iterator it = graph2d.nodes.iterator(); it.hasNext();) {
				Node nd = (Node) it.next();
				int x = isVertical ? nd.x : nd.y;
				int w = isVertical ? nd.width : nd.height;
				// labelOffsetX becomes the largest amount by which x minus half the width falls
				// below zero; e.g. x 20 with width 100 gives left -30 and an offset of 30.
				int left = x - w / 2;
				if (left < 0) {
					labelOffsetX = Math.max(labelOffsetX, -1 * left);
				}
				minX = Math.min(minX, nd.x);
				minY = Math.min(minY, nd.y);
			}
			// Only negative minimums become shifts, so a layout already at or right of zero is not
			// moved.
			minX = minX >= 0 ? 0 : minX;
			minY = minY >= 0 ? 0 : minY;

			//偏移X
			int offX = isVertical ? minX : minY;
			int offY = isVertical ? minY : minX;
			//移动节点到布局位置
			for (Iterator it = graph2d.nodes.iterator(); it.hasNext();) {
				Node nd = (Node) it.next();
				int x = isVertical ? nd.x : nd.y;
				int y = isVertical ? nd.y : nd.x;
				// Final position adds offsetX/offsetY, removes negative minimums and, when
				// requested, adds the label offset.
				if (needLabelOffsetX) {
					((BaseGraph) getGraph()).moveCellAbs(nd.data, getOffsetX() + x + labelOffsetX - offX, getOffsetY() + y - offY);
				} else {
					((BaseGraph) getGraph()).moveCellAbs(nd.data, +getOffsetX() + x - offX, getOffsetY() + y - offY);
				}
			}

		} finally {
			getGraph().getModel().endUpdate();
		}
	}

	/**
	 * Extra shift added to every cell position; zero unless set.
	 */
	public int offsetX = 0;
	public int offsetY = 0;

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}
}
