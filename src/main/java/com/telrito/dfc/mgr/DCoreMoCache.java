package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.datacore.DCoreBase;

/**
 * In-memory cache of Data Collection Core nodes, keyed by node key.
 */
public class DCoreMoCache {

	/**
	 * The cache of the nodes. key: RDN, value : the node
	 */
	Map<String, DCoreCacheNode> _mapCacheNode = new TreeMap<String, DCoreCacheNode>();

	public DCoreMoCache() {
	}

	public synchronized void clear() {
		this._mapCacheNode.clear();
	}

	/**
	 * A TreeMap with natural ordering throws on a null key, so empty input returns null first.
	 */
	public synchronized DCoreCacheNode getCacheNode(String sRDN) {
		if (ToolUtilities.isStringEmpty(sRDN)) {
			return null;
		}
		return _mapCacheNode.get(sRDN);
	}

	/**
	 * Put a node to the cache.
	 * 
	 * @param node
	 *            the node to put to cache
	 */
	public synchronized void addNode(DCoreCacheNode node, DCoreBase mo) {
		// Keyed by node.getKey(). A node with the same key replaces the previous one.
		this._mapCacheNode.put(node.getKey(), node);
	}

	/**
	 * Remove a node from the cache.
	 * 
	 * @param sRDN
	 *            the RDN of the node to be removed
	 * @return the removed node. null if not found.
	 */
	public synchronized DCoreCacheNode removeNode(String sRDN) {
		// Lookup and removal by RDN find a node only when its key equals that RDN.
		if (ToolUtilities.isStringEmpty(sRDN)) {
			return null;
		}
		DCoreCacheNode rmNode = this._mapCacheNode.remove(sRDN);
		return rmNode;
	}

	/**
	 * Update the node cached according to its key.
	 */
	public synchronized void updateNode(DCoreCacheNode newNode, DCoreBase newMo) {
		this.addNode(newNode, newMo);
	}

	/**
	 * The number of the nodes cached
	 */
	public synchronized int size() {
		return _mapCacheNode.size();
	}

	/**
	 * Returns a copy sorted by key. Changes to it do not reach the cache.
	 */
	public synchronized Map<String, DCoreCacheNode> getMapCachedNodes() {
		return new TreeMap<String, DCoreCacheNode>(_mapCacheNode);
	}

	/**
	 * Snapshot in key order, safe to iterate while the cache changes.
	 */
	public synchronized List<DCoreCacheNode> getDCoreNodes() {
		return new ArrayList<DCoreCacheNode>(_mapCacheNode.values());
	}

}
