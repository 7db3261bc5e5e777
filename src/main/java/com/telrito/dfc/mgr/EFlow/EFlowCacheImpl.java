/*
 * Adapts a wrapped EFlowCache to the FlowCacheIntf contract. Node and link lookups, creation and
 * deletion are forwarded unchanged to that cache. Locking, status and optime calls go to the
 * EFlowMgr singleton, keyed by the RDN of the flow model that the cache returns. The import lock
 * taken by lockFlow_ImportDFP is kept in a field, so unlockFlow works only after a successful lock
 * call on the same instance.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCoreRelationCache;
import com.telrito.dfc.mgr.FlowCacheIntf;
import com.telrito.dfc.mgr.FlowLinkKey;
import com.telrito.dfc.mgr.FlowNodeKey;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;

import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class EFlowCacheImpl implements FlowCacheIntf {
	/**
	 * Backing cache that supplies the flow model, the relation cache, nodes and links; fixed at
	 * construction.
	 */
	EFlowCache _cacheRef;

	public EFlowCacheImpl(EFlowCache cacheRef) {
		this._cacheRef = cacheRef;
	}

	/**
	 * Holds the lock returned by the manager between lockFlow_ImportDFP and unlockFlow; volatile
	 * so a thread other than the locking one sees it when it unlocks.
	 */
	volatile StringLock.LockObject _lockImport = null;

	@Override
	public void lockFlow_ImportDFP() throws TimeoutException {
		// The lock is scoped to this flow's RDN, so imports into different flows do not block each
		// other.
		_lockImport = EFlowMgr.getInstance().lockFlow_ImportDFP(getFlowMo().getRDN());
	}

	@Override
	public void unlockFlow() {
		_lockImport.unlock();
	}

	@Override
	public void assertCurrentStopped() throws Exception {
	}

	@Override
	public DCoreRoot getFlowMo() {
		return _cacheRef.getFlowMo();
	}

	@Override
	public DCoreRelationCache getRelationCache() {
		return _cacheRef.getRelationCache();
	}

	@Override
	public FlowNodeKey getCacheNode(String sRDN) {
		return _cacheRef.getCacheNode(sRDN);
	}

	@Override
	public FlowNodeKey getFlowNodeOfPsm(ManagedData psmMO, String sJobName) throws McException {
		return _cacheRef.getFlowNodeOfPsm(psmMO, sJobName);
	}

	@Override
	public FlowNodeKey createFlowNodeOfPsm(String sJobName, ManagedData psm, boolean ignoreVersion) throws Exception {
		return _cacheRef.createFlowNodeOfPsm(sJobName, psm, ignoreVersion);
	}

	@Override
	public FlowLinkKey findLink(String src, String dst) {
		return _cacheRef.findLink(src, dst);
	}

	@Override
	public ManagedData createFlowLink(ProgressControllerFEIntf prog, String sourceRND, String targetRDN) throws McException {
		return _cacheRef.createFlowLink(sourceRND, targetRDN);
	}

	@Override
	public ManagedData importFlowLink(ProgressControllerFEIntf prog, String srcGUID, String srcJob, String dstGUID, String dstJob) throws Exception {
		return _cacheRef.importFlowLink(srcGUID, srcJob, dstGUID, dstJob);
	}

	@Override
	public void deleteFlowLink(String srcRdn, String dstRdn) throws McException {
		_cacheRef.deleteFlowLink(srcRdn, dstRdn);

	}

	@Override
	public FlowNodeKey findNodeByName(String poolName) {
		return _cacheRef.findNodeByName(poolName);
	}

	@Override
	public List getAllCachedNodes() {
		return _cacheRef.getAllCachedNodes();
	}

	/**
	 * Statuses come from the manager for this flow's RDN, not from the local cache, so they
	 * reflect the manager's current view.
	 */
	@Override
	public Map<String, Integer> getAllStatus() throws Exception {
		return EFlowMgr.getInstance().queryStatusWithGUID(this.getFlowMo().getRDN());
	}

	/**
	 * Checked failures from the manager are rethrown unchecked through ToolUtilities; the -1 is
	 * only reached if that helper returns normally.
	 */
	@Override
	public long getOptime() {
		try {
			return EFlowMgr.getInstance().getFlowOptime(this.getFlowMo().getRDN());
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
			return -1;
		}
	}

	@Override
	public long getAppOptime() {
		try {
			return EFlowMgr.getInstance().getFlowAppOptime(this.getFlowMo().getRDN());
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
			return -1;
		}
	}

	/**
	 * Resolves the node's full DN, takes the RDN of its parent entry, and returns null unless that
	 * parent is this flow. A node filed under another flow therefore yields null instead of that
	 * flow's data.
	 */
	@Override
	public DCoreCacheNode getDCoreCacheNode(String sRDN) {
		try {
			String fullDN = BaseMgr.getInstance().getDN(sRDN);
			String pRDN = DNParser.getRDN(DNParser.getPDN(fullDN));
			if (!ToolUtilities.isStringEqual(pRDN, getFlowMo().getRDN()))
				return null;

			return EFlowMgr.getInstance().getDCoreCacheNode(sRDN);
		} catch (Throwable err) {
			ToolUtilities.throwRuntimeException(err);
			return null;
		}
	}

}
