package com.telrito.dfc.gui.graph.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Lays a flow out in layers from a root node: the root, then the nodes one step away (its targets
 * or its sources), then the nodes two steps away, and so on. Subclasses say which nodes are at the
 * other end of a node and how a link between two nodes is made.
 */
public abstract class FlowLayouter {
	/** Distance between two layers, centre to centre. */
	public static final int LAYER_GAP = 110;
	/** Distance between two nodes of one layer, centre to centre. */
	public static final int NODE_GAP = 130;

	/**
	 * The nodes at the other end of the links of node oneEnd: its targets when getTargets is
	 * true, else its sources. Null or empty when there are none.
	 */
	public abstract Set<LayoutNode> getAnotherEnd(String oneEnd, boolean getTargets);

	/** A link from src to dst, or null when there is to be none. */
	public abstract LayoutNode createLink(LayoutNode src, LayoutNode dst);

	/**
	 * Places the root and every node reached from it, layer by layer, and makes the links met on
	 * the way. With blTop2Bottom the targets are followed and their layers come after the root
	 * (below it, or right of it when not vertical); otherwise the sources are followed and come
	 * before it. Nodes of a layer are spread across the flow, centred on the root. The root's
	 * centre goes to the centre of offset_Cell plus (offset_X, offset_Y); with no offset cell the
	 * whole layout is moved so that its top-left corner is at (offset_X, offset_Y).
	 *
	 * @return every node and link, by key
	 */
	public Map<String, LayoutNode> doLayoutOrg(LayoutNode rootNode, boolean blLayoutVertical, LayoutNode offset_Cell, double offset_X,
			double offset_Y, boolean blTop2Bottom) {
		Map<String, LayoutNode> mapRet = new TreeMap<String, LayoutNode>();
		List<List<LayoutNode>> layers = new ArrayList<List<LayoutNode>>();
		Set<String> seen = new HashSet<String>();
		List<LayoutNode> layer = new ArrayList<LayoutNode>();
		layer.add(rootNode);
		seen.add(rootNode.getKey());
		while (!layer.isEmpty()) {
			layers.add(layer);
			List<LayoutNode> next = new ArrayList<LayoutNode>();
			for (LayoutNode node : layer) {
				Set<LayoutNode> ends = getAnotherEnd(node.getKey(), blTop2Bottom);
				if (ends == null)
					continue;
				for (LayoutNode end : ends) {
					if (end == null)
						continue;
					LayoutNode link = blTop2Bottom ? createLink(node, end) : createLink(end, node);
					if (link != null && !mapRet.containsKey(link.getKey()))
						mapRet.put(link.getKey(), link);
					if (seen.add(end.getKey()))
						next.add(end);
				}
			}
			layer = next;
		}

		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		for (int iLayer = 0; iLayer < layers.size(); iLayer++) {
			List<LayoutNode> nodes = layers.get(iLayer);
			double main = (blTop2Bottom ? iLayer : -iLayer) * LAYER_GAP;
			for (int i = 0; i < nodes.size(); i++) {
				LayoutNode node = nodes.get(i);
				if (node instanceof DefaultCell)
					((DefaultCell) node).initCellStyle(blLayoutVertical);
				double cross = (i - (nodes.size() - 1) / 2.0) * NODE_GAP;
				double cx = blLayoutVertical ? cross : main;
				double cy = blLayoutVertical ? main : cross;
				node.setX(cx - node.getWidth() / 2.0);
				node.setY(cy - node.getHeight() / 2.0);
				minX = Math.min(minX, node.getX());
				minY = Math.min(minY, node.getY());
				mapRet.put(node.getKey(), node);
			}
		}

		double dx, dy;
		if (offset_Cell != null) {
			double refX = offset_Cell.getX() + offset_Cell.getWidth() / 2.0;
			double refY = offset_Cell.getY() + offset_Cell.getHeight() / 2.0;
			dx = refX + offset_X;
			dy = refY + offset_Y;
		} else {
			dx = offset_X - minX;
			dy = offset_Y - minY;
		}
		for (List<LayoutNode> nodes : layers) {
			for (LayoutNode node : nodes) {
				node.setX(node.getX() + dx);
				node.setY(node.getY() + dy);
			}
		}
		return mapRet;
	}
}
