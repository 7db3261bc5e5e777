/*
 * Holds the static shape of a flow graph: nodes keyed by RDN, directed links as source/target
 * pairs, and two sets marking nodes that have an external input or an external output. Link
 * lookups scan the whole list, so findLink, hasSource and hasTarget cost time in proportion to the
 * number of links. combineCache merges another cache in, overwriting nodes with the same RDN and
 * skipping links whose source/target pair is already present.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.FlowLinkKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 纯粹的流程图缓存 不包含运行时信息
 *
 */
public class EFlowPureCache implements Serializable {

	private static final long	serialVersionUID	= 938140939204050575L;
	/**
	 * Only the node map is a concurrent map; the link list and the two marker sets are plain
	 * collections.
	 */
	ConcurrentHashMap<String, EFlowNode> _mapNode	= new ConcurrentHashMap<String, EFlowNode>();
	List<FlowLinkKey> _allLinks = new ArrayList<FlowLinkKey>();
	Set<String>	_hasExtSource = new HashSet<String>();
	Set<String>	_hasExtTarget = new HashSet<String>();

	public EFlowPureCache() {}

	/**
	 * Copies the nodes and links only; both external marker sets start empty.
	 */
	public EFlowPureCache(EFlowCache orgCache) {
		_mapNode.putAll(orgCache._mapNode);
		_allLinks.addAll(orgCache.getAllLinks());
	}

	/**
	 * Returns the live map, so changes made through it change this cache.
	 */
	public Map<String, EFlowNode> getAllNodes(){
		return _mapNode;
	}

	public void addNode(EFlowNode single){
		_mapNode.put(single.getRDN(), single);
	}

	public List<FlowLinkKey> getAllLinks(){
		return _allLinks;
	}

	/**
	 * Compares with isStringEqual and returns the first link that matches, or null.
	 */
	public FlowLinkKey findLink(String src,String dst){
		for(FlowLinkKey lnk:_allLinks){
			if (ToolUtilities.isStringEqual(lnk.getSrc(), src)
					&& ToolUtilities.isStringEqual(lnk.getDst(), dst)){
				return lnk;
			}
		}
		return null;
	}

	/**
	 * True when some link ends at the node, meaning the node has an incoming link.
	 */
	public boolean hasSource(String node){
		for(FlowLinkKey lnk:_allLinks){
			if (ToolUtilities.isStringEqual(lnk.getDst(), node)) return true;
		}
		return false;
	}

	/**
	 * True when some link starts at the node, meaning the node has an outgoing link.
	 */
	public boolean hasTarget(String node){
		for(FlowLinkKey lnk:_allLinks){
			if (ToolUtilities.isStringEqual(lnk.getSrc(), node)) return true;
		}
		return false;
	}

	/**
	 * Unlike combineCache, this adds the link without checking for an existing pair.
	 */
	public void addLink(FlowLinkKey lnk){
		_allLinks.add(lnk);
	}

	public ConcurrentHashMap<String, EFlowNode> getNodeMap() {
		return _mapNode;
	}

	public void setNodeMap(ConcurrentHashMap<String, EFlowNode> _mapNode) {
		this._mapNode = _mapNode;
	}

	public void setAllLinks(List<FlowLinkKey> _allLinks) {
		this._allLinks = _allLinks;
	}

	//----------------------------------------------------------
	//是否有外部输入源
	//----------------------------------------------------------
	public void setHasExtSource(String node,boolean hasExtSrc){
		// Adding a node that is already present, or removing one that is absent, leaves the set as
		// it was.
		if (hasExtSrc)
			_hasExtSource.add(node);
		else
			_hasExtSource.remove(node);
	}

	public boolean hasExtSource(String node){
		return _hasExtSource.contains(node);
	}
	//----------------------------------------------------------


	/**
	 * 是否有外部输出源
	 */
	public void setHasExtTarget(String node,boolean hasExtDst){
		if (hasExtDst)
			_hasExtTarget.add(node);
		else
			_hasExtTarget.remove(node);
	}

	public boolean hasExtTarget(String node){
		return _hasExtTarget.contains(node);
	}

	/**
	 * 将传入的cache合并到本组件中
	 * @param cache
	 */
	public void combineCache(EFlowPureCache cache){
		// Nodes from the incoming cache replace existing nodes with the same RDN.
		_mapNode.putAll(cache.getAllNodes());
		for(FlowLinkKey lnk:cache.getAllLinks()){
			// A link is added only if no link with the same source and target exists. Other fields
			// of the skipped link are dropped.
			if (findLink(lnk.getSrc(), lnk.getDst())==null){
				addLink(lnk);
			}
		}
		_hasExtSource.addAll(cache._hasExtSource);
		_hasExtTarget.addAll(cache._hasExtTarget);
	}

}
