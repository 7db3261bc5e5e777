/*
 * Holds a serializable snapshot of a flow cache: node sets, a map from node key to node, and
 * forward and reverse link maps. The constructor fills the fields from a DCoreCache, or with new
 * empty sorted collections when given null. The read methods return these collections directly,
 * and getAllLinks flattens the forward map into link objects. compareTo checks another snapshot
 * against this one in a fixed order (nodes, then forward links, then reverse links) and throws at
 * the first difference it finds.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Mini cache made up of cache nodes and link records.
 */
public class DCorePureCache implements Serializable {
	Set<DCoreCacheNode> _lastLayer = null;
	Set<DCoreCacheNode> _aloneNode = null;

	/**
	 * Maps a source key to its set of target keys, and _mapDst2Src maps the other way; getAllLinks
	 * reads only this forward map.
	 */
	Map<String, Set<String>> _mapSrc2Dst = null;
	Map<String, Set<String>> _mapDst2Src = null;

	/**
	 * Maps a node key to its node; getCacheNode looks nodes up by this key, and compareTo uses it
	 * to pair the nodes of two snapshots.
	 */
	Map<String, DCoreCacheNode> _mapCacheNode = null;

	public DCorePureCache(DCoreCache coreCache) {
		if (coreCache != null) {
			// With a source cache, each field takes whatever these calls return; with null, each
			// field gets its own empty TreeSet or TreeMap.
			_lastLayer = coreCache.getLastLayerClone();
			_aloneNode = coreCache.getAloneNodeClone();
			_mapSrc2Dst = coreCache._relCache.getAllSource2Target();
			_mapDst2Src = coreCache._relCache.getAllTarget2Source();
			_mapCacheNode = coreCache.getMapCachedNodes();
		}else {
			_lastLayer = new TreeSet<>();
			_aloneNode = new TreeSet<>();
			_mapSrc2Dst = new TreeMap<>();
			_mapDst2Src = new TreeMap<>();
			_mapCacheNode = new TreeMap<>();
		}
	}

	/**
	 * Get last layer nodes
	 * 
	 * @return
	 */
	public Set<DCoreCacheNode> getLastLayer() {
		return _lastLayer;
	}

	/**
	 * Get alone node list, whose are neither source nor target
	 * 
	 * @return
	 */
	public Set<DCoreCacheNode> getAloneNode() {
		return _aloneNode;
	}

	/**
	 * Returns null, not an empty set, when dst has no entry; getTarget behaves the same way for
	 * src.
	 */
	public synchronized Set<String> getSource(String dst) {
		return _mapDst2Src.get(dst);
	}

	public synchronized Set<String> getTarget(String src) {
		return _mapSrc2Dst.get(src);
	}

	/**
	 * A null or empty key returns null before the map is searched.
	 */
	public DCoreCacheNode getCacheNode(String sRDN) {
		if (ToolUtilities.isStringEmpty(sRDN)) {
			return null;
		}
		return _mapCacheNode.get(sRDN);
	}

	public Map<String, DCoreCacheNode> getAllCacheNodeMap() {
		return _mapCacheNode;
	}

	/**
	 * Builds one link for each source and target pair, in the map's iteration order; for example,
	 * {A:[B,C]} yields A->B and A->C.
	 */
	public List<DCoreSimpleLink> getAllLinks() {
		List<DCoreSimpleLink> lstLinks = new ArrayList<>();
		for (Map.Entry<String, Set<String>> entry : _mapSrc2Dst.entrySet()) {
			for (String dst : entry.getValue()) {
				lstLinks.add(new DCoreSimpleLink(entry.getKey(), dst));
			}
		}
		return lstLinks;
	}

	public Object getLinkInfo(String srcRDN, String dstRDN) {
		return null;
	}

    /**
     * If building the summary throws, for instance because a node set is null, this falls back to
     * Object.toString.
     */
    public String printString() {
        try {
            return "Alone Nodes : " + getAloneNode().size() + "\n" + "Last Layer : " + getLastLayer().size();
        } catch (Throwable err) {
            return toString();
        }
    }

	public void compareTo(DCorePureCache other) throws Exception {
		compareTo(other, true);
	}

	/**
	 * compare this to another.<br>
	 * throws if not equal, won't throw otherwise
	 * 
	 * @param other
	 * @param ignoreRTstatus
	 *            will ignore all runtime status if true
	 * @throws Exception
	 *             if not equals
	 */
	public void compareTo(DCorePureCache other, boolean ignoreRTstatus) throws Exception {
		// Equal sizes, plus every key of this map being found in other, mean both maps hold the
		// same keys, so a node that only other has is caught as well.
		if (this._mapCacheNode.size() != other._mapCacheNode.size()) {
			throw new Exception("Size does not equal");
		}
		for (String key : this._mapCacheNode.keySet()) {
			DCoreCacheNode thisNode = this._mapCacheNode.get(key);
			DCoreCacheNode otherNode = other._mapCacheNode.get(key);
			if (otherNode == null) {
				throw new Exception("Another node is null : " + thisNode.getName());
			}
			// Wraps the reported field difference with the text of both nodes.
			try {
				DCorePureCache.compareNode(thisNode, otherNode, ignoreRTstatus);
			} catch (Exception exp) {
				throw new Exception("Tow node is different : " + exp.getMessage() + "\nNode1 = " + thisNode.toString()
						+ "\nNode2 = " + otherNode.toString());
			}
		}
		if (_mapSrc2Dst.size() != other._mapSrc2Dst.size()) {
			throw new Exception("Size of 'Source to target' does not equal");
		}
		// A source that other lacks gives a null set, which compareStringSet rejects, so a key
		// mismatch also throws here.
		for (String src : this._mapSrc2Dst.keySet()) {
			Set<String> thisDst = this._mapSrc2Dst.get(src);
			Set<String> otherDst = other._mapSrc2Dst.get(src);
			try {
				compareStringSet(thisDst, otherDst);
			} catch (Exception exp) {
				throw new Exception("Found difference in target of '" + src + "' : " + exp.getMessage()
						+ "\nCollection 1 = " + ToolUtilities.logString(thisDst, false) + "\nCollection 2 = "
						+ ToolUtilities.logString(otherDst, false));
			}
		}
		if (_mapDst2Src.size() != other._mapDst2Src.size()) {
			throw new Exception("Size of 'Target to source does not equal");
		}
		for (String dst : this._mapDst2Src.keySet()) {
			Set<String> thisSrc = this._mapDst2Src.get(dst);
			Set<String> otherSrc = other._mapDst2Src.get(dst);
			try {
				compareStringSet(thisSrc, otherSrc);
			} catch (Exception exp) {
				throw new Exception("Found difference in source of '" + dst + "' : " + exp.getMessage()
						+ "\nCollection 1 = " + ToolUtilities.logString(thisSrc, false) + "\nCollection 2 = "
						+ ToolUtilities.logString(otherSrc, false));
			}
		}
	}

	/**
	 * Checks the fields in a fixed order and throws at the first mismatch, naming that field.
	 * Strings are compared with ToolUtilities.isStringEqual and the other fields with !=.
	 */
	public static void compareNode(DCoreCacheNode first, DCoreCacheNode second, boolean ignoreRTstatus)
			throws Exception {
		if (first == null || second == null) {
			throw new Exception("Can not compare 'null'");
		}
		if (ToolUtilities.isStringEqual(first.getName(), second.getName()) == false) {
			throw new Exception("Name is different");
		}
		if (first.getOpTimeMill() != second.getOpTimeMill()) {
			throw new Exception("OpTime is different");
		}
		if (first.getPeriod() != second.getPeriod()) {
			throw new Exception("Period is different");
		}
		if (ToolUtilities.isStringEqual(first.getDependenceRDN(), second.getDependenceRDN()) == false) {
			throw new Exception("Depend PSM is different");
		}
		if (ToolUtilities.isStringEqual(first.getDependJob(), second.getDependJob()) == false) {
			throw new Exception("Depend Job is different");
		}
		if (ToolUtilities.isStringEqual(first.getPsmClass(), second.getPsmClass()) == false) {
			throw new Exception("PSM class is different");
		}
		// The configuration fields above are always compared; the run status, result, finish time
		// and error fields below are compared only when ignoreRTstatus is false.
		if (ignoreRTstatus) {
			return;
		}
		if (first.getRunStatus() != second.getRunStatus()) {
			throw new Exception("Run status is different");
		}
		if (first.getLastRunResult() != second.getLastRunResult()) {
			throw new Exception("Last run result is different");
		}
		if (first.getLastRunFinishTime() != second.getLastRunFinishTime()) {
			throw new Exception("Last run finish time is different");
		}

		if (ToolUtilities.isStringEqual(first.getLastErrorMsg(), second.getLastErrorMsg()) == false) {
			throw new Exception("Last error message is different");
		}
		if (ToolUtilities.isStringEqual(first.getLastErrorDetail(), second.getLastErrorDetail()) == false) {
			throw new Exception("Last error detail is different");
		}
	}

	/**
	 * Checks containment both ways. For example, [A,B] against [A] throws for B in the first loop,
	 * and null on either side throws.
	 */
	public void compareStringSet(Set<String> first, Set<String> second) throws Exception {
		if (first == null || second == null) {
			throw new Exception("Can not compare null");
		}
		for (String aa : first) {
			if (second.contains(aa) == false) {
				throw new Exception("Can not find '" + aa + "' in other set");
			}
		}
		for (String bb : second) {
			if (first.contains(bb) == false) {
				throw new Exception("Can not find '" + bb + "' in this set");
			}
		}
	}
}
