/*
 * Keeps an in-memory graph of child nodes and links for each DFP, builds and saves that graph
 * against the managed-object store, and maps it onto a core flow of jobs. Graphs are DFPCache
 * objects in _cache, keyed by DFP RDN. getDfpCache builds one on a miss through createDfpCache,
 * stamps its visit time and trims the map once it grows past MAX_CACHE_SIZE. Per-RDN locks from
 * _dfpLock guard builds, saves and event updates, and the OnEvt handlers patch only graphs that
 * are already cached. map2CoreFlow locks the core flow, deletes core links the DFP tree does not
 * back, expands DFP copies, creates MainJob, EntryJob and ExitJob nodes and links, then resolves
 * the links collected through PSM references. Status queries fold the pool states of a DFP's nodes
 * and copies into one code through calcMultipleStatus.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.StringLock.LockObject;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.DeadCycleException;
import com.telrito.dfc.mgr.FlowCacheIntf;
import com.telrito.dfc.mgr.FlowLinkKey;
import com.telrito.dfc.mgr.FlowMgr;
import com.telrito.dfc.mgr.FlowNodeKey;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.component.CmpVerifyResult;
import com.telrito.dfc.mgr.dfcMgr;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McNotFoundException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.InOPNameValue;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.DFlowPattern.DFPatternRoot;
import modeldef.com.telrito.dfc.DFlowPattern.DfpFolder;
import modeldef.com.telrito.dfc.DFlowPattern.Relation_Psm;
import modeldef.com.telrito.dfc.Relation_Folder2Mo;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PSMRef;
import modeldef.com.telrito.dfc.mda.PsmMirror;

public class DFPatternMgr extends BaseMgr {
	/**
	 * Singleton holder, filled on the first getInstance call.
	 */
	private static DFPatternMgr _instance = null;

	public static final String LOG = "DFPatternMgr";

	/**
	 * Creates the manager on the first call and returns that same instance afterwards; the
	 * constructor is private, so this is the only way to get one.
	 */
	public static DFPatternMgr getInstance() {
		if (_instance == null) {
			_instance = new DFPatternMgr();
		}
		return _instance;
	}

	private DFPatternMgr() {
	}

	// {DFP_RDN->DFPCache}
	volatile Map<String, DFPCache> _cache = new TreeMap<String, DFPCache>();

	/**
	 * Lock table keyed by DFP RDN, built with a default wait of 30000. Nested calls such as
	 * rebuildCache → removeCache → getDfpCache → createDfpCache take the same RDN lock more than
	 * once on one thread.
	 */
	StringLock _dfpLock = new StringLock(30000);

	/**
	 * Gets the lock for one DFP RDN using the table's default wait, and declares TimeoutException
	 * for the case where it cannot be got. Callers release it through unlock in a finally block.
	 */
	protected LockObject lock(String dfpRDN) throws TimeoutException {
		return _dfpLock.lockDN(dfpRDN);
	}

	protected LockObject lock(String dfpRDN, long timeout) throws TimeoutException {
		return _dfpLock.lockDN(dfpRDN, timeout);
	}

	/**
	 * Accepts null so that finally blocks can call it even when lock(...) failed before assigning,
	 * as in OnEvtPimDeleted, where the variable starts as null.
	 */
	protected void unlock(LockObject lock) {
		if (lock != null) {
			lock.unlockIfExist();
		}
	}

	/**
	 * Model object of the DFP class. Event handlers compare model RDNs against it so they can
	 * ignore objects outside the DFP model.
	 */
	volatile Model _dfPatternModel = null;

	/**
	 * Looks up the model id for the DFP class name and loads that model once. The method is
	 * synchronized, so concurrent first callers fetch it a single time. The connection is released
	 * in finally. A failed lookup leaves the field null, so the next call tries again.
	 */
	public synchronized Model getDFlowPatternModel() throws McException {
		if (_dfPatternModel == null) {
			MDMgrConn moMgr = getMoMgr();
			try {
				String modelRDN = moMgr.getModelMgr()
						.getMOIDByClassName(MDUtil.getClassNameForMo(DFP.class));
				_dfPatternModel = (Model) moMgr.getMO(modelRDN);
			} finally {
				releaseMoMgr(moMgr);
			}
		}
		return _dfPatternModel;
	}

	/**
	 * Memoized root object. DFPs created with no parent are placed under it.
	 */
	volatile DFPatternRoot _dfRoot = null;

	/**
	 * 获得具有唯一实例且不允许删除的根对象
	 *
	 * @return
	 */
	public synchronized DFPatternRoot getDFPatternRoot() {
		// On first use, loads every root object. If there is none, one is created. If there are
		// several, all are deleted except the last in list order, so that exactly one remains.
		if (_dfRoot == null) {
			MDMgrConn moMgr = null;
			try {
				moMgr = getMoMgr();
				List lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(DFPatternRoot.class));
				if (lstRoot == null || lstRoot.isEmpty()) {
					_dfRoot = new DFPatternRoot();
					_dfRoot = (DFPatternRoot) createMo(_dfRoot);
				} else {
					// Example: a list of three roots deletes the first two and keeps the third.
					while (lstRoot.size() > 1) {
						DFPatternRoot dirtyRoot = (DFPatternRoot) lstRoot.remove(0);
						deleteMo(dirtyRoot.getRDN());
					}
					_dfRoot = (DFPatternRoot) lstRoot.get(0);
				}
			} catch (Throwable err) {
				// Wraps any failure, checked or not, so the method declares no checked exceptions.
				throw new RuntimeException(err);
			} finally {
				releaseMoMgr(moMgr);
			}
		}
		return _dfRoot;
	}

	/**
	 * Config key read once, into MAX_CACHE_SIZE.
	 */
	public static final String CONF_MAX_CACHE_SIZE = "com.telrito.dfp.max.cache.size";

	public DFP createDFPattern(DFP dfPattern) throws Exception {
		// A DFP with an empty PDN is placed under the root object. The object returned by createMo
		// is what the caller gets back.
		if (ToolUtilities.isStringEmpty(dfPattern.getPDN())) {
			dfPattern.setPDN(getDFPatternRoot().getRDN());
		}
		dfPattern = (DFP) createMo(dfPattern);
		return dfPattern;
	}

	public DFP updateDFPattern(DFP dfPattern) throws Exception {
		DFP newDFP = null;
		// Updates under the DFP's lock. DFP_MO_MODIFIED is fired only after the lock is released
		// and only if updatePSM returned. The event carries the argument's RDN and the RDN of its
		// PDN.
		LockObject lock = lock(dfPattern.getRDN());
		try {
			newDFP = (DFP) mdaMgr.getInstance().updatePSM(dfPattern, true);
		} finally {
			unlock(lock);
		}

		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DFP_MO_MODIFIED,
				new Object[] { dfPattern.getRDN(), DNParser.getRDN(dfPattern.getPDN()) });
		return newDFP;
	}

	public DFP importDfpMo(DFP dfp) throws Exception {
		// Matches on name through getDfpByName, which queries the guid attribute. On a miss the
		// DFP is created. On a hit, the stored PDN and ID are copied onto the incoming object, so
		// the update targets the existing DFP.
		DFP exist = getDfpByName(dfp.getName());
		if (exist == null) {
			return createDFPattern(dfp);
		} else {
			dfp.setPDN(exist.getPDN());
			dfp.setID(exist.getID());
			return updateDFPattern(dfp);
		}
	}

	public void importDfpLink(String dfpRdn, List<DfpLinkExt> links) throws Exception {
		LockObject lock = lock(dfpRdn);
		try {
			// Rebuilds the graph first, so name lookups see what is stored. The ends of each link
			// are then resolved by name. A missing end flagged as a reference gets a PSMRef under
			// this DFP, found or created. Any other missing end stops the import with an
			// exception, and links already created earlier in the loop stay in place.
			DFPCache cache = rebuildCache(dfpRdn);
			for (DfpLinkExt link : links) {
				String srcName = link.getSrc();
				MOKey src = cache.findNode(srcName);
				if (src == null) {
					if (link.isSrcRef()) {
						src = DFPNodeUtil.createPsmRefKey(getOrCreatePsmRefByName(srcName, dfpRdn));
					} else {
						throw new Exception("Source node does not exist : '" + srcName + "' : "
								+ link.getSrc() + "->" + link.getDst());
					}
				}

				String dstName = link.getDst();
				// An entry with an empty target still passes through the source step above, so a
				// source-only entry can create a PSMRef without creating a link.
				if (ToolUtilities.isStringEmpty(dstName)) {
					continue;
				}

				MOKey dst = cache.findNode(dstName);
				if (dst == null) {
					if (link.isDstRef()) {
						dst = DFPNodeUtil.createPsmRefKey(getOrCreatePsmRefByName(dstName, dfpRdn));
					} else {
						throw new Exception("Target node does not exist : " + dstName);
					}
				}
				// A link is created only when the graph has no src→dst link yet. The isVirtual
				// flag is passed through as given.
				if (null == cache.findLink(src.getRdn(), dst.getRdn())) {
					createLink(dfpRdn, src.getRdn(), dst.getRdn(), link.isVirtual());// 连线
				}
			}
		} finally {
			unlock(lock);
		}
	}

	public void deleteDFPattern(String sRDN) throws Exception {
		// Empty input is ignored after normalizing to an RDN.
		sRDN = DNParser.getRDN(sRDN);
		if (ToolUtilities.isStringEmpty(sRDN))
			return;

		ManagedData existMo = null;
		LockObject lock = lock(sRDN);
		try {
			// clearDfpCache runs before deleteMo because it lists descendant DFPs by querying the
			// store. The DFP's own map entry is removed once more after the delete, still under
			// its lock.
			clearDfpCache(sRDN, true);
			existMo = deleteMo(sRDN);

			synchronized (_cache) {
				_cache.remove(sRDN);
			}
		} finally {
			unlock(lock);
		}
	}

	/**
	 * Read once at class load from the config key, with a default of 100.
	 */
	public static final int MAX_CACHE_SIZE = MppContext.getInt(CONF_MAX_CACHE_SIZE, 100);

	/**
	 * Number of entries that one trim removes.
	 */
	public static final int CLEAR_CACHE_BUFFER = 20;

	private void _tryClearOldCache() {
		// Does nothing until the map holds more than MAX_CACHE_SIZE entries. For example, 101
		// entries against the default limit drops to 81.
		synchronized (_cache) {
			if (_cache.size() <= MAX_CACHE_SIZE)
				return;

			List<Pair<String, Long>> lst = new ArrayList<Pair<String, Long>>();
			for (Map.Entry<String, DFPCache> ent : _cache.entrySet()) {
				lst.add(new Pair<String, Long>(ent.getKey(), ent.getValue().getVisitTime()));
			}

			// The comparator negates compareLong, so visit times are sorted in the reverse of
			// compareLong's order. The first CLEAR_CACHE_BUFFER entries of that order are the ones
			// removed below.
			Collections.sort(lst, new Comparator<Pair<String, Long>>() {
				@Override
				public int compare(Pair<String, Long> o1, Pair<String, Long> o2) {
					if (o1 == null || o2 == null)
						return 0;

					return -1 * ToolUtilities.compareLong(o1.right, o2.right);
				}
			});

			// Removes at most CLEAR_CACHE_BUFFER entries and stops early if the list is shorter. A
			// caller that has just fetched a graph still holds that object even if its entry is
			// removed here.
			for (int i = 0; i < CLEAR_CACHE_BUFFER && i < lst.size(); ++i) {
				Pair<String, Long> pair = lst.get(i);
				_cache.remove(pair.left);
			}
		}
	}

	// clear all cache
	public void clearAllCache() {
		// Drops every cached graph without taking the per-DFP locks. Later getDfpCache calls
		// rebuild each graph on demand.
		synchronized (_cache) {
			_cache.clear();
		}
	}

	// 移除DFP的缓存
	public void clearDfpCache(String dfpRdn, boolean clearChild) throws Exception {
		// Removes this DFP's entry. When clearChild is set, it also removes the entries of all
		// descendants found by getAllChildDFP, each under its own lock. DFPs whose copyFromPSM is
		// set are not in that list.
		removeCache(dfpRdn);
		if (clearChild) {
			List<DFP> allChild = getAllChildDFP(dfpRdn);
			if (ToolUtilities.isObjectEmpty(allChild)) {
				return;
			}
			for (DFP child : allChild) {
				removeCache(child.getRDN());
			}
		}
	}

	public DFPCache getDfpCacheIfExist(String dfpRDN) throws Exception {
		// Read-only lookup. It never builds a graph or updates the visit time, so event handlers
		// can skip DFPs that are not cached. Returns null for an empty RDN or a miss.
		dfpRDN = DNParser.getRDN(dfpRDN);
		if (ToolUtilities.isStringEmpty(dfpRDN))
			return null;
		DFPCache cache = null;
		synchronized (_cache) {
			cache = _cache.get(dfpRDN);
		}
		return cache;
	}

	public Map<String, DFPCache> getAllCache() {
		// Returns a copy of the map so callers can iterate while other threads change _cache. The
		// DFPCache values are the same objects the map holds.
		TreeMap map;
		synchronized (_cache) {
			map = new TreeMap<String, DFPCache>(_cache);
		}
		return map;
	}

	public void removeCache(String dfpRDN) throws TimeoutException {
		// Takes the DFP lock before removing, so the removal waits for any build or update of that
		// DFP already in progress.
		LockObject lock = lock(dfpRDN);
		try {
			synchronized (_cache) {
				_cache.remove(dfpRDN);
			}
		} finally {
			unlock(lock);
		}
	}

	public DFPCache rebuildCache(String dfpRDN) throws Exception {
		// Forces a fresh read from the store. After the entry is dropped, getDfpCache misses,
		// calls createDfpCache and stores the new graph, all under one hold of the DFP lock.
		LockObject lock = lock(dfpRDN);
		try {
			removeCache(dfpRDN);
			return getDfpCache(dfpRDN);
		} finally {
			unlock(lock);
		}
	}

	public DFP getDfpByName(String dfpName) {
		ManagedData mo = null;
		// Looks up a single object by guid. Any lookup failure returns null, the same as no match.
		// A match that is not a DFP throws, reporting the name clash.
		try {
			mo = queryUniqMo("guid", dfpName);
		} catch (Throwable exp) {
			return null;
		}
		if (mo == null)
			return null;
		if (mo instanceof DFP) {
			return (DFP) mo;
		}
		throw new RuntimeException("Name is duplicated with other object" + mo);
	}

	/**
	 * Is to return root DFP of PSM
	 * 
	 * @param psmDfpRdn
	 * @return
	 * @throws McException
	 */
	public String getSourceDfpOfPsm(String psmDfpRdn) throws McException {
		// Returns the RDN itself when given a DFP, and null when nothing is found. For any other
		// object, it first follows copyFromPSM one step to the object copied from, when set, and
		// then returns that object's parentDFP.
		ManagedData mo = getMo(psmDfpRdn);
		if (mo == null)
			return null;
		if (mo instanceof DFP)
			return mo.getRDN();

		/// 是PSM副本
		if (!ToolUtilities.isStringEmpty(PIMBase.getCopyFromPSM(mo))) {
			mo = getMo(PIMBase.getCopyFromPSM(mo));
		}
		return PIMBase.getParentDFP(mo);
	}

	/**
	 * 获得DFP对应的Cache
	 * 
	 * @param dfpRDN
	 * @return
	 * @throws Exception
	 */
	public DFPCache getDfpCache(String dfpRDN) throws Exception {
		// Main entry point for graphs. Normalizes the RDN, returns null when it is empty, and
		// builds and stores the graph on a miss.
		dfpRDN = DNParser.getRDN(dfpRDN);
		if (ToolUtilities.isStringEmpty(dfpRDN))
			return null;

		DFPCache cache = null;
		synchronized (_cache) {
			cache = _cache.get(dfpRDN);
		}
		if (cache == null) {
			cache = createDfpCache(dfpRDN);
			saveToCache(dfpRDN, cache);
		}

		// Each hit or build stamps the visit time that _tryClearOldCache sorts on, and then a trim
		// is attempted.
		cache.setVisitTime(System.currentTimeMillis());
		_tryClearOldCache();
		return cache;
	}

	/**
	 * 组合成一个Cache, 用于检查作用
	 * 
	 * @param dfpRDN
	 * @return
	 * @throws Exception
	 */
	public DFPCache buildVirutalCombinedCache(String dfpRDN) throws Exception {
		// Builds a temporary graph that is never put into _cache. It merges this DFP's nodes and
		// links with those of every descendant DFP. It then adds virtual links from each owner to
		// the nodes its graph reports as first-layer or alone, and from nodes reported as
		// last-layer or alone back to the owner. deleteDirtyLink uses this graph to decide which
		// core links are supported.
		DFPCache cmbCache = new DFPCache();
		DFPCache cache = getDfpCache(dfpRDN);

		// 组合当前层次结构
		cmbCache.getNodeMap().putAll(cache.getNodeMap());
		cmbCache.getLstLinks().addAll(cache.getLstLinks());

		// 创建虚拟关联线
		for (MOKey node : cache.getAllNodes()) {
			if (cmbCache.isFirstLayer(node.getRdn()) || cmbCache.isAlone(node.getRdn())) {
				// 第一层创建虚拟连线
				cmbCache.getLstLinks().add(new DfpLink(dfpRDN, node.getRdn()));
			}

			// 创建虚拟的尾部连线
			if (cmbCache.isLastLayer(node.getRdn()) || cmbCache.isAlone(node.getRdn())) {
				cmbCache.getLstLinks().add(new DfpLink(node.getRdn(), dfpRDN));
			}
		}

		// The DFP itself becomes a node, so the virtual links to and from its RDN have both ends
		// present in the combined graph.
		DfpKey thisDfpKey = new DfpKey((DFP) getMo(dfpRDN));
		cmbCache.putNode(thisDfpKey);

		/// 组合下层DFP的级联关系
		List<DFP> children = getAllChildDFP(dfpRDN);
		if (children != null) {
			for (DFP childDfp : children) {
				DFPCache childCch = getDfpCache(childDfp.getRDN());
				cmbCache.getNodeMap().putAll(childCch.getNodeMap());
				cmbCache.getLstLinks().addAll(childCch.getLstLinks());

				for (MOKey childNode : childCch.getAllNodes()) {
					if (childCch.isFirstLayer(childNode.getRdn())
							|| childCch.isAlone(childNode.getRdn())) {
						// 第一层创建虚拟连线
						cmbCache.getLstLinks().add(new DfpLink(childDfp.getRDN(), childNode.getRdn()));
					}

					if (childCch.isLastLayer(childNode.getRdn())
							|| childCch.isAlone(childNode.getRdn())) {
						cmbCache.getLstLinks().add(new DfpLink(childNode.getRdn(), childDfp.getRDN()));
					}
				}
			}
		}
		return cmbCache;
	}

	protected void saveToCache(String dfpRDN, DFPCache cache) {
		// Stores under the normalized RDN. Empty keys are dropped, so the map never holds an empty
		// key.
		dfpRDN = DNParser.getRDN(dfpRDN);
		if (ToolUtilities.isStringEmpty(dfpRDN))
			return;
		synchronized (_cache) {
			_cache.put(dfpRDN, cache);
		}
	}

	/**
	 * 是否为DFP的叶子节点, 即是否包含childDFP
	 * 
	 * @param dfpRDN
	 * @return
	 * @throws McException
	 */
	public boolean isDfpLeaf(String dfpRDN) throws McException {
		// True when the store counts zero or fewer DFP children directly under this RDN.
		return getChildDfpCount(dfpRDN) <= 0;
	}

	/**
	 * 获得子DFP的数量
	 * 
	 * @param dfpRDN
	 * @return
	 * @throws McException
	 */
	public int getChildDfpCount(String dfpRDN) throws McException {
		// Counts only objects of the DFP class directly under the RDN, through a connection
		// released in finally.
		MDMgrConn moMgr = getMoMgr();
		try {
			return moMgr.getChildCount(dfpRDN, MDUtil.getClassNameForMo(DFP.class), null, false, null,
					null);
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * 只获得PSM，没有子DFP
	 * 
	 * @param moMgr
	 * @param dfpRDN
	 * @return
	 * @throws McValidationException
	 * @throws McException
	 */
	public List<ManagedData> getChildPsm_Simple(MDMgrConn moMgr, String dfpRDN)
			throws McValidationException, McException {
		// Fetches PIM-base objects whose parentDFP attribute equals the RDN, loading only the
		// listed attributes. Each result is passed through fillInstanceIcon, so an empty userIcon
		// is filled from its template chain. Matching is on the parentDFP attribute, not on the
		// tree position.
		List<ManagedData> lstRet = new ArrayList<ManagedData>();
		// 获得生产的全部PSM实例
		Set<String> setAttrs = new TreeSet<String>();
		setAttrs.add("guid");
		setAttrs.add("tmpltID");
		setAttrs.add("parentDFP");
		setAttrs.add("userIcon");
		setAttrs.add("mirrorSource");
		NameValuePair nvDFP = new NameValuePair("parentDFP", dfpRDN);
		List<ManagedData> lstPsm = getChildMos_LimitAttribute(moMgr, null,
				MDUtil.getClassNameForMo(PIMBase.class), nvDFP, null, setAttrs, false, true);
		for (ManagedData psm : lstPsm) {
			lstRet.add(fillInstanceIcon(moMgr, psm));
		}
		return lstRet;
	}

	/**
	 * 只获得PSM，没有子DFP
	 * 
	 * @param moMgr
	 * @param dfpRDNs
	 * @return
	 * @throws McValidationException
	 * @throws McException
	 */
	public List<ManagedData> getChildPsm_Simple(MDMgrConn moMgr, Collection<String> dfpRDNs)
			throws McValidationException, McException {
		// Same as the single-RDN form, but runs one query with an IN filter over all the given
		// RDNs. The collection is copied into a list for the filter.
		List<ManagedData> lstRet = new ArrayList<ManagedData>();
		// 获得生产的全部PSM实例
		Set<String> setAttrs = new TreeSet<String>();
		setAttrs.add("guid");
		setAttrs.add("tmpltID");
		setAttrs.add("parentDFP");
		setAttrs.add("userIcon");
		setAttrs.add("mirrorSource");
		NameValuePair nvDFP = new InOPNameValue("parentDFP",
				new ArrayList<String>(dfpRDNs));
		List<ManagedData> lstPsm = getChildMos_LimitAttribute(moMgr, null,
				MDUtil.getClassNameForMo(PIMBase.class), nvDFP, null, setAttrs, false, true);
		for (ManagedData psm : lstPsm) {
			lstRet.add(fillInstanceIcon(moMgr, psm));
		}
		return lstRet;
	}

	/**
	 * 获得PSM引用对象
	 * 
	 * @param moMgr
	 * @param dfpRDNs
	 * @return
	 * @throws Exception
	 */
	public List<PsmRefKey> getChildPsmRefKeys(MDMgrConn moMgr, Collection<String> dfpRDNs)
			throws Exception {
		// 获得全部PSM引用
		Set<String> attrsRef = new TreeSet<String>();
		attrsRef.add("name");
		attrsRef.add("relatePSM");
		attrsRef.add("relatePsmModelRdn");
		// PSMRef objects are matched on PDN, so each RDN is expanded to its full DN first. Each
		// match becomes a PsmRefKey carrying name, relatePSM and relatePsmModelRdn.
		List<String> fullDNs = new ArrayList<String>();
		for (String dfpRDN : dfpRDNs) {
			fullDNs.add(getDN(dfpRDN));
		}
		NameValuePair nvDFP = new InOPNameValue("PDN", fullDNs);
		List<ManagedData> lstPsmRef = getChildMos_LimitAttribute(moMgr, null,
				MDUtil.getClassNameForMo(PSMRef.class), nvDFP, null, attrsRef, false, true);

		List<PsmRefKey> lstPsmRefKey = new ArrayList<PsmRefKey>();
		for (ManagedData mo : lstPsmRef) {
			PsmRefKey key = DFPNodeUtil.createPsmRefKey((PSMRef) mo);
			lstPsmRefKey.add(key);
		}
		return lstPsmRefKey;
	}

	public String getInstanceIcon(MDMgrConn moMgr, ManagedData mo) throws McException {
		// Returns userIcon when it is set. Otherwise it recurses into the template named by
		// tmpltID, climbing the chain until an object has an icon or has no template. Example: an
		// instance with no icon → template T1 with no icon → T2 with icon X yields X.
		String icon = MDUtil.getAttrString(mo, "userIcon", null);
		if (ToolUtilities.isStringEmpty(icon) && !ToolUtilities.isStringEmpty(CPIMBase.getTmpltID(mo))) {
			return getInstanceIcon(moMgr, moMgr.getMO(CPIMBase.getTmpltID(mo)));
		}
		return icon;
	}

	public ManagedData fillInstanceIcon(MDMgrConn moMgr, ManagedData mo) throws McException {
		// Clones before setting the icon, so the object passed in keeps its empty userIcon.
		// Objects that already have an icon, or that have no template, are returned as they are.
		if (ToolUtilities.isStringEmpty(CPIMBase.getUserIcon(mo))
				&& !ToolUtilities.isStringEmpty(CPIMBase.getTmpltID(mo))) {
			String icon = getInstanceIcon(moMgr, mo);
			ManagedData newMo = (ManagedData) mo.clone();
			CPIMBase.setUserIcon(newMo, icon);
			return newMo;
		}
		return mo;
	}

	/**
	 * 只获得子DFP
	 * 
	 * @param moMgr
	 * @param dfpRDN
	 * @return
	 * @throws McValidationException
	 * @throws McException
	 */
	public List<ManagedData> getChildDfp_Simple(MDMgrConn moMgr, String dfpRDN)
			throws McValidationException, McException {
		// Returns direct DFP children, loaded with only guid, tmpltID, copyFromPSM and copies.
		Set<String> setAttrs = new TreeSet<String>();
		setAttrs.add("guid");
		setAttrs.add("tmpltID");
		setAttrs.add("copyFromPSM");
		setAttrs.add("copies");
		return getChildMos_LimitAttribute(moMgr, dfpRDN, MDUtil.getClassNameForMo(DFP.class),
				setAttrs, true);
	}

	/**
	 * 创建DFP缓存, 获得DFP下对应子节点的二级关联关系
	 *
	 * @param dfpRDN
	 * @return
	 * @throws McException
	 * 
	 */
	public DFPCache createDfpCache(String dfpRDN)
			throws McValidationException, McException, TimeoutException {
		// Builds a graph from the store under the DFP lock, in four steps: direct child DFPs that
		// are not copies, then child PSM instances, then PSMRefs, then Relation_Psm links. Nodes
		// are added before links because a link is kept only when both of its ends are known
		// nodes. Returns null for an empty RDN.
		dfpRDN = DNParser.getRDN(dfpRDN);
		if (ToolUtilities.isStringEmpty(dfpRDN))
			return null;

		LockObject lock = lock(dfpRDN);
		try {
			DFPCache cache = new DFPCache();
			MDMgrConn moMgr = getMoMgr();
			try {
				DFP dfp = (DFP) moMgr.getMO(dfpRDN);
				// 子块的键值对
				// 获得全部子块, 只包含RDN
				List<ManagedData> lstDfp = getChildDfp_Simple(moMgr, dfpRDN);
				for (ManagedData mo : lstDfp) {
					if (mo instanceof DFP && !DFP.isDfpCopy(mo)) {
						DfpKey key = DFPNodeUtil.createDfpKey((DFP) mo);
						cache.putNode(key);
					}
				}

				// 获得生产的全部PSM实例
				List<ManagedData> lstPsm = getChildPsm_Simple(moMgr, dfpRDN);
				for (ManagedData mo : lstPsm) {
					// Objects of DFP type in this result are skipped. Child DFPs enter only
					// through the step above, which leaves out copies.
					if (mo instanceof DFP)
						continue;
					cache.putNode(DFPNodeUtil.createPsmKey(mo));
				}

				// 获得全部PSM引用
				Set<String> attrsRef = new TreeSet<String>();
				attrsRef.add("name");
				attrsRef.add("relatePSM");
				attrsRef.add("relatePsmModelRdn");
				List<ManagedData> lstPsmRef = getChildMos_LimitAttribute(moMgr, dfpRDN,
						MDUtil.getClassNameForMo(PSMRef.class), attrsRef, false);
				for (ManagedData mo : lstPsmRef) {
					PsmRefKey key = DFPNodeUtil.createPsmRefKey((PSMRef) mo);
					cache.putNode(key);
				}

				// 获得关联关系
				List<ManagedData> lstRel = moMgr.getChildMOList(dfpRDN,
						MDUtil.getClassNameForMo(Relation_Psm.class));
				for (ManagedData mo : lstRel) {
					Relation_Psm rel = (Relation_Psm) mo;
					// A link with src or dst outside the nodes gathered above counts as dirty. It
					// is logged, deleted from the store and left out of the graph.
					if (!cache.containsKey(rel.getSrc()) || !cache.containsKey(rel.getDst())) {
						ToolUtilities
								.error("Found some dirty link in DFP(" + dfp.getName() + ") : " + rel);
						moMgr.deleteMO(rel.getRDN());
						continue;
					}
					DfpLink link = new DfpLink(rel);
					// Records the relation's own RDN, so saveDFPattern can later delete the stored
					// link by that RDN.
					link.setRdn(rel.getRDN());
					cache.getLstLinks().add(link);
				}
				// The commit makes the dirty-link deletions permanent. The finally releases the
				// connection even if the commit fails.
				moMgr.commit();

			} finally {
				releaseMoMgr(moMgr);
			}

			return cache;

		} finally {
			unlock(lock);
		}
	}

	/**
	 * 保存DFP的关联关系
	 *
	 * @param dfpRDN
	 * @param cache
	 * @throws Exception
	 */
	public void saveDFPattern(String dfpRDN, DFPCache cache) throws Exception {
		// 排除异常的数据
		dfpRDN = DNParser.getRDN(dfpRDN);
		if (ToolUtilities.isStringEmpty(dfpRDN))
			return;

		// 防止跨层次关联
		checkTopDfpDir(dfpRDN, cache);

		// Applies an edited graph by diffing it against the currently cached one; the top-level
		// reference check above has already run with the edited graph standing in for this DFP.
		// Stored links with no match are deleted, new links with no match are created, and nodes
		// missing from the edited graph are deleted. Example: stored {A→B, B→C} against edited
		// {A→B, A→C} deletes B→C and creates A→C.
		LockObject lock = lock(dfpRDN);
		try {
			// 分类需要处理的连线
			List<DfpLink> lstDel = new ArrayList<DfpLink>();
			List<DfpLink> lstCreate = new ArrayList<DfpLink>();
			List<MOKey> lstDelPsm = new ArrayList<MOKey>();

			DFPCache orgCache = getDfpCache(dfpRDN);
			for (DfpLink orgLink : orgCache.getLstLinks()) {
				boolean exist = false;
				for (DfpLink newLink : cache.getLstLinks()) {
					// Links match only when both ends and the virtual flag agree. Flipping the
					// flag on a link therefore deletes one link and creates the other.
					if (newLink.isSameEnds(orgLink) && newLink.isVirtual() == orgLink.isVirtual()) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					lstDel.add(orgLink);
				}
			}

			for (DfpLink newLink : cache.getLstLinks()) {
				boolean exist = false;
				for (DfpLink orgLink : orgCache.getLstLinks()) {
					if (newLink.isSameEnds(orgLink) && newLink.isVirtual() == orgLink.isVirtual()) {
						exist = true;
						break;
					}
				}

				if (!exist) {
					// A new virtual link must have a DFP at one end or more. The check runs before
					// anything is written, though the catch below still rebuilds the graph.
					if (newLink.isVirtual()) {
						/// 虚拟连线至少有一端是DFP
						MOKey srcKey = cache.getNode(newLink.getSrc());
						MOKey dstKey = cache.getNode(newLink.getDst());
						if (!(srcKey instanceof DfpKey) && !(dstKey instanceof DfpKey)) {
							throw new Exception(SrvRes.getStringWithParam(
									"ERROR_VLINK_ENDS_ARE_NOT_DFP",
									new Object[] { srcKey.getName(), dstKey.getName() }));
						}
					}
					lstCreate.add(newLink);
				}
			}

			// 找出所有被删除的PSM
			for (String psmRDN : orgCache.getNodeMap().keySet()) {
				// Only nodes of the stored graph are scanned. Nodes that appear only in the edited
				// graph are not created here, so they must already exist in the store.
				if (!cache.getNodeMap().containsKey(psmRDN)) {
					MOKey moKey = orgCache.getNode(psmRDN);
					lstDelPsm.add(moKey);
				}
			}

			// 执行
			MDMgrConn moMgr = getMoMgr();
			try {
				for (DfpLink link : lstDel) {
					moMgr.deleteMO(link.getRdn());
				}

				for (DfpLink link : lstCreate) {
					this.createLink(moMgr, dfpRDN, link.getSrc(), link.getDst(), link.isVirtual());// 连线
				}

				for (MOKey psm : lstDelPsm) {
					// A node already gone from the store only has its entry dropped from the
					// graph.
					if (moMgr.isExistsMO(psm.getRdn())) {
						moMgr.deleteMO(psm.getRdn());
					} else {
						// 引用对象已经删除
						removePsmFromCache(dfpRDN, psm.getRdn());
					}
				}
				moMgr.commit();

			} finally {
				releaseMoMgr(moMgr);
			}

		} catch (Throwable err) {
			// Rebuilding from the store discards graph edits made before the failure, such as
			// removals done by removePsmFromCache. The error is then passed to
			// ToolUtilities.throwException.
			rebuildCache(dfpRDN);
			ToolUtilities.throwException(err);

		} finally {
			unlock(lock);
		}

		// Sent after the lock is released, and only when no exception escaped. It goes out both as
		// a notification and as a local asynchronous event.
		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DFP_MODIFIED,
				new Object[] { dfpRDN });
		dfcMgr.getInstance().fireLocalAsynEvent(AllSrvEvents.DFP_MODIFIED, dfpRDN);
	}

	/**
	 * 验证是否为死循环
	 *
	 * @param dfpCache
	 * @param sSource
	 * @param sTarget
	 * @throws McValidationException
	 * @throws McException
	 * @throws DeadCycleException
	 */
	public void checkDeadCycle(ProgressControllerFEIntf prog, DFPCache dfpCache, String sSource,
			String sTarget) throws McValidationException, McException, DeadCycleException {
		// Starts the search with an empty route and an empty shared history.
		checkDeadCycle(prog, dfpCache, sSource, sTarget, new LinkedList<String>(),
				new HashSet<String>());
	}

	/**
	 * 验证是否为死循环, 寻找入口，验证是否能够回到工作节点
	 * 
	 * @param dfpCache
	 * @param sSource
	 * @param sTarget
	 * @param lstCheckRoute sSource路径，主要用于计算是否为死循环
	 * @param history       在查找sTarget出现过的节点路径
	 * @throws McValidationException
	 * @throws McException
	 * @throws DeadCycleException
	 */
	public void checkDeadCycle(ProgressControllerFEIntf prog, DFPCache dfpCache, String sSource,
			String sTarget, List<String> lstCheckRoute, Set<String> history)
			throws McValidationException, McException, DeadCycleException {

		// Walks upstream from sSource through getSource, looking for sTarget. Calling it with the
		// ends of a new link src→dst asks whether dst already reaches src. Example: with A→B and
		// B→C in place and new link C→A, the search from C climbs to B and then to A, which equals
		// the target. The exception then lists A, B, C, A.
		ProgressCtrlUtil.assertCancel(prog);

		if (lstCheckRoute == null)
			lstCheckRoute = new ArrayList<String>();

		// 验证当前节点是否是sTarget，看看是否能找到闭合的死循环
		if (ToolUtilities.compareString(sSource, sTarget) == 0 || lstCheckRoute.contains(sSource)) {
			// A node already on the current route is reported as well, even when the loop does not
			// pass through sTarget. The names in the message follow the route order, and the first
			// name is repeated at the end.
			lstCheckRoute.add(0, sSource);
			// 找到一个死循环了
			List<String> lstDesc = new ArrayList<String>();
			for (String srdn : lstCheckRoute) {
				MOKey node = dfpCache.getNode(srdn);
				if (node == null) {
					lstDesc.add(srdn);
				} else {
					lstDesc.add(node.getName());
				}
			}
			lstDesc.add(lstDesc.get(0));

			throw new DeadCycleException(
					SrvRes.getString("Found dead cycle of") + " \"" + lstDesc.get(0) + "\"", lstDesc);
		}

		// sSource的入口
		Set<String> setSofS = dfpCache.getSource(sSource);

		// A node with no sources is an entry point, reached without meeting sTarget, so this
		// branch ends here.
		if (ToolUtilities.isCollectionEmpty(setSofS)) {
			// 一直寻找到入口节点，都找不到sTarget节点
			return;
		}

		// 继续寻找工作
		lstCheckRoute.add(0, sSource);

		// 已经在路径上了，作个标记
		if (history.contains(sSource))
			return;

		// History is shared across all branches. A node reached again through another branch is
		// added to the route but not expanded again, so each node is expanded once.
		history.add(sSource);

		for (String sos : setSofS) {
			// Each branch gets its own copy of the route, so sibling branches do not see each
			// other's nodes.
			List<String> subRoute = new ArrayList<String>(lstCheckRoute);
			checkDeadCycle(prog, dfpCache, sos, sTarget, subRoute, history);
		}
	}

	/**
	 * 处理DFP子节点的创建、更新事件
	 * 
	 * @param moMgr
	 * @param psm
	 * @param isCreate
	 * @throws Exception
	 */
	public void OnEvtDfpChildMoCreatedOrUpdated(MDMgrConn moMgr, ManagedData psm, boolean isCreate)
			throws Exception {
		// Copies of DFPs are ignored.
		if (DFP.isDfpCopy(psm))
			return;

		// 找出父对象
		String parentDFP = null;
		// The owner is the PDN for PSMRef and DFP objects and the parentDFP attribute for
		// everything else. Owners outside the DFP model, and owners with no cached graph, are
		// ignored, because the next getDfpCache reads the store anyway.
		if (psm instanceof PSMRef || psm instanceof DFP) {
			parentDFP = DNParser.getRDN(psm.getPDN());
		} else {
			parentDFP = PIMBase.getParentDFP(psm);
		}

		if (ToolUtilities.isStringEmpty(parentDFP))
			return;

		// 验证数据流模型
		String pModel = DNParser.getModelRDN(parentDFP);
		if (!ToolUtilities.isStringEqual(pModel, this.getDFlowPatternModel().getRDN())) {
			return;
		}

		LockObject lock = lock(parentDFP);
		try {
			DFPCache cache = getDfpCacheIfExist(parentDFP);
			if (cache == null) {
				// 不存在缓存时，直接排除.下一次调用getDfpCache时会创建的
				return;
			}
			MDBase mo = (MDBase) psm;
			// An object whose own model is the DFP model is cast to DFP, re-keyed as a DfpKey and
			// announced. PSMRefs are re-keyed and announced with their own events. Other nodes get
			// their icon filled and are re-keyed without any event.
			if (ToolUtilities.isStringEqual(mo.getModelRDN(), this.getDFlowPatternModel().getRDN())) {
				cache.putNode(DFPNodeUtil.createDfpKey((DFP) mo));
				if (isCreate) {
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DFP_MO_CREATED,
							new Object[] { psm.getRDN(), parentDFP });
				} else {
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DFP_MO_MODIFIED,
							new Object[] { psm.getRDN(), parentDFP });
				}
			} else if (psm instanceof PSMRef) {
				cache.putNode(DFPNodeUtil.createPsmRefKey((PSMRef) psm));
				if (isCreate) {
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.PSM_REF_CREATED,
							new Object[] { psm.getRDN(), parentDFP });
				} else {
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.PSM_REF_MODIFIED,
							new Object[] { psm.getRDN(), parentDFP, psm.getName() });
				}
			} else {
				// 填充图标后更新缓存
				psm = fillInstanceIcon(moMgr, psm);
				// Uses the clone with the filled icon, so the graph shows the inherited icon.
				cache.putNode(DFPNodeUtil.createPsmKey(psm));
			}
		} finally {
			unlock(lock);
		}
	}

	public void OnEvtPsmIconUpdated(MDMgrConn moMgr, ManagedData psm) throws Exception {
		// Refreshes the node in the parent DFP's cached graph when that DFP is in the DFP model
		// and the object's own model is a CPIM. PSMRefs, DFPs and DFP copies are skipped entirely.
		if (DFP.isDfpCopy(psm))
			return;

		if (!(psm instanceof PSMRef) && !(psm instanceof DFP)) {
			String parentDFP = PIMBase.getParentDFP(psm);
			if (!ToolUtilities.isStringEmpty(parentDFP)) {
				// 验证数据流模型
				String pModel = DNParser.getModelRDN(parentDFP);
				if (ToolUtilities.isStringEqual(pModel, this.getDFlowPatternModel().getRDN())) {
					LockObject lock = lock(parentDFP);
					try {
						DFPCache cache = getDfpCacheIfExist(parentDFP);
						if (cache != null) {
							MDBase mo = (MDBase) psm;
							if (mdaMgr.getInstance().isCPIM(mo.getModelRDN())) {
								// PIM 图标发生变化
								psm = fillInstanceIcon(moMgr, psm);
								cache.putNode(DFPNodeUtil.createPsmKey(psm));
							}
						}
					} finally {
						unlock(lock);
					}
				}
			}

			// Recurses into every object whose tmpltID points at this one, since those inherit the
			// icon through getInstanceIcon. This runs even when the object has no parent DFP.
			NameValuePair nv = new NameValuePair("tmpltID", psm.getRDN());
			List<ManagedData> allInstance = getMOList(psm.getClassName(), nv, null, true);
			if (allInstance != null) {
				for (ManagedData ins : allInstance) {
					OnEvtPsmIconUpdated(moMgr, ins);
				}
			}
		}
	}

	/**
	 * 处理DFP子节点的删除事件
	 *
	 * @param mo
	 * @throws Exception
	 */
	public void OnEvtDfpChildMoDeleted(MDBase mo) throws Exception {
		// The owner is found the same way as in OnEvtDfpChildMoCreatedOrUpdated. Objects without
		// an owner return before any event is sent.
		String parentDFP = null;
		if (mo instanceof PSMRef || mo instanceof DFP) {
			parentDFP = DNParser.getRDN(mo.getPDN());
		} else {
			parentDFP = PIMBase.getParentDFP(mo);
		}
		if (ToolUtilities.isStringEmpty(parentDFP))
			return;
		// 验证数据流模型
		String pModel = DNParser.getModelRDN(parentDFP);
		if (ToolUtilities.isStringEqual(pModel, this.getDFlowPatternModel().getRDN())) {
			removePsmFromCache(parentDFP, mo.getRDN());
		}
		// PSM被删除
		if (mo instanceof DFP) {
			// Sent whether or not the owner is in the DFP model. The two events order their
			// arguments differently: DFP_DELETED carries (object, owner) and
			// DFP_CHILD_NODE_DELETED carries (owner, object).
			EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DFP_DELETED,
					new Object[] { mo.getRDN(), parentDFP });
		} else {
			EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DFP_CHILD_NODE_DELETED,
					new Object[] { parentDFP, mo.getRDN() });
		}
	}

	/**
	 * 用于移除DFP的子节点，PSM、PSMRef
	 * 
	 * @param dfpRdn
	 * @param psmRdn
	 * @throws Exception
	 */
	protected void removePsmFromCache(String dfpRdn, String psmRdn) throws Exception {
		// Touches only a graph that is already cached, under the DFP lock, and never reads the
		// store.
		LockObject lock = lock(dfpRdn);
		try {
			DFPCache cache = getDfpCacheIfExist(dfpRdn);
			if (cache != null) {
				cache.removeNode(psmRdn);
			}
		} finally {
			unlock(lock);
		}
	}

	/**
	 * PIM模型被删除的处理
	 *
	 * @param pimModel
	 * @throws McException
	 */
	public void OnEvtPimDeleted(Model pimModel) throws Exception {
		// Scans a copy of the cache map and removes nodes whose RDN starts with the RDN prefix of
		// the deleted model. For a PSMRef, the related PSM's RDN is tested instead. Each removed
		// node also loses its links and is announced.
		String rdnPrefix = DNParser.getRDNPrefixByModel(pimModel.getRDN());

		Map<String, DFPCache> allCache = getAllCache();

		for (Map.Entry<String, DFPCache> entry : allCache.entrySet()) {
			String dfpRDN = entry.getKey();
			LockObject lock = null;
			try {
				// Each DFP is handled under its own lock with an explicit wait. A failure on one
				// DFP is logged as fatal, and the loop moves on to the next.
				lock = lock(dfpRDN, 30 * 1000);
				DFPCache cache = entry.getValue();
				for (MOKey key : cache.createAllNodesList()) {
					String psmRdn = key.getRdn();
					if (key instanceof PsmRefKey) {
						psmRdn = ((PsmRefKey) key).getRelatedPSM();
					}
					if (psmRdn != null && psmRdn.startsWith(rdnPrefix)) {
						cache.removeNode(key.getRdn());
						cache.removeLinksOfNode(key.getRdn());
						EvtNotifySender.getInstance().fireNotification(
								AllSrvEvents.DFP_CHILD_NODE_DELETED, new Object[] { dfpRDN, key.getRdn() });
					}
				}
			} catch (Throwable err) {
				ToolUtilities.fatal(DFPatternMgr.LOG,
						"Failed to update DFP cache when delete PIM. DFP=" + dfpRDN + ", PIM=" + pimModel,
						err);
			} finally {
				unlock(lock);
			}
		}
	}

	public void OnEvtPSMRelationCreate(ManagedData mo) throws Exception {
		// Appends a newly stored link to its DFP's cached graph, provided the DFP is in the DFP
		// model and its graph is cached.
		String dfpRDN = DNParser.getRDN(mo.getPDN());
		if (ToolUtilities.isStringEmpty(dfpRDN))
			return;

		// 验证数据流模型
		String pModel = DNParser.getModelRDN(dfpRDN);
		if (!ToolUtilities.isStringEqual(pModel, this.getDFlowPatternModel().getRDN())) {
			return;
		}

		// 构造出DFPCache
		// 维护到DFPCache
		LockObject lock = lock(dfpRDN);
		try {
			DFPCache cache = getDfpCacheIfExist(dfpRDN);
			if (cache == null)
				return;

			Relation_Psm rel = (Relation_Psm) mo;
			// A cycle throws DeadCycleException before the append, so the link stays out of the
			// graph. The stored relation is not touched here.
			checkDeadCycle(null, cache, rel.getSrc(), rel.getDst());

			cache.getLstLinks().add(new DfpLink(rel));
		} finally {
			unlock(lock);
		}
	}

	public void OnEvtPSMRelationDeleted(ManagedData mo) throws Exception {
		// Removes a deleted relation from the cached graph, under the same model and cache
		// conditions as creation.
		String dfpRDN = DNParser.getRDN(mo.getPDN());
		if (ToolUtilities.isStringEmpty(dfpRDN))
			return;

		// 验证数据流模型
		String pModel = DNParser.getModelRDN(dfpRDN);
		if (!ToolUtilities.isStringEqual(pModel, this.getDFlowPatternModel().getRDN())) {
			return;
		}

		LockObject lock = lock(dfpRDN);
		try {
			// 构造出DFPCache
			DFPCache cache = getDfpCacheIfExist(dfpRDN);
			if (cache == null)
				return;

			// 维护到DFPCache
			Relation_Psm rel = (Relation_Psm) mo;
			String src = DNParser.getRDN(rel.getSrc());
			String dst = DNParser.getRDN(rel.getDst());
			rel.isVirtual();

			// Compares the normalized src and dst. Only the first matching link in list order is
			// removed, and then the scan stops.
			Iterator<DfpLink> it = cache.getLstLinks().iterator();
			while (it.hasNext()) {
				DfpLink link = it.next();
				if (!link.isSameEnds(src, dst)) {
					continue;
				}
				it.remove();
				break;
			}
		} finally {
			unlock(lock);
		}
	}

	/**
	 * 把DFP映射到数据流(TMoFlow)结构中
	 *
	 * @param coreFlowCache
	 * @param dfp
	 * @throws Exception
	 */
	public void mapSubDfp2Core(ProgressControllerFEIntf prog, FlowCacheIntf coreFlowCache, DFP dfp,
			List<MoKeyPair> collectRefLink, boolean createUnexistReferenceNode) throws Exception {
		DCoreRoot dstFlow = coreFlowCache.getFlowMo();
		String dfpRdn = dfp.getRDN();
		LockObject lock = lock(dfpRdn);
		try {
			// Maps one DFP level into the core flow. _map2CoreFlow first creates MainJob nodes and
			// links for the level, recursing into sub-DFPs. This method then makes sure the DFP's
			// EntryJob and ExitJob nodes exist and rewires them: Entry links to first-layer or
			// lone nodes, and last-layer or lone nodes link to Exit.
			_map2CoreFlow(prog, coreFlowCache, dfpRdn, collectRefLink, createUnexistReferenceNode);

			// Rebuilt after _map2CoreFlow, so the loop below reads the graph as stored after that
			// step.
			DFPCache cache = rebuildCache(dfpRdn);

			// 获得Entry
			FlowNodeKey entryNode = coreFlowCache.getFlowNodeOfPsm(dfp, "EntryJob");
			// An existing Entry loses all its outgoing links and an existing Exit all its incoming
			// ones. Only the links added below remain.
			if (entryNode == null) {
				entryNode = coreFlowCache.createFlowNodeOfPsm("EntryJob", dfp, false);
			} else {
				Set<String> lstTarget = coreFlowCache.getRelationCache().getTarget(entryNode.getKey());
				// 删除Entry上面层次的全部关联关系
				if (lstTarget != null) {
					for (String dstOfEntry : lstTarget) {
						coreFlowCache.deleteFlowLink(entryNode.getKey(), dstOfEntry);
					}
				}
			}

			// 获得Exit
			FlowNodeKey exitNode = coreFlowCache.getFlowNodeOfPsm(dfp, "ExitJob");
			if (exitNode == null) {
				exitNode = coreFlowCache.createFlowNodeOfPsm("ExitJob", dfp, false);
			} else {
				Set<String> lstSource = coreFlowCache.getRelationCache().getSource(exitNode.getKey());
				// 删除Exit下面层次的全部关联关系
				if (lstSource != null) {
					for (String srcOfExit : lstSource) {
						coreFlowCache.deleteFlowLink(srcOfExit, exitNode.getKey());
					}
				}
			}

			List<String> connEntry = new ArrayList<String>();
			List<String> connExit = new ArrayList<String>();
			List<String> disconnEntry = new ArrayList<String>();
			List<String> disconnExit = new ArrayList<String>();

			for (MOKey moKey : cache.getAllNodes()) {
				ManagedData mo = getMo(moKey.getRdn());
				if (moKey instanceof DfpKey) {
					List<DFP> dfpAndCopies = new ArrayList<DFP>();

					dfpAndCopies.add((DFP) mo);// 把自己加进去
					// Copies of a sub-DFP for this flow, found through getDfpCopies, get the same
					// first-layer and last-layer treatment as the original, through their own
					// EntryJob and ExitJob nodes.
					if (((DfpKey) moKey).hasCopies()) {
						// 存在副本
						List<DFP> lstCopies = getDfpCopies(moKey.getRdn(), dstFlow.getRDN());
						dfpAndCopies.addAll(lstCopies);
					}

					for (DFP subDfp : dfpAndCopies) {
						FlowNodeKey subEntry = coreFlowCache.getFlowNodeOfPsm(subDfp, "EntryJob");
						if (cache.isFirstLayer(moKey.getRdn()) || cache.isAlone(moKey.getRdn())) {
							connEntry.add(subEntry.getRDN());
						} else {
							disconnEntry.add(subEntry.getRDN());
						}

						FlowNodeKey subExit = coreFlowCache.getFlowNodeOfPsm(subDfp, "ExitJob");
						if (cache.isLastLayer(moKey.getRdn()) || cache.isAlone(moKey.getRdn())) {
							connExit.add(subExit.getRDN());
						} else {
							disconnExit.add(subExit.getRDN());
						}
					}
					continue;
				}

				// A PSMRef is resolved to its target. A target that is a DFP is wired through its
				// EntryJob and ExitJob, but only where those nodes already exist.
				if (mo instanceof PSMRef) {
					// PsmRef Key
					String realMo = ((PSMRef) mo).getRelatePSM();
					mo = getMo(realMo);
				}

				// 软连接DFP--->MainJob
				if (mo instanceof DFP) {
					FlowNodeKey subEntry = coreFlowCache.getFlowNodeOfPsm(mo, "EntryJob");
					if (subEntry != null) {
						if (cache.isFirstLayer(moKey.getRdn()) || cache.isAlone(moKey.getRdn())) {
							connEntry.add(subEntry.getRDN());
						} else {
							disconnEntry.add(subEntry.getRDN());
						}
					}

					FlowNodeKey subExit = coreFlowCache.getFlowNodeOfPsm(mo, "ExitJob");
					if (subExit != null) {
						if (cache.isLastLayer(moKey.getRdn()) || cache.isAlone(moKey.getRdn())) {
							connExit.add(subExit.getRDN());
						} else {
							disconnExit.add(subExit.getRDN());
						}
					}
					continue;
				}

				// PSM
				FlowNodeKey node = coreFlowCache.getFlowNodeOfPsm(mo, "MainJob");
				// A plain PSM's MainJob node serves as both its entry side and its exit side.
				if (node != null) {
					if (cache.isFirstLayer(moKey.getRdn()) || cache.isAlone(moKey.getRdn())) {
						connEntry.add(node.getRDN());
					} else {
						disconnEntry.add(node.getRDN());
					}

					if (cache.isLastLayer(moKey.getRdn()) || cache.isAlone(moKey.getRdn())) {
						connExit.add(node.getRDN());
					} else {
						disconnExit.add(node.getRDN());
					}
					continue;
				}

				// 没有具备条件的节点
				if (!createUnexistReferenceNode) {
					/// 寻找所有引用所有关联线，寻找是否已经存在DCore图中
					Set<String> srcPsms = cache.getSource(moKey.getRdn());
					// No core node was found, and missing references are not to be created. The
					// node is bridged instead: Entry links to the MainJob or EntryJob nodes of its
					// downstream PSMs, and the MainJob or ExitJob nodes of its upstream PSMs link
					// to Exit.
					Set<String> dstPsms = cache.getTarget(moKey.getRdn());
					if (dstPsms != null) {
						Set<String> dstFlowNodes = getFlowNodeByPsms(coreFlowCache, dstPsms, "MainJob",
								"EntryJob");
						if (!ToolUtilities.isObjectEmpty(dstFlowNodes)) {
							// 把当前节点，连接到Dst的MainJob或EntryJob
							if (cache.isFirstLayer(moKey.getRdn()) || cache.isAlone(moKey.getRdn())) {
								connEntry.addAll(dstFlowNodes);
							} else {
								disconnEntry.addAll(dstFlowNodes);
							}
						}
					}

					if (srcPsms != null) {
						Set<String> srcFlowNodes = getFlowNodeByPsms(coreFlowCache, srcPsms, "MainJob",
								"ExitJob");
						if (!ToolUtilities.isObjectEmpty(srcFlowNodes)) {
							// 把当前节点，连接到Src的MainJob或ExitJob
							if (cache.isLastLayer(moKey.getRdn()) || cache.isAlone(moKey.getRdn())) {
								connExit.addAll(srcFlowNodes);
							} else {
								disconnExit.addAll(srcFlowNodes);
							}
						}
					}
				}
			} /// SCAN ALL MO KEY

			// Disconnections run before connections, so a node listed on both sides ends up
			// connected.
			for (String node : disconnEntry) {
				coreFlowCache.deleteFlowLink(entryNode.getRDN(), node);
			}

			for (String node : disconnExit) {
				coreFlowCache.deleteFlowLink(node, exitNode.getRDN());
			}

			// Stays true only when both connect lists are empty.
			boolean isEmpty = true;
			for (String node : connEntry) {
				// 验证是否存在
				if (null == coreFlowCache.findLink(entryNode.getRDN(), node)) {
					coreFlowCache.createFlowLink(prog, entryNode.getRDN(), node);
				}
				isEmpty = false;
			}

			for (String node : connExit) {
				// 验证是否存在
				if (null == coreFlowCache.findLink(node, exitNode.getRDN())) {
					coreFlowCache.createFlowLink(prog, node, exitNode.getRDN());
				}
				isEmpty = false;
			}

			// 把直接挂在Entry的子DFP的直链，使用引用点的链接
			replaceEntry2RefLink(prog, cache, coreFlowCache, entryNode);
			// 删除Entry -> Exit的链接
			coreFlowCache.deleteFlowLink(entryNode.getRDN(), exitNode.getRDN());
			// Entry→Exit is always deleted and then recreated only for an empty level, so a level
			// with nodes has no direct path past them.
			if (isEmpty) {
				// 如果都没有，连上DFP
				coreFlowCache.createFlowLink(prog, entryNode.getRDN(), exitNode.getRDN());
			}
		} finally {
			unlock(lock);
		}
	}

	protected void replaceEntry2RefLink(ProgressControllerFEIntf prog, DFPCache cache,
			FlowCacheIntf coreFlowCache, FlowNodeKey entryNode)
			throws McValidationException, McException {
		// Post-pass over first-layer or lone PSMRef nodes. When Entry links straight to the
		// referenced object's core node, that link is removed. Entry is then linked to the core
		// nodes of the reference's downstream neighbours in this graph instead.
		for (MOKey moKey : cache.getAllNodes()) {
			if ((cache.isFirstLayer(moKey.getRdn()) || cache.isAlone(moKey.getRdn()))
					&& moKey instanceof PsmRefKey) {
				PsmRefKey refNodeKey = (PsmRefKey) moKey;
				String realPsmRdn = refNodeKey.getRelatedPSM();
				ManagedData realPsmMo = getMo(realPsmRdn);

				/// 如果RealPsm为子项目的DFP节点
				if (realPsmMo instanceof DFP) {
					FlowNodeKey dfpEntryKey = coreFlowCache.getFlowNodeOfPsm(realPsmMo, "EntryJob");
					if (dfpEntryKey == null)
						continue;
					// 删除子DFP直链
					FlowLinkKey lnk = coreFlowCache.findLink(entryNode.getKey(), dfpEntryKey.getKey());
					if (lnk == null)
						continue;
					// 删除直链
					coreFlowCache.deleteFlowLink(lnk.getSrc(), lnk.getDst());

					// 连接下一层节点
					FlowNodeKey dfpExitKey = coreFlowCache.getFlowNodeOfPsm(realPsmMo, "ExitJob");
					// For a referenced DFP, the rewiring happens only when its ExitJob node
					// exists.
					if (dfpExitKey != null) {
						// 为下一节点追加引用线
						Set<String> lstNodeAfterRef = cache.getTarget(refNodeKey.getRdn());// 直接引用点的下游节点
						if (lstNodeAfterRef != null) {
							for (String nextNode : lstNodeAfterRef) {
								MOKey nextKey = cache.getNode(nextNode);
								FlowNodeKey flowNode = null;
								// A DfpKey neighbour connects through its EntryJob. A PsmRefKey
								// connects through its target's MainJob, and any other node
								// through its own MainJob.
								if (nextKey instanceof DfpKey) {
									// DFP Key
									flowNode = coreFlowCache.getFlowNodeOfPsm(getMo(nextKey.getRdn()),
											"EntryJob");
								} else if (nextKey instanceof PsmRefKey) {
									// PSM Ref key
									flowNode = coreFlowCache.getFlowNodeOfPsm(
											getMo(((PsmRefKey) nextKey).getRelatedPSM()), "MainJob");
								} else {
									// PSM Key
									flowNode = coreFlowCache.getFlowNodeOfPsm(getMo(nextKey.getRdn()),
											"MainJob");
								}

								// Neighbours not yet mapped into the core flow are skipped, and
								// existing links are not duplicated.
								if (flowNode != null) {
									if (coreFlowCache.findLink(entryNode.getKey(),
											flowNode.getRDN()) == null) {
										coreFlowCache.createFlowLink(prog, entryNode.getKey(),
												flowNode.getRDN());
									}
								}
							}
						}
					}
				} else {
					// PSM节点
					if (moKey instanceof DfpKey)
						continue;

					// 子DFP直接引用了PSM, 这种情况应该当做子DFP+同层级DFP引用一样处理
					FlowNodeKey realNodeKey = coreFlowCache.getFlowNodeOfPsm(realPsmMo, "MainJob");
					if (realNodeKey == null)
						continue;
					// 删除子节点直链
					FlowLinkKey lnk = coreFlowCache.findLink(entryNode.getKey(), realNodeKey.getKey());
					if (lnk == null)
						continue;
					// 删除直链
					coreFlowCache.deleteFlowLink(lnk.getSrc(), lnk.getDst());

					// 为下层级节点追加引用线
					Set<String> lstNodeAfterRef = cache.getTarget(refNodeKey.getRdn());
					if (lstNodeAfterRef != null) {
						for (String nextNode : lstNodeAfterRef) {
							MOKey nextKey = cache.getNode(nextNode);
							FlowNodeKey flowNode = null;
							if (nextKey instanceof DfpKey) {
								// DFP Key
								flowNode = coreFlowCache.getFlowNodeOfPsm(getMo(nextKey.getRdn()),
										"EntryJob");
							} else if (nextKey instanceof PsmRefKey) {
								// PSM Ref key
								flowNode = coreFlowCache.getFlowNodeOfPsm(
										getMo(((PsmRefKey) nextKey).getRelatedPSM()), "MainJob");
							} else {
								// PSM Key
								flowNode = coreFlowCache.getFlowNodeOfPsm(getMo(nextKey.getRdn()),
										"MainJob");
							}

							// 下游节点可能还没有映射到数据流中
							if (flowNode != null
									&& coreFlowCache.findLink(entryNode.getKey(), flowNode.getRDN()) == null) {
								coreFlowCache.createFlowLink(prog, entryNode.getKey(), flowNode.getRDN());
							}
						}
					}
				}
			}
		}
	}

	// 通过PSM找到CoreFlow节点
	public Set<String> getFlowNodeByPsms(FlowCacheIntf coreFlowCache, Collection<String> lstPsmRdn,
			String... jobNames) throws McValidationException, McException {
		// For each PSM RDN, with PSMRefs resolved to their target, collects the core node RDN for
		// every listed job name that exists. Missing jobs are skipped and duplicates collapse in
		// the set. Null input gives an empty set.
		Set<String> setRet = new HashSet<String>();
		if (lstPsmRdn != null) {
			for (String psmRdn : lstPsmRdn) {
				for (String jobName : jobNames) {
					ManagedData mo = getMo(psmRdn);
					if (mo instanceof PSMRef) {
						String realMo = ((PSMRef) mo).getRelatePSM();
						mo = getMo(realMo);
					}
					FlowNodeKey flowNodeKey = coreFlowCache.getFlowNodeOfPsm(mo, jobName);
					if (flowNodeKey != null) {
						setRet.add(flowNodeKey.getRDN());
					}
				}
			}
		}
		return setRet;
	}

	// 获得DFP里面的引用DFP
	public void mapDfpReference(ProgressControllerFEIntf prog, String dfpRDN, String coreRootRdn,
			boolean createUnexistReferenceNode) throws Exception {
		// Collects, in node order, each distinct DFP that this DFP points at through a PSMRef
		// whose related model is a DFP model. Each is mapped into the core flow through
		// map2CoreFlow with the same flag, so references are followed level after level.
		LockObject lock = lock(dfpRDN);
		try {
			DFPCache cache = getDfpCache(dfpRDN);
			List<String> lstRelDfp = new ArrayList<String>();
			for (MOKey moKey : cache.getAllNodes()) {
				if (!(moKey instanceof PsmRefKey))
					continue;
				if (!mdaMgr.getInstance().isDfpModel(((PsmRefKey) moKey).getRelatedPsmModel()))
					continue;
				String relDfp = ((PsmRefKey) moKey).getRelatedPSM();
				if (!lstRelDfp.contains(relDfp)) {
					lstRelDfp.add(relDfp);
				}
			}

			int cnt = lstRelDfp.size();
			for (int i = 0; i < cnt; ++i) {
				ProgressCtrlUtil.assertCancel(prog);
				map2CoreFlow(new ChildProgress(i, i + 1, cnt, prog), lstRelDfp.get(i), coreRootRdn,
						createUnexistReferenceNode);
			}
		} finally {
			lock.unlock();
			ProgressCtrlUtil.sendFinishProcess(prog);
		}
	}

	public void map2CoreFlow(ProgressControllerFEIntf prog, String dfpRDN, String coreRootRdn,
			boolean createUnexistReferenceNode) throws Exception {
		// Runs the reference check across the whole DFP before anything in the core flow changes.
		checkChildPsmRef(dfpRDN, null);// 防止DFP跨层关联

		FlowCacheIntf coreCache = FlowMgr.getInstance().getFlowCacheIntf(coreRootRdn);
		coreCache.lockFlow_ImportDFP();
		try {
			// 不管什么情况下，这步骤都要停止提交数据
			coreCache.assertCurrentStopped();

			// Referenced DFPs are mapped first, so the core nodes they produce can be found when
			// this DFP's references are resolved.
			if (createUnexistReferenceNode) {
				// 扫描所有DFP层次，找出所有同层级的引用
				mapDfpReference(new ChildProgress(0, 30, prog), dfpRDN, coreRootRdn, createUnexistReferenceNode);
			}
			// Removes core links that the combined graph of this DFP and its descendants does not
			// back.
			this.deleteDirtyLink(new ChildProgress(30, 35, prog), coreCache, dfpRDN);

			/// 导出DFP
			List<MoKeyPair> collectRefLink = new ArrayList<MoKeyPair>();

			DFP dfpMo = (DFP) getMo(dfpRDN);
			// Copies are made only for sub-DFPs during mapping. The DFP being exported must have a
			// copies value of 1 or less.
			if (dfpMo.getCopies() > 1) {
				throw new Exception(SrvRes.getString("Can not map DFP with multiple copy"));
			}

			mapSubDfp2Core(new ChildProgress(36, 90, prog), coreCache, dfpMo, collectRefLink,
					createUnexistReferenceNode);

			/// 维护没有正常的引用关系
			if (!ToolUtilities.isObjectEmpty(collectRefLink)) {
				int iPos = -1;
				int iSize = collectRefLink.size();
				ChildProgress progRefRels = new ChildProgress(90, 100, prog);

				DCoreRoot flowRoot = coreCache.getFlowMo();
				for (MoKeyPair pair : collectRefLink) {
					MOKey src = pair.left;
					MOKey dst = pair.right;
					iPos++;
					int iNewPos = iPos * 100 / iSize;
					ProgressCtrlUtil.sendProcess(progRefRels, iNewPos,
							SrvRes.getString("Export Ref Relations") + " : " + src.getName() + " ->> "
									+ dst.getName() + " (" + iPos + "/" + iSize + ")",
							true);

					List<PSMKey> allSrc = new ArrayList<PSMKey>();
					List<PSMKey> allDst = new ArrayList<PSMKey>();

					// Links with a PSMRef at both ends are skipped. A PSMRef end expands to all
					// PSM copies of its target in this flow, and a PSMKey end stays itself. Every
					// source × target pair is exported, so 2 source copies and 3 target copies
					// give 6 links.
					if ((src instanceof PsmRefKey && dst instanceof PsmRefKey)) {
						continue;
					} else if (src instanceof PsmRefKey) {
						String realPsmRdn = ((PsmRefKey) src).getRelatedPSM();
						List<PSMKey> lstReal = getPsmCopyKeys(realPsmRdn, flowRoot.getRDN());
						if (lstReal != null) {
							allSrc.addAll(lstReal);
						}
					} else if (src instanceof PSMKey) {
						allSrc.add((PSMKey) src);
					}

					if (dst instanceof PsmRefKey) {
						String realPsmRdn = ((PsmRefKey) dst).getRelatedPSM();
						List<PSMKey> lstReal = getPsmCopyKeys(realPsmRdn, flowRoot.getRDN());
						if (lstReal != null) {
							allDst.addAll(lstReal);
						}
					} else if (dst instanceof PSMKey) {
						allDst.add((PSMKey) dst);
					}

					for (PSMKey srcPsmKey : allSrc) {
						for (PSMKey dstPsmKey : allDst) {
							exportRelation(progRefRels, flowRoot, coreCache, srcPsmKey, dstPsmKey);
						}
					}
				}
			}
		} finally {
			coreCache.unlockFlow();
			ProgressCtrlUtil.sendFinishProcess(prog);
		}

	}

	protected void _map2CoreFlow(ProgressControllerFEIntf prog, FlowCacheIntf coreCache,
			String dfpRDN, List<MoKeyPair> collectRefLink, boolean createUnexistReferenceNode)
			throws Exception {
		// 排除异常的数据
		dfpRDN = DNParser.getRDN(dfpRDN);
		if (ToolUtilities.isStringEmpty(dfpRDN))
			return;

		if (collectRefLink == null) {
			collectRefLink = new ArrayList<MoKeyPair>();
		}

		// Does the node work and then the link work for one DFP level, under its lock. Progress is
		// split into node and link bands.
		LockObject lock = lock(dfpRDN);
		try {
			DCoreRoot flowRoot = coreCache.getFlowMo();
			DFPCache cache = getDfpCache(dfpRDN);
			DFP dfpMo = (DFP) getMo(dfpRDN);

			// 副本节点的映射{OrgDFPGUID, listCopyDFP}
			Map<String, List<DFP>> mapCopies = new TreeMap<String, List<DFP>>();

			// PSMRef的映射 {PsmRefRDN, DCore的TFolwMO.Key}
			Map<String, PSMKey> mapPsmRef = new TreeMap<String, PSMKey>();

			int iPos = -1;
			Collection<MOKey> allNodes = cache.getAllNodes();
			int iSize = allNodes.size();
			new ChildProgress(0, 10, prog);
			ChildProgress progNodes = new ChildProgress(10, 80, prog);
			ChildProgress progRels = new ChildProgress(80, 95, prog);
			new ChildProgress(95, 100, prog);

			for (MOKey moKey : allNodes) {
				ProgressCtrlUtil.assertCancel(prog);
				iPos++;
				// Turns the index into a percentage: node 3 of 8 reports 37.
				ProgressCtrlUtil.sendProcess(progNodes, iPos * 100 / iSize,
						SrvRes.getString("Export") + " : " + moKey, true);
				if (moKey instanceof DfpKey) {
					ChildProgress oneDfpProg = new ChildProgress((iPos) * 100 / iSize,
							(iPos + 1) * 100 / iSize, progNodes);
					ChildProgress genCopyProg = new ChildProgress(0, 60, oneDfpProg);
					ChildProgress expDfpProg = new ChildProgress(61, 100, oneDfpProg);

					DFP dfpRef = (DFP) getMo(moKey.getRdn());
					ProgressCtrlUtil.sendProcess(genCopyProg, 0,
							SrvRes.getString("Generate copies of DFP") + " : " + moKey, true);
					// Deletes the old copies of the sub-DFP for this flow and makes new ones. The
					// list starts with the original, and the original plus every copy is then
					// mapped recursively.
					List<DFP> allDfp = generateDfpCopies(genCopyProg, dfpRef, flowRoot);
					// 缓存DFP生产的副本
					mapCopies.put(dfpRef.getGUID(), allDfp);

					int dfpSize = allDfp.size();
					for (int i = 0; i < dfpSize; ++i) {
						ChildProgress dfpCopyProg = new ChildProgress(i * 100 / dfpSize,
								(i + 1) * 100 / dfpSize, expDfpProg);
						// 维护到刻度轨道TMoFlow中
						DFP dfp = allDfp.get(i);
						mapSubDfp2Core(dfpCopyProg, coreCache, dfp, collectRefLink,
								createUnexistReferenceNode);
					}

					continue;
				}

				PSMKey psmKey = null;
				// PSMRef
				if (moKey instanceof PsmRefKey) {
					PSMRef psmRef = (PSMRef) getMo(moKey.getRdn());
					String realPsm = psmRef.getRelatePSM();
					ManagedData psm = (MDBase) getMo(realPsm);

					// With creation off, a reference whose target has no MainJob node, found by
					// pool name from GUID and job, is skipped entirely.
					if (!createUnexistReferenceNode) {
						FlowNodeKey existNode = coreCache
								.findNodeByName(PIMBase.getPoolName(PIMBase.getGUID(psm), "MainJob"));
						if (existNode == null) {
							continue;
						}
					}

					// PSMKey或DfpKey
					if (psm instanceof DFP) {
						psmKey = DFPNodeUtil.createDfpKey((DFP) psm);
					} else {
						psmKey = DFPNodeUtil.createPsmKey(psm);
					}

					// Remembered, so the link pass can replace this PSMRef with its target.
					mapPsmRef.put(moKey.getRdn(), psmKey);
				} else if (moKey instanceof PSMKey) {
					psmKey = (PSMKey) moKey;
				} else {
					continue;
				}

				// 维护到Flow
				FlowNodeKey thisNode = coreCache
						.findNodeByName(PIMBase.getPoolName(psmKey.getGuid(), "MainJob"));
				// A PSM without a MainJob node gets one. A target that is a DFP has no MainJob to
				// create and is skipped. A PSM whose definition has no MainJob job flow fails the
				// export.
				if (thisNode == null) {
					// 导出
					ManagedData psm = getMo(psmKey.getRdn());
					if (psm instanceof DFP)
						continue;

					TJob_Flow jobFlow = PIMBase.getJobFlow(psm, "MainJob");
					if (jobFlow == null) {
						throw new Exception(SrvRes.getString("There isn't main entry job") + " : "
								+ PIMBase.getGUID(psm) + "(" + "MainJob" + ")");
					}

					thisNode = coreCache.createFlowNodeOfPsm("MainJob", psm, false);
				}
			}

			// 维护所有关联关系
			iPos = -1;
			iSize = cache.getLstLinks().size();
			for (DfpLink link : cache.getLstLinks()) {
				ProgressCtrlUtil.assertCancel(prog);
				iPos++;
				int iNewPos = iPos * 100 / iSize;
				ProgressCtrlUtil.sendProcess(progRels, iNewPos,
						SrvRes.getString("Export Relations") + " (" + iPos + "/" + iSize + ")", true);

				// Virtual links are not exported as core links.
				if (link.isVirtual()) {
					continue;
				}

				MOKey srcPsm = cache.getNode(link.getSrc());
				MOKey dstPsm = cache.getNode(link.getDst());

				PsmRefKey srcRefPsm = null;
				PsmRefKey dstRefPsm = null;

				List<PSMKey> allSrc = new ArrayList<PSMKey>();
				List<PSMKey> allDst = new ArrayList<PSMKey>();

				// A DfpKey end expands to the original and every copy made in the node pass.
				// mapCopies is keyed by GUID.
				if (srcPsm instanceof DfpKey) {
					// 添加子副本
					List<DFP> lstFlowCopies = mapCopies.get(((DfpKey) srcPsm).getGuid());
					for (DFP flowCopy : lstFlowCopies) {
						allSrc.add(DFPNodeUtil.createDfpKey(flowCopy));
					}
				} else if (srcPsm instanceof PsmRefKey) {
					srcRefPsm = (PsmRefKey) srcPsm;
					PSMKey realPsm = mapPsmRef.get(srcPsm.getRdn());
					if (realPsm != null) {
						allSrc.add(realPsm);
					} else {
						// 向上沿着PsmRef找真实的PSM
						List<MOKey> lstSrc = cache.getSourceNodes(srcPsm.getRdn());
						// For an unresolved reference, the link is bridged to the PSM nodes
						// directly upstream of it, so A→ref→B can still yield A→B. The target side
						// below does the same with downstream nodes.
						for (MOKey src : lstSrc) {
							if (src instanceof PSMKey) {
								allSrc.add((PSMKey) src);
							}
						}
					}
				} else {
					allSrc.add((PSMKey) srcPsm);
				}

				if (dstPsm instanceof DfpKey) {
					// 添加子副本
					List<DFP> lstFlowCopies = mapCopies.get(((DfpKey) dstPsm).getGuid());
					for (DFP flowCopy : lstFlowCopies) {
						allDst.add(DFPNodeUtil.createDfpKey(flowCopy));
					}
				} else if (dstPsm instanceof PsmRefKey) {
					dstRefPsm = (PsmRefKey) dstPsm;

					PSMKey realPsm = mapPsmRef.get(dstPsm.getRdn());
					if (realPsm != null) {
						allDst.add(realPsm);
					} else {
						// 向下沿着PsmRef找真实的PSM
						List<MOKey> lstDst = cache.getTargetNodes(dstPsm.getRdn());
						for (MOKey dst : lstDst) {
							if (dst instanceof PSMKey) {
								allDst.add((PSMKey) dst);
							}
						}
					}
				} else {
					allDst.add((PSMKey) dstPsm);
				}

				// 全部两两关联
				for (PSMKey src : allSrc) {
					for (PSMKey dst : allDst) {
						ProgressCtrlUtil.sendProcess(progRels, iNewPos,
								SrvRes.getString("Export Relations") + " : " + src.getName() + " ->> "
										+ dst.getName() + " (" + iPos + "/" + iSize + ")",
								true);
						exportRelation(progRels, flowRoot, coreCache, src, dst);
					} // for dst
				} // for src

				// Recorded after export, so map2CoreFlow can also link the copies of the
				// reference's target in this flow.
				if (srcRefPsm != null || dstRefPsm != null) {
					// 记录PSMRef, 以后再处理
					collectRefLink.add(new MoKeyPair(srcPsm, dstPsm));
					continue;
				}
			}
		} finally {
			unlock(lock);
			ProgressCtrlUtil.sendFinishProcess(prog);
		}
	}

	public void deleteDirtyLink(ProgressControllerFEIntf prog, FlowCacheIntf coreCache, String dfpRDN)
			throws Exception {
		// Removes core links between different PSMs that the DFP tree does not support. Each core
		// link's ends are mapped back to GUIDs through their pool names and looked up in the
		// combined graph.
		DFPCache totalCache = buildVirutalCombinedCache(dfpRDN);
		ProgressCtrlUtil.sendProcess(prog, 20, SrvRes.getString("Finish load DFP cache"), true);

		Map<String, Set<String>> lstSourceTarget = coreCache.getRelationCache().getAllSource2Target();
		if (ToolUtilities.isMapEmpty(lstSourceTarget))
			return;

		List<Pair<String, String>> delLinks = new ArrayList<>();
		int iPos = 0;
		for (Map.Entry<String, Set<String>> entry : lstSourceTarget.entrySet()) {
			ProgressCtrlUtil.assertCancel(prog);

			String srcPool = entry.getKey();
			Set<String> dstPools = entry.getValue();

			for (String dstPool : dstPools) {
				FlowNodeKey srcNode = coreCache.getCacheNode(srcPool);
				FlowNodeKey dstNode = coreCache.getCacheNode(dstPool);

				String srcGUID = PIMBase.getGuidByPoolName(srcNode.getName());
				String dstGUID = PIMBase.getGuidByPoolName(dstNode.getName());

				// Links within one GUID, such as between one object's own jobs, are kept.
				if (ToolUtilities.isStringEqual(srcGUID, dstGUID))
					continue;

				MOKey srcDfpNode = totalCache.findNode(srcGUID);
				MOKey dstDfpNode = totalCache.findNode(dstGUID);

				// Links touching nodes outside the DFP tree are kept. A link is deleted only when
				// both ends are known, they are not both PSMRefs, and the graph has no real
				// (non-virtual) link between them.
				if (srcDfpNode != null && dstDfpNode != null) {
					if ((srcDfpNode == null || dstDfpNode == null)
							|| ((srcDfpNode instanceof PsmRefKey) && (dstDfpNode instanceof PsmRefKey)))
						continue;

					// 两个PSM直接是否有关联关系
					DfpLink dfpLink = totalCache.findLink(srcDfpNode.getRdn(), dstDfpNode.getRdn());
					if (dfpLink != null && !dfpLink.isVirtual())
						continue;// 有关联关系

					if (ToolUtilities.isDebug()) {
						System.out.println(srcNode.getName() + " -> " + dstNode.getName());
					}

					delLinks.add(new Pair<String, String>(srcNode.getRDN(), dstNode.getRDN()));
				}
			}
		}

		// Deletions are gathered during the scan and applied afterwards, so the relation map is
		// not changed while it is being iterated.
		if (!ToolUtilities.isObjectEmpty(delLinks)) {
			new ChildProgress(20, 100, prog);
			int iCnt = delLinks.size();
			for (int i = 0; i < iCnt; ++i) {
				ProgressCtrlUtil.assertCancel(prog);
				Pair<String, String> pair = delLinks.get(i);
				coreCache.deleteFlowLink(pair.left, pair.right);
			}
		}

		ProgressCtrlUtil.sendFinishProcess(prog);
	}

	public FlowNodeKey findDcoreNode(MDMgrConn momgr, FlowCacheIntf coreCache, ManagedData psm,
			String sJobName) throws McValidationException, McException {
		// 找出向上的Relation关联关系
		List<String> lstRelNode = momgr.getRelatedByDNList((MDBase) psm, true,
				RelationShipType.getDependency());

		// 没有依赖关系，返回null
		if (lstRelNode == null || lstRelNode.isEmpty()) {
			return null;
		}

		FlowNodeKey node = null;
		// Follows the PSM's dependency relations in the store. Returns the first related node held
		// in the core cache whose depend-job equals sJobName, or null when there are no
		// dependencies or none match.
		for (String coreRDN : lstRelNode) {
			node = coreCache.getCacheNode(coreRDN);
			if (node != null && ToolUtilities.isStringEqual(node.getDependJob(), sJobName))
				return node;
		}

		return null;
	}

	// DFP节点使用Exit/Entry作业连线，其余节点使用MainJob
	public void exportRelation(ProgressControllerFEIntf prog, DCoreRoot flow,
			FlowCacheIntf coreCache, PSMKey src, PSMKey dst) throws Exception {
		// Example: DFP D → PSM P imports D's ExitJob → P's MainJob, and P → D imports P's MainJob
		// → D's EntryJob. The link is imported by GUID and job name.
		String dstJob = "MainJob";
		String srcJob = "MainJob";
		if (src instanceof DfpKey) {
			srcJob = "ExitJob";
		}
		if (dst instanceof DfpKey) {
			dstJob = "EntryJob";
		}
		coreCache.importFlowLink(prog, src.getGuid(), srcJob, dst.getGuid(), dstJob);
	}

	public List<DFP> getDfpCopies(String dfpRDN, String coreFlow) throws McException {
		NameValuePair<String> nvTmplID = new NameValuePair<String>("tmpltID",
				DNParser.getRDN(dfpRDN));
		NameValuePair nvInFlow = new NameValuePair("copyInFlow",
				DNParser.getRDN(coreFlow));
		// Copies of a DFP in one flow are the DFPs whose tmpltID equals the DFP's RDN and whose
		// copyInFlow equals the flow RDN, both normalized. A null result becomes an empty list, so
		// callers can loop without checking.
		List lst = getMOList(MDUtil.getClassNameForMo(DFP.class),
				(NameValuePair) MDUtil.newAndNv(new NameValuePair[] { nvTmplID, nvInFlow }), null,
				false);
		if (lst != null) {
			return lst;
		}
		return new ArrayList<DFP>();
	}

	public List<PSMKey> getPsmCopyKeys(String psmRDN, String coreFlow) throws McException {
		NameValuePair<String> nvDepPsm = new NameValuePair<String>("copyFromPSM",
				psmRDN);
		NameValuePair<String> nvInFlow = new NameValuePair<String>("copyInFlow",
				DNParser.getRDN(coreFlow));

		// Finds PIM-base objects with copyFromPSM equal to psmRDN and copyInFlow equal to the
		// flow. DFP results are wrapped as DfpKey and the rest as PSMKey. The result is an empty
		// list when nothing matches.
		MDMgrConn moMgr = getMoMgr();
		try {
			Set<String> setAttrs = new TreeSet<String>();
			setAttrs.add("guid");
			setAttrs.add("tmpltID");
			setAttrs.add("copies");

			List<PSMKey> lstKeys = new ArrayList<PSMKey>();
			List<ManagedData> lst = getChildMos_LimitAttribute(moMgr, null,
					MDUtil.getClassNameForMo(PIMBase.class),
					(NameValuePair) MDUtil.newAndNv(new NameValuePair[] { nvDepPsm, nvInFlow }), null,
					setAttrs, false, true);
			if (lst != null) {
				for (ManagedData mo : lst) {
					if (mo instanceof DFP) {
						lstKeys.add(DFPNodeUtil.createDfpKey((DFP) mo));
					} else {
						lstKeys.add(DFPNodeUtil.createPsmKey(mo));
					}
				}
			}
			return lstKeys;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * 生产DFP的副本
	 *
	 * @param dfp
	 * @param coreFlow
	 * @return
	 * @throws Exception
	 */
	public List<DFP> generateDfpCopies(ProgressControllerFEIntf prog, DFP dfp, DCoreRoot coreFlow)
			throws Exception {
		// Returns the DFP itself first, followed by its fresh copies for this flow. When copies is
		// 3, new copies are made at indexes 1 and 2, so the list holds 3 DFPs. When copies is 0 or
		// 1, only the original is returned.
		ChildProgress deleteProg = new ChildProgress(0, 70, prog);
		ChildProgress createProg = new ChildProgress(71, 100, prog);
		List<DFP> lstRet = new ArrayList<DFP>();
		lstRet.add(dfp);// 它自己占第一个

		LockObject lock = lock(dfp.getRDN());
		try {
			// 取出所有副本,先删除
			List<DFP> lstSubFlows = getDfpCopies(dfp.getRDN(), coreFlow.getRDN());
			// Every old copy for this flow is deleted before any new ones are made.
			for (int i = 0; i < lstSubFlows.size(); ++i) {
				ProgressCtrlUtil.assertCancel(prog);

				DFP existDfp = lstSubFlows.get(i);
				ProgressCtrlUtil.sendProcess(deleteProg, i * 100 / lstSubFlows.size(),
						SrvRes.getString("Delete old copy of DFP") + " : " + existDfp.getName(), true);
				deleteMo(existDfp.getRDN());
			}

			// 自动创建副本
			for (int i = 1; i < dfp.getCopies(); ++i) {
				// 检测重复guid
				String nameOfCopy = null;
				ManagedData exist;
				// The copy GUID is the DFP GUID plus, in braces, the flow RDN without smodel_, a
				// random id and the index, with = turned into _. The name is regenerated until no
				// object has that guid.
				do {
					String subName = ToolUtilities.replaceAll(coreFlow.getRDN(), "smodel_", "") + "."
							+ ToolUtilities.allocRandomID() + "." + i;
					subName = ToolUtilities.replaceAll(subName, "=", "_");
					nameOfCopy = dfp.getGUID() + "{" + subName + "}";
					exist = queryUniqMo("guid", nameOfCopy);
				} while (exist != null);

				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(createProg, i * 100 / dfp.getCopies(),
						SrvRes.getString("Generate copy of DFP") + " : (" + nameOfCopy + ")", true);

				// The clone is reset, gets ID -1 so it is created as new, is parented under the
				// original and is marked with copyInFlow and copyFromDFP.
				DFP dfpCopy = (DFP) dfp.clone();
				PIMBase.resetPsmInstance(dfpCopy);

				dfpCopy.setID(-1L);
				dfpCopy.setGUID(nameOfCopy);
				dfpCopy.setPDN(dfp.getRDN());
				dfpCopy.setCopyInFlow(coreFlow.getRDN());
				dfpCopy.setCopyFromDFP(dfp.getRDN());

				// copyFromDFP_Root keeps the first DFP in a chain of copies. It is set only when
				// the clone does not already carry one.
				if (ToolUtilities.isStringEmpty(dfpCopy.getCopyFromDFP_Root())) {
					dfpCopy.setCopyFromDFP_Root(dfp.getRDN());
				}

				dfpCopy = (DFP) createMo(dfpCopy);

				// In debug mode, the stored copy is read back to confirm that copyInFlow was
				// saved, and the run fails hard otherwise.
				if (ToolUtilities.isDebug()) {
					DFP mo = (DFP) getMo_WithoutRef(dfpCopy.getRDN());
					if (ToolUtilities.isStringEmpty(mo.getCopyInFlow())) {
						throw new RuntimeException("Error!====>\n" + mo);
					}
				}

				// Passes index i + 1, so copies are numbered 2 to copies and the original counts
				// as 1.
				copyDFP(dfp, dfpCopy, false, coreFlow.getRDN(), i + 1, dfp.getCopies());
				lstRet.add(dfpCopy);
			}
		} finally {
			unlock(lock);
			ProgressCtrlUtil.sendFinishProcess(prog);
		}

		return lstRet;
	}

	/**
	 * 把指定DFP拷贝到一个新的DFP
	 *
	 * @param dfp
	 * @param dstDFP
	 * @param isCopyDfpSelf 是否拷贝DFP自己
	 * @return
	 * @throws Exception
	 */
	public DFP copyDFP(DFP dfp, DFP dstDFP, boolean isCopyDfpSelf) throws Exception {
		// Form with no flow, index or count, holding the destination's lock around the copy. A
		// null destination returns null.
		if (dstDFP == null)
			return null;
		LockObject lock = lock(dstDFP.getRDN());
		try {
			DFP newDFP = copyDFP(dfp, dstDFP, isCopyDfpSelf, null, -1, -1);
			return newDFP;
		} finally {
			unlock(lock);
		}
	}

	/**
	 * 本方法有递归处理过程
	 *
	 * @param dfp           需要拷贝的DFP
	 * @param dstDFP        拷贝到那个DFP下面
	 * @param isCopyDfpSelf 是否拷贝DFP自己
	 * @param copyInFlow    拷贝到TmoFlow中
	 * @param copyIndex     第几个拷贝，从1开始
	 * @param copyCount     副本数量
	 * @return
	 * @throws Exception
	 */
	public DFP copyDFP(DFP dfp, DFP dstDFP, boolean isCopyDfpSelf, String copyInFlow, int copyIndex,
			int copyCount) throws Exception {
		// 不能拷贝到自己内部
		String sFullDN = getDN(dstDFP.getRDN());
		// Refuses to copy a DFP into itself or its subtree, detected by its RDN appearing on the
		// destination's full DN path. A destination whose copyFromDFP or copyFromDFP_Root points
		// at this DFP is allowed, since generateDfpCopies places copies under the original.
		List dstRdnPath = DNParser.getRdnList(sFullDN);
		if (dstRdnPath.contains(dfp.getRDN())
				&& !ToolUtilities.isStringEqual(dstDFP.getCopyFromDFP(), dfp.getRDN())
				&& !ToolUtilities.isStringEqual(dstDFP.getCopyFromDFP_Root(), dfp.getRDN())) {
			throw new Exception(SrvRes.getString("Can not copy DFP it to itself"));
		}

		String srcDfpRDN = dfp.getRDN();
		LockObject lock = lock(dfp.getRDN());
		try {
			DFPCache cache = getDfpCache(dfp.getRDN());
			DFP realDstDfp = dstDFP;
			// With isCopyDfpSelf set, a clone is created under the destination and the contents go
			// into that clone, which is returned. Otherwise the contents go straight into dstDFP
			// and the source DFP is returned.
			if (isCopyDfpSelf) {
				dfp = (DFP) dfp.clone();
				dfp.setID(-1L);

				// 创建实体名称
				String dfpName = dfp.getGUID();
				// Takes the first free name of the form GUID[n], counting from 1. Example: P with
				// P[1] taken becomes P[2].
				for (int i = 1; i < Integer.MAX_VALUE; ++i) {
					String newGUID = dfpName + "[" + i + "]";
					String existRDN = queryUniqMoRDN("guid", newGUID);
					if (ToolUtilities.isStringEmpty(existRDN)) {
						dfp.setGUID(newGUID);
						break;
					}
				}

				dfp.setPDN(dstDFP.getRDN());
				// Only flow copies record copyInFlow and, when not yet set, the root DFP they come
				// from.
				if (!ToolUtilities.isStringEmpty(copyInFlow)) {
					dfp.setCopyInFlow(copyInFlow);

					/// 复制DFP赋值
					String orgCopy = dfp.getCopyFromDFP_Root();
					if (ToolUtilities.isStringEmpty(orgCopy)) {
						dfp.setCopyFromDFP_Root(srcDfpRDN);
					}
				}

				dfp = (DFP) createMo(dfp);
				realDstDfp = dfp;
			}

			// Contents come from the source DFP's cached graph, read under the source's lock.
			copy2DFP(cache.getAllNodes(), cache.getLstLinks(), realDstDfp, copyInFlow, copyIndex,
					copyCount);

			return dfp;

		} finally {
			unlock(lock);
		}
	}

	public Map<String, Object> copy2DFP(Collection<MOKey> lstMoKey, Collection<DfpLink> lstLinks,
			DFP dstDFP) throws Exception {
		return copy2DFP(lstMoKey, lstLinks, dstDFP, null, -1, -1);
	}

	public Map<String, Object> copy2DFP(Collection<MOKey> lstMoKey, Collection<DfpLink> lstLinks,
			DFP dstDFP, String copyInFlow, int copyIndex, int copyCount) throws Exception {
		// 建立原始MO与新mo之间的映射关系
		Map mapRet = new TreeMap<String, Object>();
		Map<ManagedData, ManagedData> mapNewPsm = new TreeMap<ManagedData, ManagedData>();
		// {orgGUID, newGUID}
		Map<String, String> mapGuid = new TreeMap<String, String>();

		if (dstDFP == null)
			return mapRet;
		LockObject lock = lock(dstDFP.getRDN());
		try {
			// Returns a map from each source RDN to its new key, plus each new link RDN mapped to
			// its DfpLink. PSMs are collected first and created in a second pass, and links are
			// created last, once both of their ends have new RDNs.
			for (MOKey key : lstMoKey) {
				ManagedData srcMo = getMo(key.getRdn());
				String orgGUID = PIMBase.getGUID(srcMo);
				// Sub-DFPs are copied recursively through copyDFP, each with a clone of itself
				// under the destination.
				if (key instanceof DfpKey) {
					DFP subDfp = copyDFP((DFP) srcMo, dstDFP, true, copyInFlow, copyIndex, copyCount);
					mapRet.put(srcMo.getRDN(), DFPNodeUtil.createDfpKey(subDfp));
				} else if (key instanceof PSMKey) {
					// Full copy with ID -1, attached to the destination through its parentDFP
					// attribute rather than the PDN.
					ManagedData newMo = copyFullMo((MDBase) srcMo);
					newMo.setID(-1);
					PIMBase.setParentDFP(newMo, dstDFP.getRDN());

					// Flow copies record the PSM first copied from (set only when empty), plus the
					// flow, index and count.
					if (!ToolUtilities.isStringEmpty(copyInFlow)) {
						String orgCopy = PIMBase.getCopyFromPSM(srcMo);
						if (ToolUtilities.isStringEmpty(orgCopy)) {
							PIMBase.setCopyFromPSM(newMo, srcMo.getRDN());
						}
						PIMBase.setCopyInFlow(newMo, copyInFlow);
						PIMBase.setCopyIndex(newMo, copyIndex);
						PIMBase.setCopyCount(newMo, copyCount);
					}

					// 没有引用的子组件
					for (int i = 1; i < Integer.MAX_VALUE; ++i) {
						// First free name of the form GUID[n]. Example: X with X[1] taken becomes
						// X[2], and mapGuid records X → X[2].
						String newGUID = orgGUID + "[" + i + "]";
						String existRDN = queryUniqMoRDN("guid", newGUID);
						if (ToolUtilities.isStringEmpty(existRDN)) {
							PIMBase.setGUID(newMo, newGUID);
							mapGuid.put(orgGUID, newGUID);
							break;
						}
					}
					mapNewPsm.put(srcMo, newMo);
				} else if (key instanceof PsmRefKey) {
					// PSMRefs are cloned, moved under the destination and created immediately.
					// Their target stays the same.
					PSMRef ref = (PSMRef) srcMo.clone();
					ref.setID(-1L);
					ref.setPDN(dstDFP.getRDN());

					ref = (PSMRef) createMo(ref);
					mapRet.put(srcMo.getRDN(), DFPNodeUtil.createPsmRefKey(ref));
				}
			}

			// 把所有PSM创建上
			for (Map.Entry<ManagedData, ManagedData> entry : mapNewPsm.entrySet()) {
				ManagedData srcPsm = entry.getKey();
				ManagedData newPsm = entry.getValue();

				// 替换父组件引用的GUID
				for (Map.Entry<String, String> entGuid : mapGuid.entrySet()) {
					// Every new PSM gets every rename applied before it is created. A PSM that
					// reads input from X therefore reads from X[2] when X was copied in the same
					// call.
					CPIMBase.updateInputGUID(newPsm, entGuid.getKey(), entGuid.getValue());
				}

				newPsm = createMo(newPsm);
				mapRet.put(srcPsm.getRDN(), DFPNodeUtil.createPsmKey(newPsm));
			}

			// 恢复连接线
			for (DfpLink link : lstLinks) {
				Relation_Psm rel = newMoByClass(Relation_Psm.class);
				rel.setPDN(dstDFP.getRDN());
				// Both ends of each link must be in lstMoKey, because their new RDNs are taken
				// from mapRet.
				String src = ((MOKey) mapRet.get(link.getSrc())).getRdn();
				String dst = ((MOKey) mapRet.get(link.getDst())).getRdn();
				rel.setSrc(src);
				rel.setDst(dst);
				rel.setVirutal(link.isVirtual());

				// Flow copies record the source link's RDN in dependRelation.
				if (!ToolUtilities.isStringEmpty(copyInFlow)) {
					rel.setDependRelation(link.getRdn());
				}

				rel = (Relation_Psm) createMo(rel);
				mapRet.put(rel.getRDN(), new DfpLink(rel));
			}

			return mapRet;

		} finally {
			unlock(lock);
		}
	}

	/**
	 * 判决dfp对象是否存在副本
	 *
	 * @param dfp
	 * @return
	 */
	public boolean hasCopiesOfDfp(DFP dfp) throws McException {
		// A copies value above 1 counts. Otherwise the check climbs through PDNs and stops at the
		// first parent that is not a DFP.
		if (dfp.getCopies() > 1) {
			return true;
		}

		ManagedData pMo = getMo(dfp.getPDN());
		if (pMo != null && pMo instanceof DFP) {
			return hasCopiesOfDfp((DFP) pMo);
		}

		return false;
	}

	/**
	 * 查询DFP的状态
	 *
	 * @param dfp
	 * @return
	 * @throws Exception
	 */
	public Map<String, Integer> queryDfpStatus(DfpKey dfp, String dstCoreFlow) throws Exception {
		// Maps each node RDN of the DFP's graph to a status code computed from the core flow's
		// pool statuses, with copies included. Fails when the flow has no cache.
		FlowCacheIntf coreCache = FlowMgr.getInstance().getFlowCacheIntf(dstCoreFlow);
		if (coreCache == null)
			throw new Exception(SrvRes.getString("Bound data flow is not existent"));
		Map<String, Integer> poolStatus = coreCache.getAllStatus();
		Map<String, Integer> mapRet = new TreeMap<String, Integer>();

		List<DfpStatus> lstDetail = queryDfpDetailStatus(poolStatus, dfp, dstCoreFlow, false);
		for (DfpStatus stat : lstDetail) {
			mapRet.put(stat.getMoKey().getRdn(), stat.getStatus());
		}
		return mapRet;
	}

	public List<DfpStatus> queryDfpDetailStatus(Map<String, Integer> poolStatus, DfpKey dfp,
			String dstCoreFlow, boolean ignoreCopies) throws Exception {
		List<DfpStatus> lstRet = new ArrayList<DfpStatus>();

		MDMgrConn moMgr = getMoMgr();
		try {
			// Copies matter only when this DFP or one of its DFP ancestors has copies and
			// ignoreCopies is off.
			boolean hasCopies = false;
			if (!ignoreCopies) {
				hasCopies = hasCopiesOfDfp((DFP) moMgr.getMO(dfp.getRdn()));
			}

			DFPCache dfpCache = getDfpCache(dfp.getRdn());
			for (MOKey moKey : dfpCache.getAllNodes()) {
				int iStatus = -1;
				// A sub-DFP uses its combined status with copies. When copies matter, that status
				// is merged again with each copy's own status, using default -1.
				if (moKey instanceof DfpKey) {
					int dfpMainPool = calcDfpStatus_includeCopies(poolStatus, (DfpKey) moKey,
							dstCoreFlow);
					iStatus = dfpMainPool;

					if (hasCopies) {
						// 缓存所有数据,用于进行状态组合的
						List<Integer> copiesStatus = new ArrayList<Integer>();
						copiesStatus.add(iStatus);

						List<DFP> lstCopies = getDfpCopies(moKey.getRdn(), dstCoreFlow);
						for (DFP dfpCopy : lstCopies) {
							int copyStatus = calcDfpStatus(poolStatus, DFPNodeUtil.createDfpKey(dfpCopy),
									dstCoreFlow);
							copiesStatus.add(copyStatus);
						}

						iStatus = calcMultipleStatus(-1, copiesStatus);
					}
				} else if (moKey instanceof PsmRefKey
						&& mdaMgr.getInstance().isDfpModel(((PsmRefKey) moKey).getRelatedPsmModel())) {
					// 引用点
					DFP relDfp = (DFP) getMo(((PsmRefKey) moKey).getRelatedPSM());
					DfpKey dfpKey = DFPNodeUtil.createDfpKey(relDfp);
					iStatus = calcDfpStatus_includeCopies(poolStatus, dfpKey, dstCoreFlow);

				} else {
					// Any other node reads its MainJob pool status by node name, defaulting to -1.
					// A PSMKey is merged with its copies' statuses when copies matter.
					iStatus = ToolUtilities
							.getInteger(poolStatus.get(PIMBase.getPoolName(moKey.getName(), "MainJob")), -1);

					if (hasCopies && moKey instanceof PSMKey) {
						// 缓存所有数据, 用于进行状态组合的
						List<Integer> copiesStatus = new ArrayList<Integer>();
						copiesStatus.add(iStatus);

						List<PSMKey> lst = getPsmCopyKeys(moKey.getRdn(), dstCoreFlow);
						for (PSMKey psm : lst) {
							String sGuid = psm.getGuid();
							int copyStatus = ToolUtilities.getInteger(
									poolStatus.get(PIMBase.getPoolName(sGuid, "MainJob")), -1);
							copiesStatus.add(copyStatus);
						}

						iStatus = calcMultipleStatus(-1, copiesStatus);
					}
				}

				lstRet.add(new DfpStatus(moKey, iStatus));
			} // for
		} finally {
			releaseMoMgr(moMgr);
		}

		return lstRet;
	}

	public List<DfpStatus> queryDetailStatus(MOKey mo, String dstCoreFlow, boolean ignoreCopies)
			throws Exception {
		FlowCacheIntf coreCache = FlowMgr.getInstance().getFlowCacheIntf(dstCoreFlow);
		if (coreCache == null)
			throw new Exception(SrvRes.getString("Bound data flow is not existent"));
		Map<String, Integer> poolStatus = coreCache.getAllStatus();

		// Lists one status per instance instead of merging them. A DFP gives the original plus
		// each copy, or the per-node list of queryDfpDetailStatus when it has no copies or copies
		// are ignored. A PSM gives its own status and each copy's. PSMRefs and other keys give
		// null.
		if (mo instanceof DfpKey) {
			List<DFP> lstCopies = (ignoreCopies) ? null : getDfpCopies(mo.getRdn(), dstCoreFlow);
			if (ToolUtilities.isObjectEmpty(lstCopies)) {
				return queryDfpDetailStatus(poolStatus, (DfpKey) mo, dstCoreFlow, ignoreCopies);
			}

			// DFP
			List<DfpKey> lstAllKeys = new ArrayList<DfpKey>();
			lstAllKeys.add((DfpKey) mo);
			for (DFP dfp : lstCopies) {
				lstAllKeys.add(DFPNodeUtil.createDfpKey(dfp));
			}

			List<DfpStatus> lstRet = new ArrayList<DfpStatus>();
			for (DfpKey dfpkey : lstAllKeys) {
				int iStatus = calcDfpStatus(poolStatus, dfpkey, dstCoreFlow);
				lstRet.add(new DfpStatus(dfpkey, iStatus));
			}
			return lstRet;
		} else if (mo instanceof PsmRefKey) {
			// 不会产生管道链接
			return null;
		} else if (mo instanceof PSMKey) {
			List<PSMKey> lstKey = new ArrayList<PSMKey>();
			lstKey.add((PSMKey) mo);
			List<PSMKey> lstCopies = (ignoreCopies) ? null
					: getPsmCopyKeys(mo.getRdn(), dstCoreFlow);
			if (!ToolUtilities.isObjectEmpty(lstCopies)) {
				lstKey.addAll(lstCopies);
			}

			List<DfpStatus> lstRet = new ArrayList<DfpStatus>();
			for (PSMKey psmKey : lstKey) {
				int iStatus = ToolUtilities
						.getInteger(poolStatus.get(PIMBase.getPoolName(psmKey.getGuid(), "MainJob")), -1);
				lstRet.add(new DfpStatus(psmKey, iStatus));
			}

			return lstRet;
		}
		return null;
	}

	/**
	 * 计算多种可能性之下的状态
	 *
	 * @param dftStatus
	 * @param subStatus
	 * @return
	 */
	public int calcMultipleStatus(int dftStatus, List<Integer> subStatus) {
		// Merges statuses by a fixed precedence and returns the first one present. 6 ends the scan
		// at once; after that come 4, 10, 3, 8, 7, 2 and 1001. Next is 9, which becomes 1001 when
		// a 5 is also present, and then 5. With none of these, dftStatus is returned, and other
		// codes are ignored. Examples: [5, 4] → 4; [9, 5] → 1001; [] → dftStatus.
		boolean hasRunning = false;
		boolean hasChecking = false;
		boolean hasPooling = false;
		boolean hasWaiting = false;
		boolean hasFinishOK = false;
		boolean hasIgnoreFailed = false;
		boolean hasTerminated = false;
		boolean hasSuspend = false;
		boolean hasStopInside = false;

		for (Integer oneS : subStatus) {
			if (oneS == 6) {
				return oneS;
			} else if (oneS == 3) {
				hasPooling = true;
			} else if (oneS == 10) {
				hasChecking = true;
			} else if (oneS == 4) {
				hasRunning = true;
			} else if (oneS == 9) {
				hasWaiting = true;
			} else if (oneS == 7) {
				hasIgnoreFailed = true;
			} else if (oneS == 8) {
				hasTerminated = true;
			} else if (oneS == 2) {
				hasSuspend = true;
			} else if (oneS == 1001) {
				hasStopInside = true;
			} else if (oneS == 5) {
				hasFinishOK = true;
			}
		} // for subStatus

		if (hasRunning) {
			return 4;
		} else if (hasChecking) {
			return 10;
		} else if (hasPooling) {
			return 3;
		} else if (hasTerminated) {
			return 8;
		} else if (hasIgnoreFailed) {
			return 7;
		} else if (hasSuspend) {
			return 2;
		} else if (hasStopInside) {
			return 1001;
		} else if (hasWaiting) {
			// 存在等待且存在已完成时，按停止处理
			if (hasFinishOK)
				return 1001;
			return 9;
		}

		if (hasFinishOK) {
			return 5;
		}

		return dftStatus;
	}

	/**
	 * 获得所有同名DFP副本的状态
	 * 
	 * @param poolStatus
	 * @param dfpKey
	 * @param coreFlow
	 * @return
	 * @throws Exception
	 */
	public List<Integer> calcAllCopyStatus(Map<String, Integer> poolStatus, DfpKey dfpKey,
			String coreFlow) throws Exception {
		// One calcDfpStatus result per copy of the DFP in this flow, with the original excluded.
		// The list is empty when there are no copies.
		List<Integer> otherStatus = new ArrayList<Integer>();
		List<DFP> lstCopies = getDfpCopies(dfpKey.getRdn(), coreFlow);
		for (DFP copy : lstCopies) {
			int copyStatus = calcDfpStatus(poolStatus, DFPNodeUtil.createDfpKey(copy), coreFlow);
			otherStatus.add(copyStatus);
		}
		return otherStatus;
	}

	/**
	 * 计算包含副本的DFP状态
	 * 
	 * @param poolStatus
	 * @param dfpKey
	 * @param coreFlow
	 * @return
	 * @throws Exception
	 */
	public int calcDfpStatus_includeCopies(Map<String, Integer> poolStatus, DfpKey dfpKey,
			String coreFlow) throws Exception {
		// Puts the DFP's own status first and merges it with its copies' statuses, using default
		// 9. Example: own status 5 and one copy at 4 gives 4. Without copies, the DFP's own status
		// is returned unchanged.
		int s = calcDfpStatus(poolStatus, dfpKey, coreFlow);

		if (dfpKey.hasCopies()) {
			List<Integer> lstS = calcAllCopyStatus(poolStatus, dfpKey, coreFlow);
			lstS.add(0, s);
			return calcMultipleStatus(9, lstS);
		}

		return s;
	}

	/**
	 * 计算DFP的合成状态, 不包含副本情况
	 *
	 * @param dfpKey
	 * @param coreFlow
	 * @return
	 */
	public int calcDfpStatus(Map<String, Integer> poolStatus, DfpKey dfpKey, String coreFlow)
			throws Exception {
		// Combines the DFP's EntryJob and ExitJob pool statuses (when present), the MainJob status
		// of each non-DFP node, and the combined status of each sub-DFP with its copies. The
		// result comes from calcMultipleStatus with default 1001.
		int iStatusRet = -1;
		List<Integer> lstAll = new ArrayList<Integer>();

		// 用于记录DFP的连接节点
		Integer iEntry = poolStatus.get(PIMBase.getPoolName(dfpKey.getGuid(), "EntryJob"));
		if (iEntry != null) {
			lstAll.add(iEntry);
		}

		Integer iExit = poolStatus.get(PIMBase.getPoolName(dfpKey.getGuid(), "ExitJob"));
		if (iExit != null) {
			lstAll.add(iExit);
		}

		if (iStatusRet == -1) {
			// 默认停止状态
			iStatusRet = 1001;
		}

		// 缓存所有的DFP内的节点状态,用于获得多种条件下的合成处理
		DFPCache cache = getDfpCache(dfpKey.getRdn());
		// Returns -1 when no graph can be built.
		if (cache == null)
			return -1;
		for (MOKey moKey : cache.getAllNodes()) {
			int subNodeStatus = -1;
			if (moKey instanceof DfpKey) {
				DfpKey subDfp = (DfpKey) moKey;
				subNodeStatus = calcDfpStatus_includeCopies(poolStatus, subDfp, coreFlow);
				lstAll.add(subNodeStatus);
			} else {
				// The pool name uses the node's name as its GUID. Nodes with no pool status add
				// nothing, so entry 5 and exit 9 alone give [5, 9] → 1001.
				Integer mainStatus = poolStatus.get(PIMBase.getPoolName(moKey.getName(), "MainJob"));
				if (mainStatus != null) {
					lstAll.add(mainStatus);
				}
			}
		}

		return calcMultipleStatus(iStatusRet, lstAll);
	}

	// ///////////////////////
	///////// DFP的树形功能//////////////////////////

	/**
	 * 获得子DFP
	 *
	 * @param pdn
	 * @return
	 * @throws Exception
	 */
	public List<DFP> getChildDFPattern(String pdn, boolean includeCopies) throws Exception {
		// An empty pdn means the root object.
		if (ToolUtilities.isStringEmpty(pdn)) {
			pdn = this.getDFPatternRoot().getRDN();
		}

		NameValuePair<String> nv = null;
		// Unless copies are wanted, only children with a null copyFromPSM are returned.
		if (!includeCopies) {
			nv = new NameValuePair<String>("copyFromPSM", (String) null);
		}
		return (List<DFP>) (List) getChildMos(pdn, MDUtil.getClassNameForMo(DFP.class), nv, null,
				0, Integer.MAX_VALUE);
	}

	/**
	 * 获得没有挂靠在目录结构中的子节点
	 *
	 * @param includeCopies
	 * @return
	 * @throws Exception
	 */
	public List<DFP> getWildRootDfp(boolean includeCopies) throws Exception {
		// Top-level DFPs under the root that have no folder relation.
		List<DFP> lstRet = new ArrayList<DFP>();
		List<DFP> lstAllDFP = getChildDFPattern(getDFPatternRoot().getRDN(), includeCopies);
		for (DFP dfp : lstAllDFP) {
			Relation_Folder2Mo rel = getFolderRelationOfMo(dfp.getRDN());
			if (rel == null) {
				lstRet.add(dfp);
			}
		}
		return lstRet;
	}

	/**
	 * 获得DFP的根节点
	 * 
	 * @param dfpRdn
	 * @return
	 * @throws Exception
	 */
	public DFP getRootDFP(String dfpRdn) throws Exception {
		// Climbs through PDNs while each object is a DFP with a non-empty PDN, and returns the
		// last DFP met on the way. Returns null when the start object is not a DFP or has no PDN.
		String currRdn = dfpRdn;
		ManagedData currMo = null;
		DFP rootDfp = null;
		while (true) {
			currMo = getMo(currRdn);
			if (ToolUtilities.isStringEmpty(currMo.getPDN()))
				break;

			if (currMo instanceof DFP) {
				rootDfp = (DFP) currMo;
				currRdn = currMo.getPDN();
			} else
				break;
		}
		return rootDfp;
	}

	/**
	 * 获得所有子节点
	 * 
	 * @param pdn
	 * @return
	 * @throws Exception
	 */
	public List<DFP> getAllChildDFP(String pdn) throws Exception {
		// Lists every descendant DFP, copies excluded. Each level's children come before their own
		// descendants: children A and B, with A having A1, give [A, B, A1].
		List<DFP> lstRet = new ArrayList<DFP>();
		List<DFP> lst = getChildDFPattern(pdn, false);

		if (!ToolUtilities.isObjectEmpty(lst)) {
			lstRet.addAll(lst);

			for (DFP child : lst) {
				List<DFP> lstChildOfChild = getAllChildDFP(child.getRDN());
				if (!ToolUtilities.isObjectEmpty(lstChildOfChild)) {
					lstRet.addAll(lstChildOfChild);
				}
			}
		}

		return lstRet;
	}

	// ///////////////////
	/// 检查功能

	/**
	 * 本方法最父级，检查ref
	 *
	 * @param dfpRdn
	 * @param extCache 其他需要参与验证的DFP
	 * @throws Exception
	 */
	public void checkTopDfpDir(String dfpRdn, DFPCache extCache) throws Exception {
		// Splits the full DN on ';' and drops the first element, the root object. The next element
		// is the top-level DFP, and references are checked across its whole tree.
		String fullDn = getDN(dfpRdn);
		List<String> lstPDN = ToolUtilities.getSplitedString(fullDn, ";");
		lstPDN.remove(0);// 去掉Root目录

		String topDFP = lstPDN.get(0);
		// The given graph stands in for this DFP's stored graph, so a pending save is checked
		// against its new links.
		if (extCache != null) {
			Map<String, DFPCache> extCaches = new TreeMap<String, DFPCache>();
			extCaches.put(dfpRdn, extCache);
			checkChildPsmRef(topDFP, extCaches);
		} else {
			checkChildPsmRef(topDFP, null);
		}
	}

	/**
	 * 获取所有子组建的psmRef并验证
	 *
	 * @param dfpRDN
	 * @param extCache key=DFP_RDN, value=DFPCache
	 * @throws Exception
	 */
	public void checkChildPsmRef(String dfpRDN, Map<String, DFPCache> extCache) throws Exception {
		// 获得全部PSM引用
		List<PSMRef> allPsmRef = (List<PSMRef>) (List) this.getAllChildMos(dfpRDN,
				MDUtil.getClassNameForMo(PSMRef.class));

		// 按PSM分类，检测多个PSM引用之间关系
		Map<String, List<PSMRef>> mapPsm2Ref = new TreeMap<String, List<PSMRef>>();
		// Loads every PSMRef anywhere under the DFP and groups them by the PSM they point at. The
		// first pair that fails checkRefPair throws. Entries in extCache replace the stored graphs
		// of the DFPs they name.
		for (PSMRef psmRef : allPsmRef) {
			List<PSMRef> lstRefs = mapPsm2Ref.get(psmRef.getRelatePSM());
			if (lstRefs == null) {
				lstRefs = new ArrayList<PSMRef>();
				mapPsm2Ref.put(psmRef.getRelatePSM(), lstRefs);
			}
			lstRefs.add(psmRef);
		}

		for (Map.Entry<String, List<PSMRef>> entry : mapPsm2Ref.entrySet()) {
			String psmRDN = entry.getKey();
			ManagedData psmMo = getMo(psmRDN);

			for (PSMRef psmRef : entry.getValue()) {
				checkRefPair(psmMo, psmRef, extCache);
			}
		}
	}

	public PSMRef queryPsmRefByName(String psmGuid, String parentDFP) throws Exception {
		// Looks up a PSMRef under parentDFP by name, which createPsmRef sets to the PSM's GUID.
		return (PSMRef) mdaMgr.getInstance().getNamedMo(MDUtil.getClassNameForMo(PSMRef.class),
				parentDFP, psmGuid);
	}

	public PSMRef getOrCreatePsmRefByName(String psmGuid, String parentDFP) throws Exception {
		// Reuses an existing reference with that name before creating a new one.
		PSMRef existRef = queryPsmRefByName(psmGuid, parentDFP);
		if (existRef != null)
			return existRef;
		return createPsmRefByName(psmGuid, parentDFP);
	}

	public PSMRef createPsmRefByName(String psmGuid, String parentDFP) throws Exception {
		// Finds the PSM by GUID and fails when none exists.
		ManagedData psm = mdaMgr.getInstance().getPSMByGUID(psmGuid);
		if (psm == null)
			throw new Exception("Can not find PSM with name : " + psmGuid);
		return createPsmRef(psm.getRDN(), parentDFP);
	}

	public PSMRef createPsmRef(String psmRdn, String parentDFP) throws Exception {
		ManagedData psm = getMo(psmRdn);
		PSMRef psmRef = (PSMRef) newMoByClassName(MDUtil.getClassNameForMo(PSMRef.class));
		psmRef.setID(-1L);
		psmRef.setPDN(parentDFP);
		// The name must match the PSM's GUID so that queryPsmRefByName can find the reference.
		psmRef.setName(PIMBase.getGUID(psm));// must same to PSM
		psmRef.setRelatePSM(psm.getRDN());
		psmRef.setRelatePsmModelRdn(((MDBase) psm).getModelRDN());
		// Validated before creation, so a reference that fails the check is not stored. A store
		// failure is rethrown with the GUID and parent attached.
		checkRefPair(psm, psmRef, null);

		try {
			psmRef = (PSMRef) createMo(psmRef);
		} catch (Exception exp) {
			throw new Exception(
					"Failed to create PSM ref : " + PIMBase.getGUID(psm) + ", PDN=" + parentDFP, exp);
		}
		return psmRef;
	}

	public PsmMirror createPsmMirror(String psmRdn, String parentDFP) throws Exception {
		ManagedData psm = getMo(psmRdn);

		PsmMirror psmMir = (PsmMirror) newMoByClassName(MDUtil.getClassNameForMo(PsmMirror.class));
		psmMir.setID(-1L);
		psmMir.setPDN(parentDFP);
		psmMir.setParentDFP(parentDFP);

		// Names the mirror GUID(Mirror) first, then GUID(Mirror2), GUID(Mirror3) and so on, until
		// a free name is found.
		for (int i = 1; i < Integer.MAX_VALUE; ++i) {
			String newGUID = PIMBase.getGUID(psm) + "(Mirror" + ((i == 1) ? "" : i) + ")";
			String existRDN = queryUniqMoRDN("guid", newGUID);
			if (ToolUtilities.isStringEmpty(existRDN)) {
				PIMBase.setGUID(psmMir, newGUID);
				break;
			}
		}

		// The mirror sits under parentDFP, both by PDN and by parentDFP attribute, and records the
		// source PSM in mirrorSource.
		psmMir.setMirrorSource(psm.getRDN());

		try {
			psmMir = (PsmMirror) createMo(psmMir);
		} catch (Exception exp) {
			throw new Exception(
					"Failed to create PSM ref : " + PIMBase.getGUID(psm) + ", PDN=" + parentDFP, exp);
		}
		return psmMir;
	}

	public Relation_Psm createLink(String dfpRdn, String src, String dst, boolean isVirutal)
			throws Exception {
		// Stand-alone form that opens a connection, creates one link and commits it.
		MDMgrConn moMgr = getMoMgr();
		try {
			Relation_Psm link = createLink(moMgr, dfpRdn, src, dst, isVirutal);
			moMgr.commit();
			return link;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	public Relation_Psm createLink(MDMgrConn moMgr, String dfpRdn, String src, String dst,
			boolean isVirutal) throws Exception {
		// Creates a Relation_Psm under the DFP without committing; the caller commits, as
		// saveDFPattern does once for all its changes. No check is made that the ends exist or
		// that the link is new.
		Relation_Psm rel = newMoByClass(Relation_Psm.class);
		rel.setPDN(dfpRdn);
		rel.setSrc(src);// 连线
		rel.setDst(dst);
		rel.setVirutal(isVirutal);
		// 连线
		return (Relation_Psm) moMgr.createMO(rel);
	}

	/**
	 * 防止PsmRef在同一层级, 根与DFP不考虑在内
	 *
	 * @param psm
	 * @param psmRef
	 * @throws Exception
	 */
	public static void checkPsmRefSameLayer(ManagedData psm, PSMRef psmRef) throws Exception {
		// Rejects a reference placed in the same DFP as the PSM it points at. It compares the
		// normalized RDN of the reference's PDN with that of the PSM's parentDFP.
		if (ToolUtilities.isStringEqual(DNParser.getRDN(psmRef.getPDN()),
				DNParser.getRDN(PIMBase.getParentDFP(psm)))) {
			throw new Exception(SrvRes.getString("Is denied to create reference of PSM in same layer"));
		}
	}

	/**
	 * 检查引用关系是否合理
	 *
	 * @param psm      被引用的PSM
	 * @param psmRef   引用PSM的对象
	 * @param extCache
	 * @throws Exception
	 *
	 */
	public void checkRefPair(ManagedData psm, PSMRef psmRef, Map<String, DFPCache> extCache) throws Exception {
		checkPsmRefSameLayer(psm, psmRef);

		// 从根目录到psm的路径
		String srcDN = getDN(PIMBase.getParentDFP(psm));
		// Builds two paths from below the root object. One runs to the referenced PSM (its parent
		// DFP's DN plus the PSM), the other to the reference (its PDN plus the reference).
		List<String> lstSrc = ToolUtilities.getSplitedString(srcDN, ";");
		lstSrc.remove(getDFPatternRoot().getRDN());
		lstSrc.add(psm.getRDN());

		// 从根目录到psmRef的路径
		String dstDN = getDN(psmRef.getPDN());
		List<String> lstDst = ToolUtilities.getSplitedString(dstDN, ";");
		lstDst.remove(getDFPatternRoot().getRDN());
		lstDst.add(psmRef.getRDN());

		String sameParentDFP = null;
		String srcChild = null;
		String dstChild = null;
		// Scans from the deepest elements upward for a shared ancestor and takes the child under
		// it on each path. The pair passes when both children are the same, or when the ancestor's
		// graph (from extCache first) reaches the reference-side child from the PSM-side child.
		// Example: PSM P in D1 and reference R in D2, both under T, passes when T's graph reaches
		// D2 from D1.
		for (int i = lstSrc.size() - 1; i >= 0; --i) {
			for (int j = lstDst.size() - 1; j >= 0; --j) {
				String srcPdn = lstSrc.get(i);
				String dstPdn = lstDst.get(j);
				if (ToolUtilities.isStringEqual(srcPdn, dstPdn)) {
					sameParentDFP = srcPdn;

					int srcIndex = lstSrc.indexOf(sameParentDFP);
					srcChild = lstSrc.get(srcIndex + 1);

					int dstIndex = lstDst.indexOf(sameParentDFP);
					dstChild = lstDst.get(dstIndex + 1);

					//// 同层级关联
					if (ToolUtilities.isStringEqual(srcChild, dstChild))
						return;

					//// 构造缓存验证
					DFPCache cache = (extCache != null && extCache.containsKey(sameParentDFP)) ? extCache.get(sameParentDFP) : getDfpCache(sameParentDFP);
					Set<String> allDst = cache.getAllTarget(srcChild);
					if (allDst.contains(dstChild)) {
						return;
					}
				}
			} // for j
		} // for i

		/// 出现错误信息啦
		if (!ToolUtilities.isStringEmpty(sameParentDFP)) {
			// Reached only after a shared ancestor was found without a passing pair. The message
			// names both children and the DFP to check. When the paths share no element, the
			// method returns without error.
			ManagedData sameP = getMo(sameParentDFP);
			DFP refParent = (DFP) getMo(psmRef.getPDN());
			ManagedData srcChildMo = getMo(srcChild);
			ManagedData dstChildMo = ToolUtilities.isStringEqual(dstChild, psmRef.getRDN()) ? psmRef : getMo(dstChild);
			String sDst = (dstChildMo instanceof PSMRef) ? dstChildMo.getName()
					: PIMBase.getGUID(dstChildMo);

			String reason = SrvRes.getStringWithParam("DFP_CHECK_DIR_REASON", new Object[] { refParent.getName(),
					psmRef.getName(), PIMBase.getGUID(srcChildMo), sDst });

			reason += "\n\n" + SrvRes.getString("Please check in DFP") + " : " + sameP.getName();
			throw new Exception(reason);
		}
	}

	/**
	 * 校验所有没有存在引用的子节点
	 *
	 * @param dfpRdn
	 * @param includeSubDfp
	 * @throws Exception
	 */
	public void verifyDfpMetaConfig(String dfpRdn, boolean includeSubDfp) throws Exception {
		// Runs CmpUtil.verifyMeta on each node of this DFP's graph and stores the result with
		// updateMo. PSMRefs are skipped.
		DFPCache cache = getDfpCache(dfpRdn);
		Collection<MOKey> allMos = cache.getAllNodes();
		for (MOKey mo : allMos) {
			// Sub-DFPs are descended into only when includeSubDfp is set. Otherwise they fall to
			// the last branch and are verified and updated as plain objects.
			if (mo instanceof DfpKey && includeSubDfp) {
				verifyDfpMetaConfig(mo.getRdn(), includeSubDfp);
			} else if (mo instanceof PsmRefKey) {
				continue;
			} else {
				ManagedData psm = getMo(mo.getRdn());
				ManagedData newPsm = CmpUtil.verifyMeta(psm);
				updateMo(newPsm);
			}
		}
	}

	public Map<String, List<CmpVerifyResult>> queryDfpVerifyResult(String dfpRdn) throws Exception {
		// Collects stored verify results per node RDN from this DFP's graph only, without
		// recursion. Nodes with no results, or that no longer exist, are left out.
		Map<String, List<CmpVerifyResult>> mapRs = new TreeMap<String, List<CmpVerifyResult>>();

		// 验证所有组件
		Collection<MOKey> lstNodes = getDfpCache(dfpRdn).getAllNodes();
		if (lstNodes != null) {
			for (MOKey mo : lstNodes) {
				ManagedData psm = getMo(mo.getRdn());
				if (psm != null) {
					List<CmpVerifyResult> lstRs = CPIMBase.getVerifyResult(psm);
					if (!ToolUtilities.isObjectEmpty(lstRs)) {
						mapRs.put(mo.getRdn(), lstRs);
					}
				}
			}
		}

		return mapRs;
	}

	public Set<String> getCorePoolWithDFP(String flowRdn, MOKey mo, boolean includeCopy)
			throws Exception {
		Set<String> setRet = new TreeSet<String>();

		FlowCacheIntf coreCache = FlowMgr.getInstance().getFlowCacheIntf(flowRdn);
		// A DFP contributes its EntryJob and ExitJob nodes, plus the core nodes of everything in
		// its graph, found recursively.
		if (mo instanceof DfpKey) {
			ManagedData dfpMo = getMo(mo.getRdn());
			FlowNodeKey entryNode = coreCache.getFlowNodeOfPsm(dfpMo, "EntryJob");
			if (entryNode != null) {
				setRet.add(entryNode.getRDN());
			}

			FlowNodeKey exitNode = coreCache.getFlowNodeOfPsm(dfpMo, "ExitJob");
			if (exitNode != null) {
				setRet.add(exitNode.getRDN());
			}

			DFPCache dfpCache = getDfpCache(mo.getRdn());
			if (dfpCache != null) {
				for (MOKey childMo : dfpCache.getAllNodes()) {
					setRet.addAll(getCorePoolWithDFP(flowRdn, childMo, includeCopy));
				}
			}
		} else if (mo instanceof PSMKey || mo instanceof PsmRefKey) {
			// PsmKey
			String psmRdn = mo.getRdn();
			if (mo instanceof PsmRefKey) {
				psmRdn = ((PsmRefKey) mo).getRelatedPSM();
			}

			List<String> lstPsm = new ArrayList<String>();
			lstPsm.add(psmRdn);

			// A PSM, or a PSMRef resolved to its target, contributes its MainJob node. When
			// includeCopy is set, each of its copies in this flow contributes as well. Missing
			// nodes are skipped, and the TreeSet removes duplicates.
			if (includeCopy) {
				List<PSMKey> lstCopies = getPsmCopyKeys(psmRdn, flowRdn);
				for (PSMKey key : lstCopies) {
					lstPsm.add(key.getRdn());
				}
			}

			for (String onePsmRdn : lstPsm) {
				FlowNodeKey coreNode = coreCache.getFlowNodeOfPsm(getMo(onePsmRdn), "MainJob");
				if (coreNode != null) {
					setRet.add(coreNode.getRDN());
				}
			}
		}

		return setRet;
	}

	public DfpFolder saveDfpFolder(String folderName, String pdn, boolean ignoreVersion)
			throws Exception {
		// Builds a folder with the given name and parent, and saves it through saveNamedMo,
		// passing ignoreVersion along.
		DfpFolder folder = (DfpFolder) newMoByClassName(MDUtil.getClassNameForMo(DfpFolder.class));
		folder.setName(folderName);
		folder.setPDN(pdn);

		folder = (DfpFolder) this.saveNamedMo(folder, ignoreVersion);
		return folder;
	}

	/**
	 * 获得所有父DFP的上下文
	 */
	public JsonMap prepareDfpContext(String dfpRdn) throws McException {
		// Returns an empty map when the RDN is unknown or has no DN.
		JsonMap retMap = new JsonMap();
		String fullDN = null;
		try {
			fullDN = getDN(dfpRdn);
		} catch (McNotFoundException notFound) {
			return retMap;
		}

		if (fullDN == null) {
			return retMap;
		}

		// Walks the DN elements in order and merges each DFP's flow context into one map. Contexts
		// of later elements are put after earlier ones.
		List<String> lstDN = DNParser.getSplitedString(fullDN, ";");
		for (String dn : lstDN) {
			ManagedData mo = getMo(dn);
			if (mo != null && mo instanceof DFP) {
				JsonMap map = ((DFP) mo).getFlowContext();
				if (map != null) {
					retMap.putAll(map);
				}
			}
		}

		return retMap;
	}
}
