package com.telrito.dfc.mgr;

import com.telrito.client.util.CmnEvent.CmnEvent;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.Pair;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.MDRelationShipIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.AndOPNameValue;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCorePump;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class DCoreCache implements FlowCacheIntf, Serializable {

	/**
	 * Per-RDN locks with a timeout of 1000 * 60 * 2 = 120000 ms, which is two minutes. Every cache
	 * mutation for one RDN runs under its lock.
	 */
	protected StringLock _RDNLock = new StringLock(1000L * 60 * 2);
	/**
	 * Guards the three layer sets below. At any time a node belongs to at most one of them.
	 */
	ReentrantLock _lockLayerCache = new ReentrantLock();
	Set<DCoreCacheNode> firstLayer = new TreeSet<DCoreCacheNode>();
	TreeSet<DCoreCacheNode> lastLayer = new TreeSet<DCoreCacheNode>();
	TreeSet<DCoreCacheNode> aloneNode = new TreeSet<DCoreCacheNode>();

	DCoreRelationCache _relCache = new DCoreRelationCache();

	/**
	 * Recursively collects every downstream node and link. Returns null when the source has no
	 * targets. A node reached through two paths appears once per path.
	 */
	public Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getAllTargets(String sourceRdn) {
		List<DCoreCacheNode> lstTarget = getTargetNodes(sourceRdn);
		if (ToolUtilities.isCollectionEmpty(lstTarget))
			return null;
		List<DCoreCacheNode> lstReturn = new ArrayList<>();
		lstReturn.addAll(lstTarget);
		List<DCoreSimpleLink> lstLink = new ArrayList<DCoreSimpleLink>();
		for (DCoreCacheNode target : lstTarget) {
			lstLink.add(createDCoreSimpleLink(sourceRdn, target.getRDN()));
			Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> tgtTgt = getAllTargets(target.getRDN());
			if (tgtTgt == null)
				continue;
			if (!ToolUtilities.isCollectionEmpty(tgtTgt.left))
				lstReturn.addAll(tgtTgt.left);
			if (!ToolUtilities.isCollectionEmpty(tgtTgt.right))
				lstLink.addAll(tgtTgt.right);
		}
		return new Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>>(lstReturn, lstLink);
	}

	public DCoreSimpleLink createDCoreSimpleLink(String src, String dst) {
		return new DCoreSimpleLink(src, dst);
	}

	/**
	 * This mirrors getAllTargets but walks upstream, and it returns null when there are no
	 * sources.
	 */
	public Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getAllSource(String targetRdn) {
		List<DCoreCacheNode> lstSrc = getSourceNodes(targetRdn);
		if (ToolUtilities.isCollectionEmpty(lstSrc))
			return null;
		List<DCoreCacheNode> lstSrcRet = new ArrayList<>();
		lstSrcRet.addAll(lstSrc);
		List<DCoreSimpleLink> lstLink = new ArrayList<>();
		for (DCoreCacheNode source : lstSrc) {
			lstLink.add(createDCoreSimpleLink(source.getRDN(), targetRdn));
			Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> srcSrc = getAllSource(source.getRDN());
			if (srcSrc == null)
				continue;
			if (!ToolUtilities.isCollectionEmpty(srcSrc.left))
				lstSrcRet.addAll(srcSrc.left);
			if (!ToolUtilities.isCollectionEmpty(srcSrc.right))
				lstLink.addAll(srcSrc.right);
		}
		return new Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>>(lstSrcRet, lstLink);
	}

	public Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getDirectSource(String targetRdn) {
		List<DCoreCacheNode> lstSrc = getSourceNodes(targetRdn);
		if (ToolUtilities.isCollectionEmpty(lstSrc))
			return null;
		Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> pairRet = new Pair<>();
		pairRet.left = new ArrayList<>();
		pairRet.right = new ArrayList<>();

		// A source that feeds more than one target is skipped, and its own upstream is not
		// followed. The result returns null only when there are no sources at all; otherwise its
		// lists may be empty.
		for (DCoreCacheNode src : lstSrc) {
			// only follow sources that feed this single target
			int countTarget = getTargetCount(src.getRDN());
			if (countTarget <= 1) {
				pairRet.left.add(src);
				pairRet.right.add(createDCoreSimpleLink(src.getRDN(), targetRdn));
			} else {
				continue;
			}
			Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> pairSrcSrc = getDirectSource(src.getRDN());
			if (pairSrcSrc == null || ToolUtilities.isCollectionEmpty(pairSrcSrc.left))
				continue;
			pairRet.left.addAll(pairSrcSrc.left);
			pairRet.right.addAll(pairSrcSrc.right);
		}
		return pairRet;
	}

	/**
	 * Returns null for an empty RDN, for a root that is not a DCoreRoot, or on McException. The
	 * connection is always closed.
	 */
	public static DCorePeriodic getRootPeriodic(String moRdn) {
		if (ToolUtilities.isStringEmpty(moRdn))
			return null;
		MDMgrConn conn = null;
		try {
			conn = getMoMgr();
			String sRootDN = DNParser.getRootRDN(conn.getDN(moRdn));
			ManagedData rootMo = conn.getMO(sRootDN);
			if (!(rootMo instanceof DCoreRoot))
				return null;
			return ((DCoreRoot) rootMo).getPeriodic();
		} catch (McException exp) {
			ToolUtilities.debug("DataCoreCache", ToolUtilities.getExceptionMessage(exp, true));
			return null;
		} finally {
			closeMoConn(conn);
		}
	}

	public static DCorePeriodic getRootPeriodic(ManagedData mo) {
		return getRootPeriodic(mo.getRDN());
	}

	public void OnUpdateCoreMos(DCoreBase coreMo, DCoreBase orgMo) {
		// This is a diagnostic only. It warns when an update moves the combined status from 5 back
		// to another value, and it does not change the update.
		if (isDebug_SimulateRunEmpty()) {
			int oldStatus = DCorePeriodic.calculateCombinStatus(orgMo, getOpTimeMill());
			int newStatus = DCorePeriodic.calculateCombinStatus(coreMo, getOpTimeMill());
			// 5 is the OK status
			if (oldStatus == 5 && newStatus != 5) {
				String sMsg = "Warning :  to rollback status from OK to Wait: \nORG : " + orgMo + "\nNEW : " + coreMo
						+ "\n" + ToolUtilities.getCurrentStack(true, true, true);
				ToolUtilities.warning("DataCoreCache", sMsg);
				System.err.println(sMsg);
			}
		}

		StringLock.LockObject lock = null;
		DCoreCacheNode node = null;
		try {
			lock = _RDNLock.lockDN(coreMo.getRDN());

			{
				node = getCacheNode(coreMo.getRDN());
				if (node == null) {
					ToolUtilities.fatal("DataCoreCache",
							"Error in core cache, some node is not existed when updated nodes : \n" + coreMo
							+ "\n===== STACK =====\n" + ToolUtilities.getCurrentStack(true, true, true)
							+ "\n==== All Nodes ====\n" + ToolUtilities.logString(getAllCachedNodes(), true));
					// An update for an uncached RDN is logged and dropped, with no change event
					// and no run trigger.
					return;
				}
				node = updateMainCache(node, coreMo);
			}
		} catch (Throwable err) {
			ToolUtilities.fatal("DataCoreCache", "Failed to synchronize DCore cache when update mo : " + coreMo, err);
			throw new RuntimeException(err);
		} finally {
			StringLock.unlock(lock);
		}
		// Listeners are notified outside the RDN lock, and only when the name or the combined
		// status changed.
		if (node != null) {
			DCoreCacheNode orgNode = new DCoreCacheNode(orgMo);
			if (!ToolUtilities.isStringEqual(node.getName(), orgMo.getName()) || !node.isStatusEqual(orgNode)) {
				SysPluginMgr.getInstance().fireCoreStatusChanged(node, orgNode, getOpTimeMill());
				EvtNotifySender.getInstance()
						.fireNotification(new CmnEvent(AllSrvEvents.DCORE_NODE_NAME_STATUS_CHANGED,
								new Object[] { DNParser.getRDN(node.getPDN()), node.getRDN(), node.getDependenceRDN(),
										node.getDependJob(),
										DCorePeriodic.calculateCombinStatus(node, getOpTimeMill())
						}));
			}
		}

		try {
			// Runs downstream nodes only when the update changes the node from not ready to ready.
			// Later updates of a node that is already ready do not trigger them again.
			if (getDCoreRoot().isActive() && coreMo.isReadyToNextNode(getOpTimeMill())
					&& !orgMo.isReadyToNextNode(getOpTimeMill())) {
				// The node is read again because the RDN lock was released above.
				node = getCacheNode(coreMo.getRDN());
				try {
					fireTryRunOneNode(node);
				} catch (Exception exp) {
					if (TTerminatedException.isRootTerminate(exp)) {
						ToolUtilities.debug("DataCoreCache", "Run node was terminated : " + node + "\n"
								+ ToolUtilities.getExceptionStatck(exp, true));
					} else {
						ToolUtilities.fatal("DataCoreCache", "Failed to run node : " + node, exp);
					}
				}
			}
		} catch (Throwable err) {
			ToolUtilities.error("DataCoreCache", "Failed to trigger run next nodes : " + coreMo, err);
		}
	}

	public void OnCreateCoreMos(DCoreBase coreMo) {
		StringLock.LockObject lock = null;
		DCoreCacheNode node = null;

		try {
			lock = _RDNLock.lockDN(coreMo.getRDN());
			if (coreMo == null)
				return;
			{
				node = getCacheNode(coreMo.getRDN());
				if (node != null) {
					return;
				}

				// Only pools and pumps are cached. An RDN that is already cached or of another
				// type returns early, and no added event is fired.
				if (!(coreMo instanceof DCorePool) && !(coreMo instanceof DCorePump))
					return;
				node = new DCoreCacheNode(coreMo);
				addMainCache(node, coreMo);
				updateLayerCache(node);
			}
		} catch (Throwable err) {
			ToolUtilities.fatal("DataCoreCache", "Failed to synchronize DCore cache when create new mo : " + coreMo,
					err);
			throw new RuntimeException(err);
		} finally {
			StringLock.unlock(lock);
		}
		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DCORE_NODE_ADDED, new Object[] { node });
	}

	public void OnDeleteCoreMos(String sRDN) {
		StringLock.LockObject lock = null;
		DCoreCacheNode node = null;
		ManagedData rmMo = null;
		try {
			lock = _RDNLock.lockDN(sRDN);

			{
				node = getCacheNode(sRDN);
				// The cached MO is read before removal so that the deleted event can carry it.
				rmMo = getCachedMo(sRDN);
				if (node == null) {
					return;
				}

				// Teardown order is stop the pool without waiting, detach from the pool, drop the
				// main cache entry, then fix relations and layers, so no run can start on a node
				// that is half removed.
				EXT_terminateOnePool_WithoutWait(node);
				EXT_removeFrmPool(node.getRDN());

				removeMainCache(node.getRDN());
				// Neighbours are collected before the node's relations are dropped on the next
				// line; swapping these two steps would leave the former sources and targets with
				// stale layer membership.
				Set<String> oldRelat = prepareAffectNodes(node.getRDN(), false);
				_relCache.removeOneNode(node.getRDN());
				updateLayerCache(oldRelat);
				removeLayerCache(node);
			}
		} catch (Throwable err) {
			ToolUtilities.fatal("DataCoreCache", "Failed to synchronize DCore cache when delete mo : " + sRDN, err);
			throw new RuntimeException(err);
		} finally {
			StringLock.unlock(lock);
		}
		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DCORE_NODE_DELETED, new Object[] { node, rmMo });
	}

	public void stopRunOneNode(String sRDN, long lTimeOut) throws Exception {
		StringLock.LockObject lock = null;
		try {
			lock = _RDNLock.lockDN(sRDN);
			DCoreCacheNode node = getCacheNode(sRDN);
			if (node == null)
				return;
			// Only a node whose combined status equals 4 is terminated; any other status returns
			// without action. The RDN lock stays held for up to lTimeOut while termination runs.
			if (4 != getNodeCmbStatus(node))
				return;
			EXT_terminateOnePool(node, lTimeOut);
		} finally {
			StringLock.unlock(lock);
		}
	}

	public void OnUpdateCoreRelation(MDRelationShipIntf orgRel, MDRelationShipIntf newRel) {
		// Delete and create run with notify false, so listeners get one DCORE_RELATION_UPDATED
		// event instead of a delete and an add.
		OnDeleteCoreRelation(orgRel, false);
		OnCreateCoreRelation(newRel, false);
		EvtNotifySender.getInstance()
				.fireNotification(AllSrvEvents.DCORE_RELATION_UPDATED,
						new Object[] { newRel.getSourceMO(), newRel.getTargetMO(), orgRel.getSourceMO(),
								orgRel.getTargetMO(), getDCoreRoot().getRDN() });
	}

	public void OnDeleteCoreRelation(MDRelationShipIntf coreRel) {
		OnDeleteCoreRelation(coreRel, true);
	}

	public void OnDeleteCoreRelation(MDRelationShipIntf coreRel, boolean notify) {
		String srcRDN = null, dstRDN = null;
		StringLock.LockObject lockSrc = null, lockDst = null, lockRel = null;
		try {
			lockSrc = _RDNLock.lockDN(coreRel.getSourceMO());
			lockDst = _RDNLock.lockDN(coreRel.getTargetMO());
			lockRel = _RDNLock.lockDN(coreRel.getRDN());
			// Only weak-dependency relations are cached; other relation types are ignored after
			// the locks are taken.
			if (coreRel == null || coreRel.getRelationTypeID() != RelationShipType.getWeakDependency().getID())
				return;

			srcRDN = coreRel.getSourceMO();
			dstRDN = coreRel.getTargetMO();
			if (ToolUtilities.isStringEmpty(srcRDN) || ToolUtilities.isStringEmpty(dstRDN))
				return;

			_relCache.removeRelation(srcRDN, dstRDN);

			Set<String> oldRelat = new TreeSet<String>();
			oldRelat.add(srcRDN);
			oldRelat.add(dstRDN);
			updateLayerCache(oldRelat);
		} catch (Throwable err) {
			ToolUtilities.fatal("DataCoreCache", "Failed to synchronize DCore cache when delete relation : " + coreRel,
					err);
			throw new RuntimeException(err);
		} finally {
			StringLock.unlock(lockSrc);
			StringLock.unlock(lockDst);
			StringLock.unlock(lockRel);
		}
		if (notify)
			EvtNotifySender.getInstance()
					.fireNotification(AllSrvEvents.DCORE_RELATION_DELETED,
							new Object[] { srcRDN, dstRDN, getDCoreRoot().getRDN() });
	}

	public void OnCreateCoreRelation(MDRelationShipIntf coreRel) {
		OnCreateCoreRelation(coreRel, true);
	}

	public void OnCreateCoreRelation(MDRelationShipIntf coreRel, boolean notify) {
		String srcRDN = null, dstRDN = null;
		StringLock.LockObject lockSrc = null, lockDst = null, lockRel = null;
		MDMgrConn trans = null;
		try {
			lockSrc = _RDNLock.lockDN(coreRel.getSourceMO());
			lockDst = _RDNLock.lockDN(coreRel.getTargetMO());
			lockRel = _RDNLock.lockDN(coreRel.getRDN());
			if (coreRel == null || coreRel.getRelationTypeID() != RelationShipType.getWeakDependency().getID())
				return;

			srcRDN = coreRel.getSourceMO();
			dstRDN = coreRel.getTargetMO();
			if (ToolUtilities.isStringEmpty(srcRDN) || ToolUtilities.isStringEmpty(dstRDN))
				return;

			// A relation is cached only when both of its endpoints are cached nodes.
			if (getCacheNode(srcRDN) == null || getCacheNode(dstRDN) == null)
				return;

			_relCache.addRelation(srcRDN, dstRDN);

			Set<String> oldRelat = new TreeSet<String>();
			oldRelat.add(srcRDN);
			oldRelat.add(dstRDN);
			updateLayerCache(oldRelat);
		} catch (Throwable err) {
			ToolUtilities.fatal("DataCoreCache", "Failed to synchronize DCore cache when create new mo : " + coreRel,
					err);
			throw new RuntimeException(err);
		} finally {
			StringLock.unlock(lockSrc);
			StringLock.unlock(lockDst);
			StringLock.unlock(lockRel);

			closeMoConn(trans);
		}
		if (notify)
			EvtNotifySender.getInstance()
					.fireNotification(AllSrvEvents.DCORE_RELATION_ADDED,
							new Object[] { srcRDN, dstRDN, getDCoreRoot().getRDN() });
	}

	public List<DCoreBase> getAllDataCoreMos() throws Exception {
		MDMgrConn trans = getMoMgr();
		try {
			List lstMos = trans.getChildMOList(getDCoreRoot().getRDN(), MDUtil.getClassNameForMo(DCoreBase.class),
					true);
			return lstMos;
		} finally {
			closeMoConn(trans);
		}

	}

	public List<MDRelationShipIntf> getAllDCorePipes() throws Exception {
		MDMgrConn trans = getMoMgr();
		try {
			List<NameValuePair> nvList = new ArrayList<NameValuePair>();
			trans.getDN(getDCoreRoot().getRDN());
			nvList.add(new NameValuePair("ReleationType", Long.valueOf(RelationShipType.getWeakDependency().getID())));

			NameValuePair<String> nvSrc = new NameValuePair<String>("SourcePDN",
					trans.getDN(getDCoreRoot().getRDN()));
			NameValuePair<String> nvDst = new NameValuePair<String>("TargetPDN",
					trans.getDN(getDCoreRoot().getRDN()));
			nvList.add(nvSrc);
			nvList.add(nvDst);
			List lst = trans.getMOList("MDRelationShip", (NameValuePair) new AndOPNameValue(nvList));
			return lst;
		} finally {
			closeMoConn(trans);
		}

	}

	public MDRelationShipIntf getDCorePipes(String srcRDN, String dstRDN) throws Exception {
		MDMgrConn trans = getMoMgr();
		try {
			List<NameValuePair> nvList = new ArrayList<NameValuePair>();
			nvList.add(new NameValuePair("ReleationType", Long.valueOf(RelationShipType.getWeakDependency().getID())));

			NameValuePair<String> nvSrc = new NameValuePair<String>("SourceMO", srcRDN);
			NameValuePair<String> nvDst = new NameValuePair<String>("TargetMO", dstRDN);
			nvList.add(nvSrc);
			nvList.add(nvDst);
			List lst = trans.getMOList("MDRelationShip", (NameValuePair) new AndOPNameValue(nvList));
			if (ToolUtilities.isObjectEmpty(lst))
				return null;
			// Returns the first match, or null when no pipe links the two RDNs.
			return (MDRelationShipIntf) lst.get(0);
		} finally {
			closeMoConn(trans);
		}
	}

	private void removeLayerCache(DCoreCacheNode deleteNode) {
		_lockLayerCache.lock();
		try {
			firstLayer.remove(deleteNode);
			lastLayer.remove(deleteNode);
			aloneNode.remove(deleteNode);
		} finally {
			_lockLayerCache.unlock();
		}
	}

	/**
	 * Returns the direct sources and targets of the node, plus the node itself when addSelf is
	 * set. The TreeSet removes duplicates and keeps the RDNs sorted.
	 */
	public Set<String> prepareAffectNodes(String node, boolean addSelf) {
		Set<String> setNodes = new TreeSet<String>();
		Set<String> src = getSource(node);
		if (!ToolUtilities.isObjectEmpty(src))
			setNodes.addAll(src);
		Set<String> dst = getTarget(node);
		if (!ToolUtilities.isObjectEmpty(dst))
			setNodes.addAll(dst);
		if (addSelf)
			setNodes.add(node);
		return setNodes;
	}

	private void updateLayerCache(Set<String> nodes) throws TimeoutException {
		// RDNs that are no longer cached are skipped.
		for (String s : nodes) {
			DCoreCacheNode node = getCacheNode(s);
			if (node != null)
				updateLayerCache(node);
		}
	}

	private void updateLayerCache(DCoreCacheNode node) throws TimeoutException {
		_lockLayerCache.lock();
		try {
			// Lock order here is layer lock first, then the node's RDN lock.
			StringLock.LockObject lock = _RDNLock.lockDN(node.getRDN());
			try {
				// keep the node in exactly one of the layer sets matching its relations
				if (_relCache.isFirstLayer(node.getRDN())) {
					firstLayer.add(node);
					lastLayer.remove(node);
					aloneNode.remove(node);
				} else if (_relCache.isAloneNode(node.getRDN())) {
					aloneNode.add(node);
					firstLayer.remove(node);
					lastLayer.remove(node);
				} else if (_relCache.isLastLayer(node.getRDN())) {
					lastLayer.add(node);
					firstLayer.remove(node);
					aloneNode.remove(node);
				} else {
					firstLayer.remove(node);
					lastLayer.remove(node);
					aloneNode.remove(node);
				}
			} finally {
				StringLock.unlock(lock);
			}
		} finally {
			_lockLayerCache.unlock();
		}
	}

	/**
	 * Calls the overload with false.
	 */
	public DCoreCache reloadCoreCache() {
		return reloadCoreCache(false);
	}

}
