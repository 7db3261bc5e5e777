/*
 * Lays out a flow graph held in SVFlowPureCache by running the inherited FlowLayouter from a
 * synthetic root. The constructor indexes the cache's last-layer and standalone nodes by RDN.
 * getAnotherEnd links those indexed nodes to the virtual root key and otherwise follows the
 * cache's source and target sets. createLink turns a node pair into an SVEdge carrying the cache's
 * SVLink data. layoutSVFlow is the static entry point; it removes the root's key from the result.
 */
package com.telrito.dfc.SubjectView.graph;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.SVFlowPureCache;
import com.telrito.dfc.gui.DataCoreLayer.DCoreCell;
import com.telrito.dfc.gui.DataCoreLayer.PoolCell;
import com.telrito.dfc.gui.graph.base.FlowLayouter;
import com.telrito.dfc.gui.graph.base.LayoutNode;
import com.telrito.dfc.mgr.DCoreCacheNode;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCorePool;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVLink;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class SVFlowLayouter extends FlowLayouter {
	/**
	 * A later node with the same RDN replaces an earlier one in this TreeMap.
	 */
	Map<String, DCoreCacheNode> _firstLayerNodes = null;// 所有最后一层的节点，以RDN作为key,存储DCoreCacheNode,单独的节点也放在这里面
	DCoreRoot _flowRoot = null;
	SVFlowPureCache _flowCache = null;
	final static String VIRTUAL_ROOT = "VIRTUAL_ROOT";

	/**
	 * A PoolCell keyed VIRTUAL_ROOT with empty style setup, giving the layout a single start above
	 * the first-layer nodes; createLink never draws edges to it.
	 */
	LayoutNode _virtualRoot = new PoolCell() {

		@Override
		public void initCellStyle(boolean blVertical) {
		}

		@Override
		public String getKey() {
			return VIRTUAL_ROOT;
		}
	};

	public SVFlowLayouter(DCoreRoot svFlowRoot, SVFlowPureCache coreCache) {
		_flowRoot = svFlowRoot;
		_flowCache = coreCache;
		_firstLayerNodes = new TreeMap<>();
		Collection<DCoreCacheNode> lstNodes = new ArrayList<>();
		lstNodes.addAll(_flowCache.getLastLayer());
		// Standalone nodes are added after the last layer, so on a duplicate RDN the standalone
		// node's entry wins.
		lstNodes.addAll(_flowCache.getAloneNode());
		for (DCoreCacheNode node : lstNodes)
			_firstLayerNodes.put(node.getRDN(), node);
	}

	public LayoutNode createLink(LayoutNode src, LayoutNode dst) {
		// 虚拟根节点不生成连线
		if (src == _virtualRoot || dst == _virtualRoot)
			return null;
		// linkMo is null when the cache holds no link for this key pair; setMoInfo then clears the
		// edge's key and flags.
		SVLink linkMo = _flowCache.getLink(src.getKey(), dst.getKey());
		// 创建一条新的连接
		SVEdge newLink = new SVEdge((DCoreCell) src, (DCoreCell) dst);
		newLink.setMoInfo(linkMo);
		return newLink;
	}

	// 返回该节点的上游或下游节点
	public Set<LayoutNode> getAnotherEnd(String oneEnd, boolean isGetTopByBottom) {
		Set<DCoreCacheNode> retNode = new TreeSet<DCoreCacheNode>();
		Set<LayoutNode> setRet = new TreeSet<LayoutNode>();
		if (isGetTopByBottom) {// 通过底层获取顶层
			if (_firstLayerNodes.containsKey(oneEnd)) {// 如果就是最下层节点 ，把virtualroot加入返回值
				setRet.add(_virtualRoot);
				return setRet;
			}
			Set<String> setRDN = _flowCache.getTarget(oneEnd);
			if (ToolUtilities.isCollectionEmpty(setRDN))
				return null;
			for (String rdn : setRDN)
				retNode.add(_flowCache.getCacheNode(rdn));
		} else {
			if (ToolUtilities.isStringEqual(oneEnd, VIRTUAL_ROOT)) {// 如果就是VIRTUAL_ROOT，返回第一层的所有节点
				retNode.addAll(_firstLayerNodes.values());
			} else {
				Set<String> setRDN = _flowCache.getSource(oneEnd);
				if (ToolUtilities.isCollectionEmpty(setRDN))
					return null;
				for (String rdn : setRDN)
					retNode.add(_flowCache.getCacheNode(rdn));
			}
		}
		if (ToolUtilities.isCollectionEmpty(retNode))
			return null;

		for (DCoreCacheNode coreNode : retNode) {
			// Each neighbor becomes a new cell stamped with the flow root's op time, so repeated
			// queries return fresh cell objects.
			setRet.add(createNewCell(coreNode, _flowRoot.getOpTimeMill()));
		}
		return setRet;
	}

	/**
	 * 布局
	 */
	public static Map<String, LayoutNode> layoutSVFlow(DCoreRoot coreRoot, SVFlowPureCache coreCache,
			boolean isLayoutVertical) throws RemoteException, Exception {
		Collection<LayoutNode> lstNodes = new ArrayList();
		Map<String, LayoutNode> mapReturn = new TreeMap<>();

		SVFlowLayouter layouter = new SVFlowLayouter(coreRoot, coreCache);
		// Layout starts from the virtual root; removing its key leaves only real node keys in the
		// returned map.
		mapReturn =layouter.doLayoutOrg(layouter._virtualRoot, isLayoutVertical, null, 0, 0,false);
		mapReturn.remove(VIRTUAL_ROOT);		
		return mapReturn;
	}

	public static DCoreCell createNewCell(DCoreCacheNode node, long lOpTime) {
		DCoreCell cell = null;
		// Only SVDCorePool nodes become cells; any other model class yields null.
		if (node.isMoClass(SVDCorePool.class))
			return new SVPoolCell(lOpTime, node);
		return null;
	}

}
