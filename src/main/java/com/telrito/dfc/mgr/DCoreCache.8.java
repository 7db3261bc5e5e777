package com.telrito.dfc.mgr;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.NodePath;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.dcore.SimpleDCoreRelation;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MDRelationShipIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDMgrConn;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

import org.mvel2.MVEL;

public class DCoreCache implements FlowCacheIntf, Serializable {
    protected StringLock _RDNLock = new StringLock(2 * 60 * 1000);
    DCoreRelationCache _relCache = new DCoreRelationCache();
    private long _lastTouchTime = System.currentTimeMillis();
    private ReentrantLock _lockLastTouchTime = new ReentrantLock();
    
    /**
     * Appends the flow name to the lock message; if the name can't be read, it falls back to the
     * plain message so building the text never throws.
     */
    DFlowOpLock _opLock = new DFlowOpLock() {
        @Override
        public String getLockFlowMsg() {
            try {
                return super.getLockFlowMsg()+" ("+DCoreCache.this.getFlowName()+")";
            }catch (Throwable err) {
                return super.getLockFlowMsg();
            }
        }
    };
    

    /**
     * Resets nodes with status 6 or 8, and also 5 or 7 when blResetSuccessFinished is set. That
     * wider reset needs the whole-flow reset lock and a stopped flow. Per-node errors are
     * collected and thrown together after the loop.
     */
    public void resetAllErrorNodes(boolean blResetSuccessFinished) throws Exception {
        if (blResetSuccessFinished) {
            _opLock.lockFlow_ResetAll(getOpLockTimeOut());
        } else {
            _opLock.lockFlow_ResetAllError(getOpLockTimeOut());
        }
        try {
            if (blResetSuccessFinished) {
                assertCurrentStopped();
            }
            String flowName = getFlowName();

            try {

                MultipleException muExp = new MultipleException(SrvRes.getString("Some error occurs when reset status"));

                List<DCoreCacheNode> lstNodes = getAllCachedNodes();
                int iCnt = lstNodes.size();
                int i = 0;
                for (DCoreCacheNode node : lstNodes) {
                    i++;
                    StringLock.LockObject lock = null;
                    try {
                        lock = _RDNLock.lockDN(node.getRDN());
                        int iStatus = getNodeCmbStatus(node);
                        // status 6 and 8 are always reset, 5 and 7 only when blResetSuccessFinished is set
                        if (6 == iStatus || 8 == iStatus) {
                            updateStatus_Reset(node);
                        } else {
                            if (!blResetSuccessFinished) {
                                // This continue skips the progress event below but still runs the
                                // finally, so skipped nodes release their lock without reporting
                                // progress.
                                continue;
                            } else {
                                if (5 == iStatus || 7 == iStatus) {
                                    updateStatus_Reset(node);
                                } else {
                                    continue;
                                }
                            }
                        }

                        if (i % 100 == 0) {
                            // Yields for 1 ms every 100 nodes so a large reset does not hold a CPU
                            // continuously.
                            ToolUtilities.sleep(1);
                        }

                    } catch (Throwable exp) {
                        muExp.addException(SrvRes.getString("Error") + " : "
                                + ToolUtilities.getExceptionMessage(exp, true));
                    } finally {
                        // lock is still null here if lockDN itself threw.
                        StringLock.unlock(lock);
                    }

                    // Percent done, e.g. i = 50 of iCnt = 200 gives 25. iCnt is never zero inside
                    // the loop.
                    EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_RESET_LOTS_OF_NODE_STATUS,
                            new Object[]{(i * 100) / iCnt, flowName});
                }

                if (muExp.hasChildException()) {
                    throw muExp;
                }
            } finally {
                // The end event and the statistics reload run even when some nodes failed, and
                // before the flow lock is released.
                EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_END_RESET_STATUS, new Object[]{flowName});
                reloadStasticInfo();
            }

        } finally {
            _opLock.unlockFlow();
        }
    }

    /**
     * Inserting each target at index 0 reverses the target order and leaves sNodeRdn last in the
     * list. Returns silently for an empty RDN or an uncached node.
     */
    public void resetAllDependNodes_Org(String sNodeRdn) throws Exception {
        if (ToolUtilities.isStringEmpty(sNodeRdn) || getCacheNode(sNodeRdn) == null) {
            return;
        }

        _opLock.lockFlow_ResetAll(getOpLockTimeOut());
        try {

            List<String> lstNeedReset = new ArrayList<String>();
            lstNeedReset.add(sNodeRdn);

            Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> pair = getAllTargets(sNodeRdn);

            if (pair != null && !ToolUtilities.isObjectEmpty(pair.left)) {
                for (DCoreCacheNode node : pair.left) {
                    lstNeedReset.add(0, node.getRDN());
                }
            }

            resetRunStatus(lstNeedReset);
        } finally {
            _opLock.unlockFlow();
        }
    }
    public void resetAllDependNodes(String sNodeRdn) throws Exception {
        if (ToolUtilities.isStringEmpty(sNodeRdn) || getCacheNode(sNodeRdn) == null) {
            return;
        }

        _opLock.lockFlow_ResetAll(getOpLockTimeOut());
        try {

            List<String> lstNeedReset = new ArrayList<String>();
            lstNeedReset.add(sNodeRdn);

            // The node itself is added to its targets so it is reset together with everything
            // downstream. The reset order follows the set's iteration order.
            Set<String> allDst = getRelationCache().getAllTarget(sNodeRdn);
            allDst.add(sNodeRdn);
            resetRunStatus(allDst);
        } finally {
            _opLock.unlockFlow();
        }
    }
    
    
    public String getFlowName() {
    	return getDCoreRoot().getName();
    }

    volatile boolean _isIgnoreRelation = false;
    
    public boolean isIgnoreRelation() {
        return _isIgnoreRelation;
    }

    /**
     * Returns null when the PSM and job have no core node in this flow.
     */
    public Set<String> deleteUnnecessaryDependence(PsmAndJob psmJob, boolean ignoreVersion) throws Exception {

        DCoreCacheNode coreNode = mdaMgr.getInstance().getCoreOfPsm(this.getDCoreRoot(), psmJob.getJobName(),
                psmJob.getPsmRDN());
        if (coreNode == null) {
            return null;
        }

        return deleteUnnecessaryDependence(coreNode.getRDN(), ignoreVersion);
    }

    /**
     * Removes the links to the node from sources that already reach it through another source.
     *
     */
    public Set<String> deleteUnnecessaryDependence(String sCoreRDN, boolean ignoreVersion) throws MultipleException {

		// null means the node is not cached, while an empty or null result from
		// getUnnecessaryDependence is returned unchanged.
		DCoreCacheNode rootNode = FlowMgr.getInstance().getCachedNode(sCoreRDN);
        if (rootNode == null) {
            return null;
        }
        Set<String> unnsRdns = getUnnecessaryDependence(sCoreRDN);
        if (ToolUtilities.isCollectionEmpty(unnsRdns)) {
            return unnsRdns;
        }

        MultipleException exception = new MultipleException(
                SrvRes.getString("Failed to remove unnecessary dependence of") + " : " + rootNode.getName());

        // A failed removal does not stop the others. Removals that succeeded stay in place even
        // when the method then throws.
        for (String srcRdn : unnsRdns) {
            try {
                this.deleteDCoreRelation(srcRdn, sCoreRDN,ignoreVersion);
            } catch (Exception exp) {
                exception.addException(
                        new Exception("Failed to remove relation between " + srcRdn + ", " + rootNode.getName(), exp));
            }
        }

        if (exception.hasChildException()) {
            throw exception;
        }
        return unnsRdns;
    }

    /**
     * The deletion event fires only when the loop finished without error, because throwException
     * rethrows before it is reached.
     */
    public void deleteUnnecessaryDependence(ProgressControllerFEIntf prog, boolean ignoreVersion) throws Exception {
        boolean hasDelete = false;
        try {
            List<DCoreCacheNode> allNodes = getAllCachedNodes();
            int iCnt = allNodes.size();
            for (int i = 0; i < iCnt; i++) {
                ProgressCtrlUtil.assertCancel(prog);

                DCoreCacheNode node = allNodes.get(i);
                ProgressCtrlUtil.sendProcess(prog, i * 100 / iCnt,
                        SrvRes.getString("Remove unnecessary dependence of") + " : " + node.getName(), true);

                Set<String> setDeleted = deleteUnnecessaryDependence(node.getRDN(),ignoreVersion);
                if (!ToolUtilities.isObjectEmpty(setDeleted)) {
                    hasDelete = true;
                }

                // Also sleeps at i = 0, then every 50 nodes.
                if (i % 50 == 0) {
                    ToolUtilities.sleep(1);
                }
            }
        } catch (Throwable err) {
            ProgressCtrlUtil.setException(err, prog);
            ToolUtilities.throwException(err);
        } finally {
            ProgressCtrlUtil.sendFinishProcess(prog);
        }
        
        
        if(hasDelete)
        	EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DCORE_UNNECESSARY_RELATION_DELETED,new Object[]{getDCoreRoot().getRDN()});
    }
 
   public Set<String> getSource(String dst) {
	   return _relCache.getSource(dst);
   }
   public Set<String> getTarget(String src) {
	   return _relCache.getTarget(src);
   }
   
   
   public boolean hasSources(String dst) {
	   return _relCache.hasSource(dst);
   }
   public boolean hasTarget(String src) {
	   return _relCache.hasTarget(src);
   }
   
   
   public int getSourceCount(String dst) {
	   return _relCache.getSourceCount(dst);
   }
   public int getTargetCount(String src) {
	   return _relCache.getTargetCount(src);
   }
   
   public boolean containsRelation(String src, String dst) {
	   return _relCache.containsRelation(src, dst);
   }

   /**
    * Returns null rather than an empty set when the node has no sources.
    */
   public Set<String> getUnnecessaryDependence(String sCoreNodeRDN) {
	   Set<String> sources = _relCache.getSource(sCoreNodeRDN);
       if (ToolUtilities.isCollectionEmpty(sources)) {
           return null;
       }
	   return getUnnecessaryDependence(sources,sCoreNodeRDN);
   }
   
   public List<NodePath<String>> getAllPathBetween(String src, String dst) {
	   return _relCache.getAllPathBetween(src, dst);
   }
   
   /**
    * A source is unnecessary when its longest path to dst passes through a node that is also in
    * sources. Example: with sources {A, B} and links A->B, A->D, B->D, A has paths [A,D] and
    * [A,B,D]. The longer one contains B, so A is reported. The TreeSet returns the result sorted
    * and without duplicates.
    */
   public Set<String> getUnnecessaryDependence(Set<String> sources, String dst) {
       long curtime = System.currentTimeMillis();

       Set<String> setUnnecessary = new TreeSet<String>();

       // for multiple sources, check if exists relation between other sources.
       // at last, collect the sources has on any relation to another source, it is unnecessary
       for(String src: sources) {
           List<NodePath<String>> lstPaths = _relCache.getAllPathBetween(src, dst);
           // With zero or one path there is no alternative route, so the source is kept.
           if(lstPaths.size() <=1) {
               continue;
           }
           
           // get the longest path
           NodePath longPath = null;
           for(NodePath path: lstPaths) {
               if(longPath == null) {
                   longPath = path;
               }
               else {
                   // Strictly greater, so among equally long paths the first one listed wins.
                   if(path.size()> longPath.size()) {
                       longPath = path;
                   }
               }
           }
 
           
           for(Object ss: longPath) {
               String oneNode = (String)ss;
               if(sources.contains(oneNode)) {
                   setUnnecessary.add(src);
               }
           }
       }

       return setUnnecessary;
   }

    /**
     * The lock makes the 64-bit read and write of _lastTouchTime atomic. Without it, the JLS
     * allows a non-volatile long to be torn.
     */
    public void touchTimeTicker() {
        _lockLastTouchTime.lock();
        try {
            _lastTouchTime = System.currentTimeMillis();
        } finally {
            _lockLastTouchTime.unlock();
        }
    }
    
    public long getLastTouchTime() {
        _lockLastTouchTime.lock();
        try {
            return _lastTouchTime;
        } finally {
            _lockLastTouchTime.unlock();
        }
    }

    /**
     * Starts 600 threads that compile and run an MVEL expression every 10 ms, forever. The process
     * never exits on its own.
     */
    public static void main(String[] args) {
        for (int i = 0; i < 600; i++) {
            Thread thrd = new Thread() {

                @Override
                public void run() {
                    while(true) {
                        Object bin=MVEL.compileExpression("System.out.println(\"hello\")");
                        MVEL.executeExpression(bin,new TreeMap());
                        
                        ToolUtilities.sleep(10);
                    }
                }
                
            };

            thrd.start();
        }
    }

    protected boolean _isDebug_SimulateRunEmpty = false;

    public boolean isDebug_SimulateRunEmpty() {
        return _isDebug_SimulateRunEmpty;
    }

    public void setDebug_SimulateRunEmpty(boolean isDebug) {
        _isDebug_SimulateRunEmpty = isDebug;
    }

    public void setNodeSuspend(String sRDN, boolean blSuspend) throws TimeoutException, McException {
        // Only this node is locked, not the whole flow. The unlock happens in finally.
        _opLock.lockNode(sRDN);
        try {
            updateStatus_Suspend(sRDN, blSuspend);
        } finally {
            _opLock.unlockNode(sRDN);
        }
    }

    public void setNodeIgnoreFailed(String sRDN, String sIgnoreMsg) throws McException, TimeoutException {
        setNodeIgnoreFailed(sRDN, sIgnoreMsg, true);
    }

    public void setNodeIgnoreFailed(String sRDN, String sIgnoreMsg, boolean verify)
            throws McException, TimeoutException {
        _opLock.lockNode(sRDN);
        try {
            updateStatus_IgnoreFail(sRDN, sIgnoreMsg, verify);
        } finally {
            _opLock.unlockNode(sRDN);
        }
    }

    public void updatePool_Agent(String sRDN, String agentName) throws Exception {
        // Holds the per-RDN lock across read-compare-write so concurrent agent updates of the same
        // node don't interleave. Nothing is written when the agent is already equal.
        StringLock.LockObject lock = _RDNLock.lockDN(sRDN);
        try {
            DCoreBase mo = getCachedMoClone(sRDN);
            if(ToolUtilities.isStringEqual(mo.getAgent(), agentName)) {
                return;
            }
            
            mo.setAgent(agentName);
            mo = (DCoreBase) updateDCoreMo(mo,false,false);
        } finally {
            StringLock.unlock(lock);
        }
    }

    public void updateAllPoolAgent(ProgressControllerFEIntf prog, String sAgentName) throws Exception {
        try {
            List<DCoreCacheNode> allNodes = getAllCachedNodes();
            int iCnt = allNodes.size();
            for (int i = 0; i < iCnt; i++) {
                ProgressCtrlUtil.assertCancel(prog);

                DCoreCacheNode node = allNodes.get(i);
                ProgressCtrlUtil.sendProcess(prog, i * 100 / iCnt, SrvRes.getString("Update agent of") + " : " + node.getName(),
                        true);

                this.updatePool_Agent(node.getRDN(), sAgentName);

                if (i % 50 == 0) {
                    ToolUtilities.sleep(1);
                }
            }
        } catch (Throwable err) {
            ProgressCtrlUtil.setException(err, prog);
            ToolUtilities.throwException(err);
        } finally {
            ProgressCtrlUtil.sendFinishProcess(prog);
        }
    }

    /**
     * Takes the flow lock without releasing it, so the caller must later call unlockFlowOperation.
     */
    public void lockUploadingProduction() throws TimeoutException {
        _opLock.lockFlow_UploadingProduction(getOpLockTimeOut());
    }
    
    public void unlockFlowOperation() {
        _opLock.unlockFlow();
    }
    
    @Override
    public void lockFlow_ImportDFP() throws TimeoutException {
        _opLock.lockFlow_ImportDFP(this.getOpLockTimeOut());
    }

    @Override
    public void unlockFlow() {
        _opLock.unlockFlow();
    }
    
    /**
     * Returns the first dependent core whose depend job equals sJobName. Any error is logged and
     * turned into null, so null means either not found or failed. The connection is always closed.
     */
    public DCoreCacheNode getCoreOfPsm(String sJobName, ManagedData psmMO) throws McValidationException, McException {
        if (ToolUtilities.isStringEmpty(sJobName) || psmMO == null) {
            return null;
        }
        MDMgrConn moMgr = null;
        try {
            moMgr = getMoMgr();
            List<String> lst = moMgr.getRelatedByDNList((MDBase) psmMO, true, RelationShipType.getDependency());
            if (lst == null || lst.isEmpty()) {
                return null;
            }

            List<DCoreCacheNode> lstRet = new ArrayList<DCoreCacheNode>();
            for (int i = 0, size = lst.size(); i < size; i++) {
                String sCoreRdn = lst.get(i);
                DCoreCacheNode coreNode = getCacheNode(sCoreRdn);
                if (coreNode != null && sJobName.equals(coreNode.getDependJob())) {
                    return coreNode;
                }
            }

            return null;
        } catch (Throwable err) {
            ToolUtilities.error("DataCoreCache", err);
            return null;
        } finally {
            if (moMgr != null) {
                moMgr.close();
            }
        }
    }


	@Override
	public FlowNodeKey getFlowNodeOfPsm(ManagedData psmMO, String sJobName) throws McException {
		return getCoreOfPsm(sJobName, psmMO);
	}

	@Override
	public DCoreCacheNode createFlowNodeOfPsm(String sJobName, ManagedData psm, boolean ignoreVersion) throws Exception {
		DCoreCacheNode coreNode = getCoreOfPsm(sJobName, psm);
        if (coreNode == null) {
            DCorePool newPool = new DCorePool();
            newPool.setDependPSM(psm, sJobName);
            newPool.setPeriod(this.getDCoreRoot().getPeriodic().getPeriodic());

            newPool = (DCorePool) this.createDCoreMO(newPool, ignoreVersion);
            coreNode = getCacheNode(newPool.getRDN());
        }

        DCorePool pool = (DCorePool) getCachedMoClone(coreNode.getRDN());
        pool.setDependPSM(psm, sJobName);
        pool.setPeriod(this.getDCoreRoot().getPeriodic().getPeriodic());
        
        this.updateDCoreMo(pool, ignoreVersion);
        return getCacheNode(coreNode.getRDN());
	}

	@Override
	public ManagedData createFlowLink(ProgressControllerFEIntf prog, String sourceRND, String targetRDN) throws McValidationException, McException {
		return createDCoreRelation(prog, sourceRND, targetRDN,false);
	}

	@Override
	public ManagedData importFlowLink(ProgressControllerFEIntf prog, String srcGUID, String srcJob, String dstGUID, String dstJob) throws Exception {
        SimpleDCoreRelation rel = new SimpleDCoreRelation();
        rel.setPeriodic(this.getPeriodic());
        rel.setSrcGUID(srcGUID);
        rel.setDstGUID(dstGUID);
        rel.setSrcJob(srcJob);
        rel.setDstJob(dstJob);

        return importDCoreRelation(prog, rel, false,false);
	}
	
	@Override
	public DCoreRoot getFlowMo() {
		return getDCoreRoot();
	}

	@Override
	public FlowLinkKey findLink(String src, String dst) {
		MDRelationShipIntf rel = findRelation(src, dst);
		if(rel ==null)
			return null;
		return new FlowLinkKey(rel);
	}

	@Override
	public void deleteFlowLink(String srcRdn, String dstRdn) throws McException {
		deleteDCoreRelation(srcRdn, dstRdn);
	}
	
	@Override
	public long getOptime() {
		return getFlowMo().getOpTimeMill();
	}
	
	@Override
	public long getAppOptime() {
		return getFlowMo().getAppOpTimeMill();
	}

	@Override
	public DCoreCacheNode getDCoreCacheNode(String sRDN) {
		return getCacheNode(sRDN);
	}
}
