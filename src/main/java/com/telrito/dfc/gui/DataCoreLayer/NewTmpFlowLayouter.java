package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.dfc.SubjectView.graph.SVPoolCell;
import com.telrito.dfc.gui.graph.base.LayoutEdge;
import com.telrito.dfc.gui.graph.base.LayoutNode;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePureCache;
import com.telrito.dfc.mgr.DCoreSimpleLink;
import com.project.gui.common.GuiUtil;

import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCorePool;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCorePump;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

import org.eclipse.draw2d.graph.DirectedGraph;
import org.eclipse.draw2d.graph.DirectedGraphLayout;
import org.eclipse.draw2d.graph.Edge;
import org.eclipse.draw2d.graph.Node;

public class NewTmpFlowLayouter {
	// all nodes
	Map<String, LayoutNode> _allNodes = null;
	// all links
	Map<String, LayoutEdge> _allLink = null;
	public static final String LINK_KEY_SEP = "->";

	/**
	 * lays out the cached nodes and links of the flow with a directed graph
	 * layout and returns the positioned cells and links by key.
	 * 
	 * @param flow
	 * @param coreCache
	 * @param isVertical
	 */

	public Map<String, LayoutNode> doLayout(DCoreRoot flow, DCorePureCache coreCache, boolean isVertical) {
		// 本地
		Map<String, LayoutNode> mapRet = new TreeMap<>();
		// Margin, in pixels, added after the layout is shifted to start at zero.
		int offset_X = 50;
		int offset_Y = 50;

		Map<String, Node> mapNodes = new TreeMap<>();
		DirectedGraph graph2d = new DirectedGraph();

		// loop all nodes
		for (DCoreCacheNode node : coreCache.getAllCacheNodeMap().values()) {
			DCoreCell cell = createNewCell(node, flow.getAppOpTimeMill());
			// skip nodes of unknown type
			if (cell == null) {
				continue;
			}
			// set min width
			Node nd = new Node(cell);
			int txtWidth = GuiUtil.getTextWidth(cell.getCellLabel(), false);
			// Width is the larger of cell and label width, clamped to 80..140. For example, width
			// 60 with label 200 gives 140; width 50 with label 30 gives 80.
			int cellWidth = Math.min(Math.max(cell.getWidth(), txtWidth), 140);
			cellWidth = Math.max(cellWidth, 80);
			int cellHeight = cell.getHeight() + 12;
			nd.x = 0;
			nd.y = 0;
			// For a horizontal flow, width and height are swapped so the top-down layout can be
			// rotated back at the end.
			nd.width = isVertical ? cellWidth : cellHeight;
			nd.height = isVertical ? cellHeight : cellWidth;
			// add node
			graph2d.nodes.add(nd);
			// add to map
			mapNodes.put(cell.getKey(), nd);
		}
		// loop all links
		for (DCoreSimpleLink link : coreCache.getAllLinks()) {
			Node src = mapNodes.get(link.getSourceKey());
			Node dst = mapNodes.get(link.getTargetKey());
			// A link whose end node was skipped as an unknown type is dropped.
			if (src != null && dst != null) {
				graph2d.edges.add(new Edge(src, dst));
			}
		}
		// perform
		DirectedGraphLayout layout = new DirectedGraphLayout();
		layout.visit(graph2d);
		// Smallest x and y over all nodes; subtracting them moves the top-left node to the margin.
		// For example, x 35 with a minimum of 20 gives 15 + 50 = 65.
		int disY = Integer.MAX_VALUE;
		int disX = Integer.MAX_VALUE;
		// for all the nodes
		for (Object nodeObj : graph2d.nodes) {
			Node node2d = (Node) nodeObj;
			disY = Math.min(node2d.y, disY);
			disX = Math.min(node2d.x, disX);
		}
		// for all the nodes
		for (Object nodeObj : graph2d.nodes) {
			Node node2d = (Node) nodeObj;
			// source
			DCoreCell cell = (DCoreCell) node2d.data;
			// init cell style
			cell.initCellStyle(isVertical);
			// adjust position, make all zero
			if (isVertical) {
				cell.setX(node2d.x - disX + offset_X);
				cell.setY(node2d.y - disY + offset_Y);
			} else {
				// Horizontal flow: layout y becomes cell x and layout x becomes cell y, undoing
				// the swap made when sizing.
				cell.setX(node2d.y - disY + offset_Y);
				cell.setY(node2d.x - disX + offset_X);
			}
			// Cells and links share one result map, keyed by their own keys.
			mapRet.put(cell.getKey(), cell);
		}

		// create all links
		for (Object objLink : graph2d.edges) {
			if (objLink instanceof Edge) {
				Edge link = (Edge) objLink;
				// link between the edge's source and target
				LayoutNode linkCell = createLink((LayoutNode) link.source.data, (LayoutNode) link.target.data);
				// add again as layout node
				mapRet.put(linkCell.getKey(), linkCell);
			}
		}

		return mapRet;
	}

	/**
	 * Returns null for a node of any other type; doLayout leaves such nodes out.
	 */
	public static DCoreCell createNewCell(DCoreCacheNode node, long lOpTime) {
		DCoreCell cell = null;
		// TODO this need for plug ins
		if (node.isMoClass(DCorePool.class)) {
			cell = new PoolCell(lOpTime, node);
		} else if (node.isMoClass(DCorePump.class)) {
			cell = new PumpCell(lOpTime, node);
		} else if (node.isMoClass(SVDCorePool.class)) {
			cell = new SVPoolCell(lOpTime, node);
		} else {
			return null;
		}
		return cell;
	}

	public LayoutNode createLink(LayoutNode src, LayoutNode dst) {
		return new PipeLink((DCoreCell) src, (DCoreCell) dst);
	}
}
