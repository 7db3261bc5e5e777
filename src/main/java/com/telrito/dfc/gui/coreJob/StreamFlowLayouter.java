/*
 * Adapts a data-core flow cache to the generic FlowLayouter by answering neighbour queries in
 * getAnotherEnd and building links in createLink. A synthetic pool cell keyed VIRTUAL_ROOT is
 * placed above the cache's last-layer and standalone nodes, so the layout has a single start
 * point. layoutFlow starts from that cell and removes its entry from the result. Each neighbour is
 * wrapped in a new StreamCell stamped with the root's operation time.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DataCoreLayer.DCoreCell;
import com.telrito.dfc.gui.DataCoreLayer.PipeLink;
import com.telrito.dfc.gui.DataCoreLayer.PoolCell;
import com.telrito.dfc.gui.DataCoreLayer.StreamCell;
import com.telrito.dfc.gui.graph.base.FlowLayouter;
import com.telrito.dfc.gui.graph.base.LayoutNode;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePureCache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class StreamFlowLayouter extends FlowLayouter {
	
	public StreamFlowLayouter(DCoreRoot tmpFlowRoot,DCorePureCache coreCache){
		_flowRoot=tmpFlowRoot;
		_flowCache=coreCache;
		// Keyed by RDN, so a node found in both the last layer and the standalone set is stored
		// once.
		_firstLayerNodes=new TreeMap<String,DCoreCacheNode>();
		Collection<DCoreCacheNode> lstNodes=new ArrayList<DCoreCacheNode>();
		lstNodes.addAll(_flowCache.getLastLayer());
		lstNodes.addAll(_flowCache.getAloneNode());
	for (DCoreCacheNode node:lstNodes){
			_firstLayerNodes.put(node.getRDN(), node);
		}
	};
	
	Map<String,DCoreCacheNode> _firstLayerNodes=null;
	DCoreRoot _flowRoot=null;
	DCorePureCache _flowCache=null;
	final static String VIRTUAL_ROOT="VIRTUAL_ROOT";
	LayoutNode _virtualRoot=new PoolCell(){
		public String getKey() {
			return VIRTUAL_ROOT;
		};
		public void initCellStyle(boolean blVertical){};
	};
	public LayoutNode createLink(LayoutNode src, LayoutNode dst) {
		// Returning null for any link that touches the virtual root means no pipe is drawn to the
		// synthetic cell.
		if ((src==_virtualRoot)||(dst==_virtualRoot)) return null;
		return new PipeLink((DCoreCell)src,(DCoreCell)dst);
	};

	/**
	 * When isGetTopByBottom is true, a first-layer RDN has only the virtual root as its neighbour,
	 * and any other RDN uses the cache's targets. When it is false, VIRTUAL_ROOT yields all
	 * first-layer nodes, and any other RDN uses the cache's sources. The method returns null when
	 * there are no neighbours.
	 */
	public Set<LayoutNode> getAnotherEnd(String oneEnd, boolean isGetTopByBottom) {
		// TreeSet orders the nodes and drops duplicates by their natural ordering.
		Set<DCoreCacheNode> retNode=new TreeSet<DCoreCacheNode>();
		Set<LayoutNode> setRet=new TreeSet<LayoutNode>();
		if (isGetTopByBottom){
			if (_firstLayerNodes.containsKey(oneEnd)) {
				setRet.add(_virtualRoot);
				return setRet;
			}
			Set<String> setRDN=_flowCache.getTarget(oneEnd);
			if (ToolUtilities.isCollectionEmpty(setRDN)) return null;
			for (String rdn:setRDN) retNode.add(_flowCache.getCacheNode(rdn));
		}else{
			if (ToolUtilities.isStringEqual(oneEnd, VIRTUAL_ROOT)){
				retNode.addAll(_firstLayerNodes.values());
			}else{
				Set<String> setRDN=_flowCache.getSource(oneEnd);
				if (ToolUtilities.isCollectionEmpty(setRDN)) return null;
				for (String rdn:setRDN) retNode.add(_flowCache.getCacheNode(rdn));
			}
		}
		if (ToolUtilities.isCollectionEmpty(retNode)) return null;
		for (DCoreCacheNode coreNode:retNode){
			setRet.add(createNewCell(coreNode,_flowRoot.getOpTimeMill()));
		}
		return setRet;
	};
	
	public static Map<String,LayoutNode> layoutFlow(DCoreRoot coreRoot,DCorePureCache coreCache,boolean isLayoutVertical) throws RemoteException, Exception{
		List<Object> lstPut=new ArrayList<Object>();
		Map<String,List<Object>> mapParents=new TreeMap<String, java.util.List<Object>>();
		StreamFlowLayouter layouter=new StreamFlowLayouter(coreRoot,coreCache);
		Map<String,LayoutNode> mapReturn=layouter.doLayoutOrg(layouter._virtualRoot, isLayoutVertical,null,0,0,false);
		// The virtual root entry is removed so callers receive only real flow cells.
		mapReturn.remove(VIRTUAL_ROOT);
		return mapReturn;
	}
	
	public static DCoreCell createNewCell(DCoreCacheNode node,long lOpTime){
		DCoreCell cell;
		cell=new StreamCell(lOpTime, node);
		return cell;
	}

}
