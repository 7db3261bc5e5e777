/*
 * Builds one ETLCell per node of a job flow and lays the cells and their links out as a directed
 * graph. The constructor fills _mapAllCells, keyed by cell key, from the flow's node names.
 * getAnotherEnd resolves the neighbours of a named node through that map, so it needs the
 * constructor to have run first. doLayout takes the base class's layout result, drops the entry
 * node and its outgoing links, reruns positioning with draw2d's DirectedGraphLayout, and writes
 * the coordinates back into the same map it returns.
 */
package com.telrito.dfc.gui.job;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.FlowLayouter;
import com.telrito.dfc.gui.graph.base.LayoutEdge;
import com.telrito.dfc.gui.graph.base.LayoutNode;
import com.telrito.dfc.mgr.dataFlow.FlowCtrlNode;
import com.telrito.dfc.mgr.dataFlow.FlowTransitionConf;
import com.telrito.dfc.mgr.etl.TJob_Flow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.graph.DirectedGraph;
import org.eclipse.draw2d.graph.DirectedGraphLayout;
import org.eclipse.draw2d.graph.Edge;
import org.eclipse.draw2d.graph.Node;

/**
 * 根据JobFlow的流程定义创建及布局Cell和Link
 */
public class JobFlowLayouter extends FlowLayouter
{
	TJob_Flow _jobFlow = null;
	/**
	 * Cells by cell key, kept in key order; the map stays empty when the flow has no node names.
	 */
	Map<String, LayoutNode> _mapAllCells = new TreeMap<>();
	public JobFlowLayouter(TJob_Flow jobFlow)
	{
		_jobFlow = jobFlow;

		List<String> lstCtrlNodes = _jobFlow.getFlow().getNodeNames();
		if (ToolUtilities.isCollectionEmpty(lstCtrlNodes))
		{
			return;
		}
		for (String sNode : lstCtrlNodes)
		{
			FlowCtrlNode flowNode = _jobFlow.getFlow().getNodeByName(sNode);

			ETLCell cell = createCell(flowNode, _jobFlow);
			_mapAllCells.put(cell.getKey(), cell);
		}
	}

	public ETLCell createCell(FlowCtrlNode flowNode, TJob_Flow jobFlow)
	{
		return new ETLCell(flowNode, jobFlow);
	}

	public LayoutNode createLink(LayoutNode src, LayoutNode dst)
	{
		return new CellLink((ETLCell)src, (ETLCell)dst);
	}

	/**
	 * With isGetTopByBottom true, collects the cells named as next nodes by the transitions of
	 * oneEnd; otherwise collects the cells of the nodes that getLastNodes returns for oneEnd.
	 * Returns null rather than an empty set when there are no transitions or no such nodes, so
	 * callers must check for null.
	 */
	public Set<LayoutNode> getAnotherEnd(String oneEnd, boolean isGetTopByBottom)
	{
		Set<LayoutNode> setCells = new TreeSet<LayoutNode>();
		if (isGetTopByBottom)
		{
			FlowCtrlNode thisNode = this._jobFlow.getFlow().getNodeByName(oneEnd);
			// 层次遍历
			List<FlowTransitionConf> lstNextSteps = thisNode.getListTransition();
			if (ToolUtilities.isCollectionEmpty(lstNextSteps))
			{
				return null;
			}
			for (FlowTransitionConf nextStep : lstNextSteps)
			{
				// 找到对应的节点
				ETLCell etlCell = (ETLCell)_mapAllCells.get(nextStep.getNextNode());
				if (etlCell == null)
				{
					etlCell = this.createCell(null, this._jobFlow);
				}
				else
				{
					setCells.add(etlCell);
				}
			}
		}
		else
		{
			Map<String, FlowCtrlNode> mapSourceNode = this._jobFlow.getFlow().getLastNodes(this._jobFlow.getFlow().getNodeByName(oneEnd));
			if (ToolUtilities.isMapEmpty(mapSourceNode))
			{
				return null;
			}
			for (String sNodeName : mapSourceNode.keySet())
			{
				ETLCell etlCell = (ETLCell)_mapAllCells.get(sNodeName);
				setCells.add(etlCell);
			}
		}
		return setCells;
	}

	public Map<String, LayoutNode> doLayout(LayoutNode rootNode)
	{
		Map<String, LayoutNode> mapReturn = super.doLayoutOrg(rootNode, false, null, -50d, 50d, true);
		mapReturn.remove(rootNode.getKey());// 移除第一个入口默认节点,自己肯定找不到自己为target或source的边

		// 移除入口节点开始的边
		List<LayoutEdge> lstLinks = new ArrayList<>();

		Iterator<LayoutNode> itCells = mapReturn.values().iterator();
		while (itCells.hasNext())
		{
			DefaultCell cell = (DefaultCell)itCells.next();
			if (cell instanceof CellLink)
			{
				CellLink link = (CellLink)cell;
				// Any link whose source key is the root's key is removed from the result map
				// through the iterator, so the removed root leaves no edges behind.
				if (ToolUtilities.isStringEqual(link.getSourceKey(), rootNode.getKey()))
				{
					itCells.remove();
					continue;
				}
				else
				{
					lstLinks.add(link);
				}
			}
			cell.initCellStyle(false);
		}

		int offset_X = 15;
		int offset_Y = 15;

		DirectedGraph graph = new DirectedGraph();
		Map<String, LayoutNode> map = new TreeMap<String, LayoutNode>();
		Map<String, Node> nodes2d = new TreeMap<String, Node>();
		for (LayoutNode node : mapReturn.values())
		{
			if (node instanceof CellLink)
				continue;// 先处理节点

			Node node2d = new Node(node.getKey());
			node2d.setSize(new org.eclipse.draw2d.geometry.Dimension(56, 130));// 每个参考图形的宽和高
			nodes2d.put(node.getKey(), node2d);
			graph.nodes.add(node2d);
		}
		if (!ToolUtilities.isObjectEmpty(lstLinks))
		{
			for (LayoutEdge edge : lstLinks)
			{
				Node src = nodes2d.get(edge.getSourceKey());
				Node dst = nodes2d.get(edge.getTargetKey());
				// A link whose ends are not both plain cells in mapReturn gets no draw2d edge and
				// no new link.
				if (src == null || dst == null)
				{
					continue;
				}

				Edge e = new Edge(src, dst);
				graph.edges.add(e);

				LayoutNode srcNode = mapReturn.get(edge.getSourceKey());
				LayoutNode dstNode = mapReturn.get(edge.getTargetKey());

				// 添加边
				LayoutNode retLink = this.createLink(srcNode, dstNode);
				if (retLink instanceof DefaultCell)
				{
					DefaultCell cell = (DefaultCell)retLink;
					cell.initCellStyle();
				}
				map.put(retLink.getKey(), retLink);
			}
		}

		// 创建并运行布局
		DirectedGraphLayout layout = new DirectedGraphLayout();
		layout.visit(graph);

		for (Object nodeObj : graph.nodes)
		{
			Node node2d = (Node)nodeObj;
			LayoutNode retNode = mapReturn.get((String)node2d.data);// 更新原始节点的坐标
			if (retNode instanceof DefaultCell)
			{
				DefaultCell cell = (DefaultCell)retNode;
				cell.initCellStyle();
			}
			// draw2d ranks nodes from top to bottom. Putting its y into X and its x into Y turns
			// that into a left-to-right layout, which is then shifted by 15. A node at draw2d
			// (x=40, y=200) ends up at X=215, Y=55.
			retNode.setX(node2d.y + offset_X);
			retNode.setY(node2d.x + offset_Y);
			mapReturn.put(retNode.getKey(), retNode);
		}

		return mapReturn;
	}
}
