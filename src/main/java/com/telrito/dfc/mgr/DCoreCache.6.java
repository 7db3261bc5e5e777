package com.telrito.dfc.mgr;
import com.telrito.common.Exception.ExtRuntimeException;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.DCoreExe;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MDRelationShipIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.AndOPNameValue;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDMgrConn;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class DCoreCache implements FlowCacheIntf, Serializable {

	protected StringLock _RDNLock = new StringLock(120000);
	protected long _lastQueryStasticTime = -1;
	DCoreStastic _statusStastic = null;
	DCoreMoCache _mainCache = new DCoreMoCache();
	DCoreRelationCache _relCache = new DCoreRelationCache();

	public DCoreStastic queryStastic() throws TimeoutException {
		// Results are reused for 2000 ms after the last refresh, and the same object is returned.
		// Because _lastQueryStasticTime starts at -1, the first call always refreshes.
		if (System.currentTimeMillis() - _lastQueryStasticTime < 2000)
			return _statusStastic;
		_statusStastic.setFlowMo(getDCoreRoot());
		_lastQueryStasticTime = System.currentTimeMillis();
		return _statusStastic;

	}

	public Map<String, Integer> queryStatus_ByPoolName(Collection<String> poolNames) {
		// The TreeMap orders the result by pool name. Nodes whose names are not in poolNames are
		// skipped, and nodes that share a name keep the status of the last one seen.
		Map<String, Integer> mapRet = new TreeMap<String, Integer>();
		for (DCoreCacheNode node : this.getAllCachedNodes()) {
			if (!poolNames.contains(node.getName()))
				continue;
			mapRet.put(node.getName(), this.getNodeCmbStatus(node));
		}
		return mapRet;
	}

	@Override
	public DCoreCacheNode findNodeByName(String poolName) {
		// The first node with that name is returned. null means no cached node matches.
		for (DCoreCacheNode node : this.getAllCachedNodes()) {
			if (ToolUtilities.isStringEqual(node.getName(), poolName))
				return node;
		}
		return null;
	}

	@Override
	public Map<String, Integer> getAllStatus() {
		Map<String, Integer> mapRet = new TreeMap<String, Integer>();
		for (DCoreCacheNode node : this.getAllCachedNodes())
			mapRet.put(node.getName(), this.getNodeCmbStatus(node));
		return mapRet;
	}

	@Override
	public List<DCoreCacheNode> getAllCachedNodes() {
		return _mainCache.getDCoreNodes();
	}

	public List<PsmJobLink> getAlonRelation() throws McValidationException, McException {
		List<PsmJobLink> lstAlone = new ArrayList<PsmJobLink>();
		Set<DCoreCacheNode> lstCoreNode = this.getAloneNodeClone();
		if (ToolUtilities.isCollectionEmpty(lstCoreNode))
			return lstAlone;

		// 分析仅有一个联接的Relation
		for (DCoreCacheNode coreNode : lstCoreNode) {
			// Alone nodes whose dependence object cannot be found are left out.
			ManagedData srcPsm = mdaMgr.getInstance().getMo(coreNode.getDependenceRDN());
			if (srcPsm == null)
				continue;
			PsmJobLink srcLink = convert2Link(coreNode, null);
			lstAlone.add(srcLink);
		}
		return lstAlone;
	}

	public SrvProgressIntf<List<PsmJobLink>> getAllRelation() throws RemoteException {
		SrvProgressImpl<List<PsmJobLink>> srvProg = new SrvProgressImpl<List<PsmJobLink>>();
		// The method is invoked by its name string, so renaming or narrowing the visibility of
		// doGetAllRelation breaks this call without a compile error. The caller gets srvProg back
		// at once and reads the result from it later.
		ToolUtilities.asynCallFunction(this, "doGetAllRelation", new Object[] { srvProg });
		return srvProg;
	}

	public void doGetAllRelation(SrvProgressImpl<List<PsmJobLink>> srvProg) {
		try {
			List<PsmJobLink> lstResult = this.getAllRelation(srvProg);
			srvProg.setResult(lstResult);
		} catch (Throwable err) {
			srvProg.setException(err);
		} finally {
			// Marked not alive in every case, after a result or after an exception, so whoever
			// polls srvProg always sees the work end.
			srvProg.setIsAlive(false);
		}
	}

	public List<PsmJobLink> getAllRelation(ProgressControllerFEIntf progCtrl)
			throws McValidationException, McException {
		ProgressCtrlUtil.sendProcess(progCtrl, 1, "Analysis Alone node", true);
		List<PsmJobLink> lstLinks = this.getAlonRelation();
		Map<String, Set<String>> lstSourceTarget = _relCache.getAllSource2Target();
		// With no source-to-target entries, only the links of alone nodes are returned.
		if (ToolUtilities.isMapEmpty(lstSourceTarget))
			return lstLinks;
		ProgressCtrlUtil.sendProcess(progCtrl, 5, "Analysis Core Relation", true);
		int iCnt = lstSourceTarget.keySet().size();
		int iPos = 5;
		for (Iterator<String> itSrc = lstSourceTarget.keySet().iterator(); itSrc.hasNext();) {
			// On cancel, the links collected so far are returned as a partial result.
			if (ProgressCtrlUtil.isCancel(progCtrl))
				return lstLinks;
			String srcRdn = itSrc.next();
			Set<String> setDst = lstSourceTarget.get(srcRdn);
			if (!ToolUtilities.isCollectionEmpty(setDst)) {
				DCoreCacheNode srcNode = this.getCacheNode(srcRdn);
				if (srcNode != null) {
					ManagedData srcPsm = mdaMgr.getInstance().getMo(srcNode.getDependenceRDN());
					if (srcPsm != null) {
						ProgressCtrlUtil.sendProcess(progCtrl, 5 + (iPos * 95) / iCnt,
								SrvRes.getString("Analysising Core Relation") + " : " + srcNode.getName(), true);
						for (String dstRdn : setDst) {
							DCoreCacheNode dstNode = this.getCacheNode(dstRdn);
							if (dstNode == null)
								continue;
							ManagedData dstPsm = mdaMgr.getInstance().getMo(dstNode.getDependenceRDN());
							if (dstPsm == null)
								continue;

							PsmJobLink link = convert2Link(srcNode, dstNode);
							lstLinks.add(link);
						}
					}
				}
			}
			// Every source key counts toward progress, including keys that were skipped.
			iPos++;
		}
		return lstLinks;
	}

	protected PsmJobLink newJobLink() {
		return new PsmJobLink();
	}

	public PsmJobLink convert2Link(DCoreCacheNode srcNode, DCoreCacheNode dstNode) {
		PsmJobLink link = newJobLink();

		String srcGuid = PIMBase.getGuidByPoolName(srcNode.getName());
		int srcStatus = DCorePeriodic.calculateCombinStatus(srcNode, this.getOpTimeMill());

		link.setSourceRdn(srcNode.getRDN());
		link.setSrcFullClass(srcNode.getMoClass());
		link.setSrcIsCopy(srcNode.isPsmCopy());
		link.setSrcGuid(srcGuid);
		link.setSrcStatus(srcStatus);
		link.setSrcJobName(srcNode.getDependJob());
		// A null dstNode produces a link with source fields only. getAlonRelation uses this form.
		if (dstNode != null) {
			String dstGuid = PIMBase.getGuidByPoolName(dstNode.getName());
			int dstStatus = DCorePeriodic.calculateCombinStatus(dstNode, this.getOpTimeMill());
			link.setTargetRdn(dstNode.getRDN());
			link.setDstFullClass(dstNode.getMoClass());
			link.setDstIsCopy(dstNode.isPsmCopy());
			link.setDstGuid(dstGuid);
			link.setDstStatus(dstStatus);
			link.setDstJobName(dstNode.getDependJob());
		}
		return link;
	}

	/**
	 * Only weak-dependency relations are matched, and the first match is returned. Any lookup
	 * error yields null, and the connection is closed in every case.
	 */
	public MDRelationShipIntf findRelation(String src, String dst) {
		MDMgrConn trans = null;
		try {
			trans = getMoMgr();
			List<NameValuePair> nvList = new ArrayList<NameValuePair>();
			nvList.add(new NameValuePair("ReleationType", Long.valueOf(RelationShipType.getWeakDependency().getID())));
			nvList.add(new NameValuePair("SourceMO", src));
			nvList.add(new NameValuePair("TargetMO", dst));
			List lst = trans.getMOList("MDRelationShip", new AndOPNameValue(nvList));
			if (lst == null || lst.isEmpty())
				return null;
			return (MDRelationShipIntf) lst.get(0);
		} catch (Exception e) {
			// a failed lookup is reported as no relation
		} finally {
			closeMoConn(trans);
		}
		return null;

	}

	public void deleteDCoreRelation(String src, String dst) throws McException {
		deleteDCoreRelation(src, dst, false);
	}

	public void deleteDCoreRelation(String src, String dst, boolean ignoreVersion) throws McException {
		MDRelationShipIntf rel = findRelation(src, dst);
		// When no relation exists, nothing is deleted.
		if (rel != null)
			deleteDCoreRelation(rel.getRDN(), ignoreVersion);
	}

	/**
	 * Relations where the node is the target are deleted first, then those where it is the source.
	 * Each delete runs in its own transaction, so a failure partway leaves the earlier deletes
	 * committed.
	 */
	public void deleteAllRelationOf(String nodeRDN, boolean ignoreVersion) throws McException {
		Set<String> allSrcs = getSource(nodeRDN);
		if (allSrcs != null) {
			for (String src : allSrcs)
				deleteDCoreRelation(src, nodeRDN, ignoreVersion);
		}

		Set<String> allDst = getTarget(nodeRDN);
		if (allDst != null) {
			for (String dst : allDst)
				deleteDCoreRelation(nodeRDN, dst, ignoreVersion);
		}
	}

	public void deleteDCoreRelation(String srdn) throws McException {
		deleteDCoreRelation(srdn, false);
	}

	public void deleteDCoreRelation(String srdn, boolean ignoreVersion) throws McException {

		MDMgrConn trans = DCoreCache.getMoMgr();
		// When ignoreVersion is true, versioning is turned off for this connection only.
		trans.setVersionEnable(!ignoreVersion);
		StringLock.LockObject lockRel = null;
		try {
			// The lock on the relation RDN covers reading, deleting and the OnDeleteCoreRelation
			// callback. The commit comes after the callback, so a failing callback rolls the
			// delete back.
			lockRel = this._RDNLock.lockDN(srdn);
			MDRelationShipIntf coreRel = (MDRelationShipIntf) trans.getMO(srdn);
			trans.deleteMO(srdn);
			OnDeleteCoreRelation(coreRel);
			trans.commit();
		} catch (Throwable err) {
			// Any failure rolls back the whole transaction and reaches the caller wrapped in
			// McException.
			DCoreCache.rollback(trans);
			throw new McException(err);
		} finally {
			StringLock.unlock(lockRel);
			DCoreCache.closeMoConn(trans);
		}

	}

	protected void updateStatus_Suspend(DCoreCacheNode node, boolean blSuspend) {
		assertNotDestroyed();

		StringLock.LockObject lock = null;
		try {
			lock = _RDNLock.lockDN(node.getRDN());
			int iStatus = this.getNodeCmbStatus(node);
			// Nodes in status 3, 4 or 10 are refused with an exception, and the stored object is
			// left unchanged.
			if (iStatus == 3 || iStatus == 4 || iStatus == 10)
				throw new ExtRuntimeException(
						SrvRes.getString("Node(@) can not be modified, because it is running or pooling"),
						new Object[] { node.getName() });

			DCoreBase mo = this.getCachedMoForUpdateStatus(node.getRDN());
			// The run status is reset before status 5 is set.
			mo.resetRunStatus();
			mo.setRunStatus(5);

			mo = (DCoreBase) this.updateDCoreMoStatus(mo);
		} catch (Exception exp) {
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		} finally {
			StringLock.unlock(lock);
		}

	}

	/**
	 * 在加入Pool前
	 */
	public boolean beforeSwitchStatus_AddinPool(DCoreCacheNode node) {
		int iStatus = this.getNodeCmbStatus(node.getRDN());
		// Statuses 8, 9 and 10 may join the pool. Status 3 is refused without a log, and any other
		// status is refused with a debug log that includes the call stack.
		if (iStatus != 9 && iStatus != 10 && iStatus != 8) {
			if (iStatus == 3) {
				return false;
			}
			String sLog = "Reject to update status addin pool : " + node.getName();
			sLog += "\n Current Status = " + iStatus + ", optime="
					+ ToolUtilities.time2String(this.getOpTimeMill(), false);
			sLog += "\n Node=" + node;
			sLog += "\n Call Stack = " + ToolUtilities.getCurrentStack(true, true, true);
			ToolUtilities.debug("DataCoreCache", sLog);
			return false;
		}
		return true;
	}

	protected void updateStatus_AddinPool(DCoreCacheNode node) {

		assertNotDestroyed();

		StringLock.LockObject lock = null;
		try {
			lock = _RDNLock.lockDN(node.getRDN());

			DCoreBase mo = this.getCachedMoForUpdateStatus(node.getRDN());
			// The queue RDN is taken from the cache node. The previous run's result fields are
			// cleared, and a finish time of -1 marks the run as not finished.
			mo.setQueueRdn(node.getQueueRDN());
			mo.setRunStatus(2);
			mo.setLastRunStartTime(System.currentTimeMillis());
			mo.setLastRunResult(1);
			mo.setLastRunFinishTime(-1);
			mo.setLastErrorMsg("");
			mo.setLastErrorDetail("");
			mo.setLastTrace(null);
			mo = (DCoreBase) this.updateDCoreMoStatus(mo);
		} catch (Exception exp) {
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		} finally {
			StringLock.unlock(lock);
		}

	}

	public int getNodeCmbStatus(DCoreExe node) {
		return DCorePeriodic.calculateCombinStatus(node, this.getOpTimeMill());
	}

	public int getNodeCmbStatus(String nodeRDN) {
		// An empty RDN, an RDN with no cached node, or any exception while computing the status
		// all yield -1.
		if (ToolUtilities.isStringEmpty(nodeRDN))
			return -1;
		StringLock.LockObject lock = null;
		try {
			lock = _RDNLock.lockDN(nodeRDN);
			DCoreCacheNode cacheNode = this.getCacheNode(nodeRDN);
			if (cacheNode == null)
				return -1;
			return DCorePeriodic.calculateCombinStatus(cacheNode, this.getOpTimeMill());
		} catch (Exception exp) {
			ToolUtilities.error("DataCoreCache", exp);
			return -1;
		} finally {
			StringLock.unlock(lock);
		}
	}

	public boolean beforeSwitchStatus_CheckCondition_Start(DCoreCacheNode node) {
		int iStatus = this.getNodeCmbStatus(node.getRDN());
		if (iStatus != 9 && iStatus != 10 && iStatus != 8)
			return false;
		return true;
	}

	protected void updateStatus_CheckCondition_Start(DCoreCacheNode node) {

		assertNotDestroyed();

		StringLock.LockObject lock = null;
		try {

			lock = _RDNLock.lockDN(node.getRDN());

			DCoreBase mo = this.getCachedMoForUpdateStatus(node.getRDN());

			int iStatus = this.getNodeCmbStatus(node);
			// Status 10 leaves the stored object untouched, although it has already been fetched.
			if (iStatus == 10)
				return;

			mo.setRunStatus(6);
			mo.setLastRunStartTime(System.currentTimeMillis());

			mo.setLastRunFinishTime(-1);
			mo.setLastErrorMsg(SrvRes.getString("Begin check start condition"));
			mo.setLastErrorDetail("");
			mo.setLastTrace(null);
			mo.setStartConditionTrace(null);
			mo = (DCoreBase) this.updateDCoreMoStatus(mo);
		} catch (Exception exp) {
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		} finally {
			StringLock.unlock(lock);
		}

	}

	protected void updateStatus_CheckCondition_OK(DCoreCacheNode node, String scTrace) {

		assertNotDestroyed();

		StringLock.LockObject lock = null;
		try {

			lock = _RDNLock.lockDN(node.getRDN());

			DCoreBase mo = this.getCachedMoForUpdateStatus(node.getRDN());

			mo.setLastRunFinishTime(System.currentTimeMillis());

			mo.setLastErrorMsg(SrvRes.getString("Finish check start condition"));
			mo.setLastErrorDetail("");
			mo.setStartConditionTrace(scTrace);
			mo = (DCoreBase) this.updateDCoreMoStatus(mo);
		} catch (Exception exp) {
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		} finally {
			StringLock.unlock(lock);
		}

	}

	protected void updateStatus_CheckCondition_Failed(DCoreCacheNode node, String sInfo, String sDetail, String scTrace) {

		assertNotDestroyed();

		this.EXT_ThrowTerminalException();

		DCoreBase mo = null;
		StringLock.LockObject lock = null;
		try {

			lock = _RDNLock.lockDN(node.getRDN());

			mo = this.getCachedMoForUpdateStatus(node.getRDN());

			// skip the update when the same failure is already recorded
			int iCmbStatusOld = this.getNodeCmbStatus(mo);
			// An unchanged failure is not written again. The stored status must already be 10, and
			// the message and detail must match, with null counted as "". The stored trace must
			// also equal scTrace. In that case the method returns before any update and before the
			// history record.
			if (iCmbStatusOld == 10
					&& ToolUtilities.isStringEqual(ToolUtilities.getString(mo.getLastErrorMsg(), ""),
							ToolUtilities.getString(sInfo, ""))
					&& ToolUtilities.isStringEqual(ToolUtilities.getString(mo.getLastErrorDetail(), ""),
							ToolUtilities.getString(sDetail, ""))) {
				// The stored trace is read through its own connection, which is closed here
				// whether or not the traces match.
				MDMgrConn moMgr = DCoreCache.getMoMgr();
				try {
					String sTrace = mo.getStartConditionTrace(moMgr);
					if (ToolUtilities.isStringEqual(sTrace, scTrace)) {
						return;
					}
				} finally {
					DCoreCache.closeMoConn(moMgr);
				}
			}

			mo.setRunStatus(6);
			mo.setLastRunResult(3);

			mo.setLastRunFinishTime(System.currentTimeMillis());
			mo.setLastErrorMsg(sInfo);
			mo.setLastErrorDetail(sDetail);
			mo.setStartConditionTrace(scTrace);
			mo = (DCoreBase) this.updateDCoreMoStatus(mo);
		} catch (Exception exp) {
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		} finally {
			StringLock.unlock(lock);
		}
		// History is written after the lock is released, and only when the failure was actually
		// stored.
		this.recordHistory(mo, true);

	}

	public void beforeSwitchStatus_StartRun(DCoreCacheNode node) throws TimeoutException {
		int iStatus = this.getNodeCmbStatus(node.getRDN());
		if (iStatus != 3) {
			// Only status 3 may start. Any other status is logged, recorded as a failed finish on
			// the node, and then aborted with a terminate exception.
			ToolUtilities.error("DataCoreCache", "Only pooling node can start run : " + iStatus + ", Flow="
					+ this.printString() + "\n" + node.getRDN() + " -- " + node + "\n==== Stack ====\n"
					+ ToolUtilities.printThreadStacks());
			this.getNodeCmbStatus(node.getRDN());
			this.updateStatus_Finished(node.getRDN(), false, SrvRes.getString("Only pooling node can start run"),
					"Status=" + iStatus + ", Node=" + node.toString() + "\n\n" + ToolUtilities.getCurrentStack());
			throw new DFCRuntimeTerminateException(
					SrvRes.getString("Only pooling node can start run") + " : " + node.getName());
		}
	}

	public void beforeSwitchStatus_SuspendOrActive(DCoreExe node) throws TimeoutException {
		int iStatus = this.getNodeCmbStatus(node.getRDN());
		// Only statuses 2, 8 and 9 may be suspended or activated.
		if (iStatus != 9 && iStatus != 2 && iStatus != 8) {
			throw new DFCRuntimeTerminateException(
					SrvRes.getString("Only waiting or suspending node can be suspended or activated"));
		}
	}

	protected void updateStatus_StartRun(DCoreCacheNode node) {
		this.updateStatus_StartRun(node, true);
	}

	protected void updateStatus_StartRun(DCoreCacheNode node, boolean isCheckPooling) {
		assertNotDestroyed();

		StringLock.LockObject lock = null;
		try {

			lock = _RDNLock.lockDN(node.getRDN());

			// Passing false skips the status-3 check, and the node is moved to running from
			// whatever status it has.
			if (isCheckPooling)
				this.beforeSwitchStatus_StartRun(node);

			DCoreBase mo = this.getCachedMoForUpdateStatus(node.getRDN());

			mo.setRunStatus(3);
			mo.setLastRunStartTime(System.currentTimeMillis());

			mo.setLastRunResult(1);
			mo.setLastRunFinishTime(System.currentTimeMillis());

			mo.setLastErrorMsg("");
			mo.setLastErrorDetail("");
			mo.setLastTrace(null);
			mo = (DCoreBase) this.updateDCoreMoStatus(mo);
		} catch (Exception exp) {
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		} finally {
			StringLock.unlock(lock);
		}

	}

	public void updateStatus_Finished(String sRDN, boolean blSucess, String sError, String sErrorDetail) {
		this.updateStatus_Finished(sRDN, blSucess, sError, sErrorDetail, null);
	}

	protected void updateStatus_Finished(String sRDN, boolean blSucess, String sError, String sErrorDetail,
			String sTrace) {

		assertNotDestroyed();

		DCoreBase mo = null;
		StringLock.LockObject lock = null;
		try {

			lock = _RDNLock.lockDN(sRDN);

			mo = this.getCachedMoForUpdateStatus(sRDN);

			mo.setRunStatus(4);
			mo.setLastRunFinishTime(System.currentTimeMillis());

			mo.setLastErrorMsg(sError);
			mo.setLastErrorDetail(sErrorDetail);
			// A success is stored as result 2 and a failure as 3. The status is set to 4 in both
			// cases.
			mo.setLastRunResult(blSucess ? 2 : 3);
			mo.setLastTrace(sTrace);

			mo = (DCoreBase) this.updateDCoreMoStatus(mo);
		} catch (Exception exp) {
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		} finally {
			StringLock.unlock(lock);
		}
		// History is written after the lock is released.
		this.recordHistory(mo, true);

	}

}
