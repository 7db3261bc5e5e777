/*
 * Lays out a temporary data-core flow by feeding a generic flow layouter from a core cache. A
 * placeholder root sits above every top-layer node, so the layout starts from one node. The
 * layouter then calls getAnotherEnd to walk neighbours, wrapping each cache node in a new pump or
 * pool cell. layoutTmpFlow runs the layout from that placeholder and then drops it from the
 * result.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DataCoreLayer.DCoreCell;
import com.telrito.dfc.gui.DataCoreLayer.PipeLink;
import com.telrito.dfc.gui.DataCoreLayer.PoolCell;
import com.telrito.dfc.gui.DataCoreLayer.PumpCell;
import com.telrito.dfc.gui.graph.base.FlowLayouter;
import com.telrito.dfc.gui.graph.base.LayoutNode;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePureCache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.datacore.DCorePump;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class TmpFlowLayouter extends FlowLayouter {



	/**
	 * Keyed by RDN and filled from the cache's last layer plus its alone nodes; a repeated RDN
	 * keeps the node added last.
	 */
	Map<String, DCoreCacheNode> _firstLayerNodes = null; //最上层的元器件
	DCoreRoot _flowRoot = null; //关联的数据核心根节点。
	DCorePureCache _flowCache  = null; //关联的数据核心


	final static String VIRTUAL_ROOT = "VIRTUAL_ROOT";

	/**
	 * Placeholder pool cell with no style whose key is VIRTUAL_ROOT; it joins all top-layer nodes
	 * into one tree.
	 */
	LayoutNode _virtualRoot = new PoolCell() {

		@Override
		public void initCellStyle(boolean blVertical) {
			
		}

		@Override
		public String getKey() {
			return VIRTUAL_ROOT;
		}
		
		
	}; //虚拟跟

	public TmpFlowLayouter(DCoreRoot tmpFlowRoot, DCorePureCache coreCache) {

		_flowRoot = tmpFlowRoot;
		_flowCache = coreCache;
		_firstLayerNodes = new TreeMap<String, DCoreCacheNode>();

		Collection< DCoreCacheNode > lstNodes = new ArrayList<>();
		lstNodes.addAll( _flowCache.getLastLayer() );
		lstNodes.addAll( _flowCache.getAloneNode() );

		for (DCoreCacheNode node : lstNodes) {
			_firstLayerNodes.put(node.getRDN(), node);
		}
	}

	
	/**
	 * Returns null for any link that touches the placeholder root, so it gets no pipe; other nodes
	 * must be DCoreCell.
	 */
	public LayoutNode createLink(LayoutNode src, LayoutNode dst) {
		//虚拟根不参与连线
		if( src == _virtualRoot || dst == _virtualRoot ) return null;
		return new PipeLink((DCoreCell)src, (DCoreCell)dst );
	}

	/**
	 * With the flag set, a top-layer RDN maps to the placeholder root, and any other RDN maps to
	 * its getTarget nodes. Without the flag, the placeholder key yields all top-layer nodes, and
	 * any other RDN yields its getSource nodes. Returns null when nothing is found.
	 */
	public Set<LayoutNode > getAnotherEnd(String oneEnd, boolean isGetTopByBottom ){
		Set < DCoreCacheNode > retNode = new TreeSet< DCoreCacheNode>();
		Set< LayoutNode > setRet = new TreeSet< LayoutNode >();
		if( isGetTopByBottom ) {
			if( _firstLayerNodes.containsKey(oneEnd) ) {
				setRet.add( _virtualRoot );
				return setRet;
			} else  {
				Set<String> setRDN = _flowCache.getTarget(oneEnd);
				if( ToolUtilities.isCollectionEmpty(setRDN)) return null;
				for (String rdn : setRDN) {
					retNode.add(_flowCache.getCacheNode(rdn));
				}
			}
		} else {
			// 源的RDN就是虚拟根，返回最上层的元素
			if (ToolUtilities.isStringEqual(oneEnd, VIRTUAL_ROOT)) {
				retNode.addAll(_firstLayerNodes.values());
			} else {
				Set<String> setRDN = _flowCache.getSource(oneEnd);
				if( ToolUtilities.isCollectionEmpty(setRDN)) return null;
				for (String rdn : setRDN) {
					retNode.add(_flowCache.getCacheNode(rdn));
				}
			}
		} 
		if( ToolUtilities.isCollectionEmpty(retNode)) return null;
		for (DCoreCacheNode coreNode : retNode) {
			// Each call builds fresh cells stamped with the flow root's op time.
			setRet.add(createNewCell(coreNode, _flowRoot.getOpTimeMill()));
		}
		return setRet;
	}

	public static Map<String, LayoutNode> layoutTmpFlow(DCoreRoot coreRoot, DCorePureCache coreCache,
			boolean isLayoutVertical) throws RemoteException, Exception {
		new ArrayList<>();
		new TreeMap<>();

		TmpFlowLayouter layouter = new TmpFlowLayouter(coreRoot, coreCache);
		Map<String, LayoutNode> mapReturn = layouter.doLayoutOrg(layouter._virtualRoot, isLayoutVertical, null, 0, 0, false);
		
		// Removes the placeholder root so callers get only real cells.
		mapReturn.remove(VIRTUAL_ROOT);

		return mapReturn;
	}

	public static DCoreCell createNewCell(DCoreCacheNode node, long lOpTime) {
		DCoreCell cell = null;
		// Pump nodes become PumpCell; every other node becomes PoolCell.
		if (node.isMoClass(DCorePump.class)) {
			cell = new PumpCell(lOpTime, node);
		} else {
			cell = new PoolCell(lOpTime, node);
		}
		return cell;
	}

}
