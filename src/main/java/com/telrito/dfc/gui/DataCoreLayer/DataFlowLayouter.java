/*
 * Lays out data-core flow graphs and returns the placed node cells and link cells. The static
 * entry points get nodes and links from the data-core interface or from callers, wrap each node in
 * a cell, and build a layouter over a key-to-cell map and a link list. The constructor indexes
 * links by "source->target" and builds source-to-targets and target-to-sources sets, which
 * getAnotherEnd reads. doLayout sizes each cell, runs draw2d's DirectedGraphLayout, creates one
 * link cell per usable edge, and copies the computed positions back. doLayoutOrg defers to the
 * base layouter.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.common.util.NodePath;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.SvPsmJobLink;
import com.telrito.dfc.SubjectView.graph.SVEdge;
import com.telrito.dfc.SubjectView.graph.SVPoolCell;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.FlowLayouter;
import com.telrito.dfc.gui.graph.base.LayoutEdge;
import com.telrito.dfc.gui.graph.base.LayoutNode;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCoreSimpleLink;
import com.project.gui.common.GuiUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCorePool;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCorePump;

import org.eclipse.draw2d.graph.DirectedGraph;
import org.eclipse.draw2d.graph.DirectedGraphLayout;
import org.eclipse.draw2d.graph.Edge;
import org.eclipse.draw2d.graph.Node;

/**
 * 用于流程图自动布局，返回布局后的节点及连线
 */
public class DataFlowLayouter extends FlowLayouter {
	/**
	 * Holds the constructor's map reference as-is, keyed by node key; link source and target keys
	 * are looked up here.
	 */
	Map<String, LayoutNode> _allNodes = null;
	/**
	 * Links keyed "source->target"; two links with the same endpoints collapse to the last one
	 * added. Stays null when the constructor gets no links.
	 */
	Map<String, LayoutEdge> _allLink = null;

	public static final String LINK_KEY_SEP = "->";

	/**
	 * Source key to the nodes it links to, and the reverse below; built only when links exist,
	 * otherwise null.
	 */
	Map<String, Set<LayoutNode>> _src2Dst = null;
	Map<String, Set<LayoutNode>> _dst2Src = null;

	public DataFlowLayouter(Map allNodes, Collection<LayoutEdge> allLink) {
		_allNodes = allNodes;
		// With no links the three link maps stay null; doLayout and getAnotherEnd test _allLink
		// for emptiness before touching them.
		if (ToolUtilities.isObjectEmpty(allLink))
			return;
		_allLink = new TreeMap<>();
		for (LayoutEdge edge : allLink) {
			_allLink.put(edge.getSourceKey() + LINK_KEY_SEP + edge.getTargetKey(), edge);
		}

		// 分析源和目的所连接的端点
		_src2Dst = new TreeMap<String, Set<LayoutNode>>();
		_dst2Src = new TreeMap<String, Set<LayoutNode>>();
		// A set is created for each endpoint key even when the node at the other end is not in
		// _allNodes, so a key whose links all dangle maps to an empty set. TreeSet without a
		// comparator requires LayoutNode instances to be mutually comparable.
		for (LayoutEdge edge : allLink) {
			Set<LayoutNode> setDst = _src2Dst.get(edge.getSourceKey());
			if (setDst == null) {
				setDst = new TreeSet<LayoutNode>();
				_src2Dst.put(edge.getSourceKey(), setDst);
			}
			LayoutNode dstNode = _allNodes.get(edge.getTargetKey());
			if (dstNode != null)
				setDst.add(dstNode);

			Set<LayoutNode> setSrc = _dst2Src.get(edge.getTargetKey());
			if (setSrc == null) {
				setSrc = new TreeSet<LayoutNode>();
				_dst2Src.put(edge.getTargetKey(), setSrc);
			}
			LayoutNode srcNode = _allNodes.get(edge.getSourceKey());
			if (srcNode != null)
				setSrc.add(srcNode);
		}
	}

	@Override
	public Map<String, LayoutNode> doLayoutOrg(LayoutNode rootNode, boolean blLayoutVertical, LayoutNode offset_Cell, double offset_X, double offset_Y,
			boolean blTop2Bottom) {
		return super.doLayoutOrg(rootNode, blLayoutVertical, offset_Cell, offset_X, offset_Y, blTop2Bottom);
	}

	/**
	 * Sizes each cell from its label: a 200-pixel label gives min(max(w,200),140)=140, and a
	 * 30-pixel label on a 50-wide cell gives 50, which is raised to the 80 minimum; height gets 8
	 * pixels of padding.
	 */
	public Map<String, LayoutNode> doLayout(boolean blLayoutVertical, LayoutNode offset_Cell, double offset_X, double offset_Y, boolean blTop2Bottom) {
		DirectedGraph graph = new DirectedGraph();
		Map<String, LayoutNode> map = new TreeMap<String, LayoutNode>();
		Map<String, Node> nodes2d = new TreeMap<String, Node>();
		for (LayoutNode node : _allNodes.values()) {
			// The key becomes the draw2d node's data, which is how laid-out nodes are mapped back
			// to cells after visit.
			Node node2d = new Node(node.getKey());
			int txtWidth = GuiUtil.getTextWidth(node.getCellLabel(), false);
			int cellWidth = Math.min(Math.max(node.getWidth(), txtWidth), 140);
			cellWidth = Math.max(cellWidth, 80);
			int cellHeight = node.getHeight() + 8;
			node2d.x = 0;
			node2d.y = 0;
			// For horizontal layout width and height are swapped, so the graph is ranked in
			// rotated space and the axes are swapped back when positions are copied out.
			node2d.width = blLayoutVertical ? cellWidth : cellHeight;
			node2d.height = blLayoutVertical ? cellHeight : cellWidth;
			nodes2d.put(node.getKey(), node2d);
			graph.nodes.add(node2d);
		}

		if (!ToolUtilities.isObjectEmpty(_allLink)) {
			for (LayoutEdge edge : _allLink.values()) {
				Node src = nodes2d.get(edge.getSourceKey());
				Node dst = nodes2d.get(edge.getTargetKey());
				// Links whose endpoints are not both known cells are left out of the graph and get
				// no link cell.
				if (src == null || dst == null)
					continue;
				graph.edges.add(new Edge(src, dst));

				// 为该连线创建线路节点并加入结果
				LayoutNode srcNode = _allNodes.get(edge.getSourceKey());
				LayoutNode dstNode = _allNodes.get(edge.getTargetKey());
				// createLink casts both ends to DCoreCell, so every node given to this layouter
				// must be one.
				LayoutNode retLink = createLink(srcNode, dstNode);
				if (retLink instanceof DefaultCell) {
					DefaultCell cell = (DefaultCell) retLink;
					cell.initCellStyle(blLayoutVertical);
				}
				// Link cells and node cells share the one result map.
				map.put(retLink.getKey(), retLink);
			}
		}

		DirectedGraphLayout layout = new DirectedGraphLayout();
		// Assigns x and y to every node in the graph.
		layout.visit(graph);

		for (Object nodeObj : graph.nodes) {
			Node node2d = (Node) nodeObj;
			LayoutNode retNode = _allNodes.get((String) node2d.data);
			if (retNode instanceof DefaultCell) {
				DefaultCell cell = (DefaultCell) retNode;
				cell.initCellStyle(blLayoutVertical);
			}
			// Vertical copies positions directly; horizontal swaps them, so with node2d x=40,
			// y=120 and offsets 30,30 the cell lands at X=150, Y=70.
			if (blLayoutVertical) {
				retNode.setX((int) (node2d.x + offset_X));
				retNode.setY((int) (node2d.y + offset_Y));
			} else {
				retNode.setX((int) (node2d.y + offset_X));
				retNode.setY((int) (node2d.x + offset_Y));
			}
			map.put(retNode.getKey(), retNode);
		}
		return map;
	}

	/**
	 * Recovers the original edge by the same "source->target" key; SvPsmJobLink edges become
	 * SVEdge carrying that link's info, all others a PipeLink. doLayout calls it only after
	 * confirming _allLink is not empty.
	 */
	public LayoutNode createLink(LayoutNode src, LayoutNode dst) {
		LayoutEdge edge = _allLink.get(src.getKey() + LINK_KEY_SEP + dst.getKey());
		if (edge instanceof SvPsmJobLink) {
			SVEdge svEdge = new SVEdge((DCoreCell) src, (DCoreCell) dst);
			svEdge.setMoInfo((SvPsmJobLink) edge);
			return svEdge;
		}
		return new PipeLink((DCoreCell) src, (DCoreCell) dst);
	}

	/**
	 * Linear scan of all links: true returns the targets of links leaving oneEnd, false the
	 * sources of links entering it. Returns null when there are no links, whereas getAnotherEnd
	 * returns an empty set.
	 */
	public Set<LayoutNode> getAnotherEnd_old(String oneEnd, boolean isGetTopByBottom) {
		if (ToolUtilities.isObjectEmpty(_allLink))
			return null;
		Set<LayoutNode> srcNodes = new TreeSet<LayoutNode>();

		for (LayoutEdge link : _allLink.values()) {
			if (isGetTopByBottom) {
				if (ToolUtilities.isStringEqual(link.getSourceKey(), oneEnd)) {
					LayoutNode srcNode = _allNodes.get(link.getTargetKey());
					if (srcNode != null)
						srcNodes.add(srcNode);
				}
			} else {
				if (ToolUtilities.isStringEqual(link.getTargetKey(), oneEnd)) {
					LayoutNode srcNode = _allNodes.get(link.getSourceKey());
					if (srcNode != null)
						srcNodes.add(srcNode);
				}
			}
		}
		return srcNodes;
	}

	/**
	 * Map lookup against the sets built in the constructor; true gives targets of oneEnd, false
	 * gives its sources. The stored set itself is returned, so changing it changes the index; an
	 * unknown key or no links gives a new empty set.
	 */
	public Set<LayoutNode> getAnotherEnd(String oneEnd, boolean getTargetBySource) {
		Set<LayoutNode> setRet = null;
		if (!ToolUtilities.isObjectEmpty(_allLink)) {
			if (getTargetBySource)
				setRet = _src2Dst.get(oneEnd);
			else
				setRet = _dst2Src.get(oneEnd);
		}
		if (setRet == null)
			return new TreeSet<LayoutNode>();
		return setRet;
	}

	/**
	 * Check order matters: a node that is a DCorePool or EFlowNodeMo becomes a PoolCell before the
	 * pump and SV pool checks. Any other class gives null, and callers skip nulls.
	 */
	public static DCoreCell createNewCell(DCoreCacheNode node, long lOpTime) {
		DCoreCell cell = null;
		if (node.isMoClass(DCorePool.class) || node.isMoClass(EFlowNodeMo.class)) {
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

	/**
	 * isRootTarget true fetches all sources of the root, false all its targets, and the base
	 * layout's top-to-bottom flag is the opposite of isRootTarget. isRootOffset passes the root as
	 * the offset cell. Nodes of classes createNewCell rejects are dropped, but their links are
	 * kept.
	 */
	public static Map<String, LayoutNode> layoutSource(DCoreCell rootCell, long lOpTime, boolean isLayoutVertical, boolean isRootTarget, boolean isRootOffset)
			throws RemoteException, Exception {

		List<LayoutEdge> allLinks = new ArrayList<LayoutEdge>();
		Map<String, DCoreCell> allCells = new TreeMap<String, DCoreCell>();
		Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> allSources = isRootTarget ? dfcutil.getDfcIntf().getAllDCoreSource(rootCell.getKey())
				: dfcutil.getDfcIntf().getAllDCoreTargets(rootCell.getKey());

		// If the reply or its node list is null, the layouter is built over an empty cell map and
		// link list.
		if (allSources != null && allSources.left != null) {
			if (!ToolUtilities.isCollectionEmpty(allSources.right)) {
				allLinks.addAll(allSources.right);
			}

			for (DCoreCacheNode node : allSources.left) {
				DCoreCell oneCell = createNewCell(node, lOpTime);
				if (oneCell != null)
					allCells.put(oneCell.getKey(), oneCell);
			}
		}

		DataFlowLayouter layouter = new DataFlowLayouter(allCells, allLinks);
		if (isRootOffset)
			return layouter.doLayoutOrg(rootCell, isLayoutVertical, rootCell, 0, 0, !isRootTarget);
		else
			return layouter.doLayoutOrg(rootCell, isLayoutVertical, null, 0, 0, !isRootTarget);
	}

	/**
	 * Same flow as layoutSource but only with the root's direct sources, no offset cell and the
	 * flag false.
	 */
	public static Map<String, LayoutNode> layoutDirectSource(DCoreCell rootCell, long lOpTime, boolean isLayoutVertical) throws RemoteException, Exception {

		List<LayoutEdge> allLinks = new ArrayList<LayoutEdge>();
		Map<String, DCoreCell> allCells = new TreeMap<String, DCoreCell>();
		Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> allSources = dfcutil.getDfcIntf().getDirectSource(rootCell.getKey());

		if (allSources != null && allSources.left != null) {
			if (!ToolUtilities.isCollectionEmpty(allSources.right)) {
				allLinks.addAll(allSources.right);
			}

			for (DCoreCacheNode node : allSources.left) {
				DCoreCell oneCell = createNewCell(node, lOpTime);
				if (oneCell != null)
					allCells.put(oneCell.getKey(), oneCell);
			}
		}

		DataFlowLayouter layouter = new DataFlowLayouter(allCells, allLinks);
		return layouter.doLayoutOrg(rootCell, isLayoutVertical, null, 0, 0, false);

	}

	/**
	 * Builds a graph of the first path key's direct sources, each linked into it by RDN, plus
	 * every path node chained in order. For path [A,B,C] that gives s->A for each source s of A,
	 * then A->B and B->C. A one-key path adds no chain links. A null path returns null.
	 */
	public static Map<String, LayoutNode> layoutTroubleShooting(DCoreCell rootCell, NodePath<String> path, long lOpTime, boolean isLayoutVertical)
			throws RemoteException, Exception {

		List<LayoutEdge> allLinks = new ArrayList<LayoutEdge>();
		Map<String, DCoreCell> allCells = new TreeMap<String, DCoreCell>();
		if (path == null)
			return null;
		String sourceRoot = path.get(0);
		Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> allSources = null;
		List<DCoreCacheNode> srcNodes = dfcutil.getDfcIntf().getDCoreSource(sourceRoot);
		List<DCoreSimpleLink> links = new ArrayList<DCoreSimpleLink>();

		// A null or empty source list is replaced with a new list so the path nodes can be
		// appended to it.
		if (ToolUtilities.isObjectEmpty(srcNodes)) {
			srcNodes = new ArrayList<DCoreCacheNode>();
		} else {
			for (DCoreCacheNode src : srcNodes) {
				links.add(new DCoreSimpleLink(src.getRDN(), sourceRoot));
			}
		}
		allSources = new Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>>(srcNodes, links);

		DCoreCacheNode srcNode = null;
		DCoreCacheNode dstNode = null;
		// The first node only seeds srcNode; each later node links from the previous one and then
		// becomes the new previous.
		for (String sKey : path) {
			DCoreCacheNode node = dfcutil.getDfcIntf().getDCoreCacheNode(sKey);
			srcNodes.add(node);
			if (srcNode == null) {
				srcNode = node;
				continue;
			}
			dstNode = node;
			links.add(new DCoreSimpleLink(srcNode.getKey(), dstNode.getKey()));
			srcNode = dstNode;
		}

		if (allSources != null && allSources.left != null) {
			if (!ToolUtilities.isCollectionEmpty(allSources.right)) {
				allLinks.addAll(allSources.right);
			}

			for (DCoreCacheNode node : allSources.left) {
				DCoreCell oneCell = createNewCell(node, lOpTime);
				if (oneCell != null)
					allCells.put(oneCell.getKey(), oneCell);
			}
		}

		DataFlowLayouter layouter = new DataFlowLayouter(allCells, allLinks);
		return layouter.doLayoutOrg(rootCell, isLayoutVertical, null, 0, 0, false);

	}

	/**
	 * Uses 30-pixel offsets on both axes.
	 */
	public static Map<String, LayoutNode> doFlowLayout(List<DCoreCacheNode> allNodes, List<LayoutEdge> allLinks, long flowOptime, boolean blLayoutVertical) {
		return doFlowLayout(allNodes, allLinks, flowOptime, blLayoutVertical, 30, 30);
	}

	/**
	 * Every node is wrapped as a PoolCell whatever its class, unlike createNewCell.
	 */
	public static Map<String, LayoutNode> doFlowLayout(List<DCoreCacheNode> allNodes, List<LayoutEdge> allLinks, long flowOptime, boolean blLayoutVertical,
			int offsetX, int offsetY) {
		List<DCoreCell> lstCells = new ArrayList<DCoreCell>();
		for (DCoreCacheNode node : allNodes) {
			DCoreCell oneCell = new PoolCell(flowOptime, node);
			lstCells.add(oneCell);
		}

		return doFlowCellLayout(lstCells, allLinks, flowOptime, blLayoutVertical, offsetX, offsetY);
	}

	/**
	 * Cells with duplicate keys keep the last one. It lays out through doLayout (draw2d) rather
	 * than doLayoutOrg, with no offset cell and the flag true.
	 */
	public static Map<String, LayoutNode> doFlowCellLayout(Collection<DCoreCell> allCells, Collection<LayoutEdge> allLinks, long flowOptime, boolean blLayoutVertical,
			int offsetX, int offsetY) {
		final Map mapNodes = new TreeMap<String, DCoreCell>();
		final List<LayoutEdge> allEdges = new ArrayList<LayoutEdge>();
		if (!ToolUtilities.isCollectionEmpty(allLinks)) {
			allEdges.addAll(allLinks);
		}

		for (DCoreCell cell : allCells) {
			mapNodes.put(cell.getKey(), cell);
		}

		DataFlowLayouter layouter = new DataFlowLayouter(mapNodes, allEdges);
		return layouter.doLayout(blLayoutVertical, null, offsetX, offsetY, true);
	}
}
