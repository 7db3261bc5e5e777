package com.telrito.dfc.mgr;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.SysError.SysErrMgr;
import com.telrito.dfc.mgr.SysError.SystemError_CorePoolStatus;
import com.telrito.dfc.mgr.dcore.SimpleDCoreRelation;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McNotFoundException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MDRelationShip;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class DCoreCache
    implements FlowCacheIntf, Serializable
{
    DCorePeriodic periodic = null;
    protected StringLock _RDNLock = new StringLock(120000L);
    DCoreStastic _statusStastic = null;
    DCoreMoCache _mainCache = new DCoreMoCache();
    DCoreRelationCache _relCache = new DCoreRelationCache();

    /**
     * Returns true if the node, or any node reachable through its targets, is in combined status
     * 3, 4 or 10. With blForceTerminate set, running nodes missing from the worker pool are marked
     * terminated as a side effect.
     */
    protected boolean checkNodeRunning_ForceTerminate(DCoreCacheNode node, boolean blForceTerminate) throws TimeoutException
    {
        if (node == null)
        {
            return false;
        }

        int iStatus = getNodeCmbStatus(node);
        if (iStatus == 3
                || iStatus == 4
                || iStatus == 10)
        {
            if (blForceTerminate && !EXT_isNodeInPool(node))
            {
                try
                {
                    String s = "Save some dirty data is not in pool but status is running or pooling. Now will force terminate it : " + node.getRDN() + ", Flow=" + getName() + "\n" + node;
                    ToolUtilities.warning("DataCoreCache", s);
                    updateStatus_Terminated(node.getRDN(), SrvRes.getString("Is terminated and removed from worker pool"),
                                            s,
                                            "");
                } catch (Throwable err)
                {
                    // The node was deleted while it was being terminated, so it no longer counts
                    // as running. Any other failure is only logged, and the node is still reported
                    // as running.
                    if (ToolUtilities.isCausedBy(err, McNotFoundException.class))
                    {
                        return false;
                    } else
                    {
                        ToolUtilities.error("DataCoreCache", err);
                    }
                }
            }
            return true;
        } else if (5 == iStatus
                   || 7 == iStatus)
        {
            // For statuses 5 and 7 the node is running only if some downstream target is. Targets
            // are searched depth-first, and the search stops at the first running one.
            if (hasTarget(node.getRDN()))
            {
                List<DCoreCacheNode> targets = getTargetNodes(node.getRDN());
                Iterator<DCoreCacheNode> itTarget = targets.iterator();
                while (itTarget.hasNext())
                {
                    DCoreCacheNode nextNode = itTarget.next();
                    if (checkNodeRunning_ForceTerminate(nextNode, blForceTerminate))
                    {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public static MDMgrConn getMoMgr() throws McValidationException
    {
        LoadingMgr.addLoading();
        MDMgrConn conn = new MDMgrConn();
        // This marker property lets isDCoreCacheMoMgr recognise connections opened here.
        conn.setProperty("DCORE_CACHE_SOURCE", "DCORE_CACHE_SOURCE");
        return conn;
    }

    /**
     * Rollback errors are logged and swallowed so they do not replace the exception being handled
     * by the caller.
     */
    public static void rollback(MDMgrConn conn)
    {
        try
        {
            if (conn != null)
            {
                conn.rollback();
            }
        } catch (Throwable exp)
        {
            ToolUtilities.fatal("DataCoreCache", exp);
        }
    }

    public static boolean isDCoreCacheMoMgr(MDMgrConn conn)
    {
        if (conn == null)
        {
            return false;
        }
        String sV = ToolUtilities.getString(conn.getProperty("DCORE_CACHE_SOURCE"), "");
        if (ToolUtilities.isStringEmpty(sV))
        {
            return false;
        }
        return ToolUtilities.isStringEqual(sV, "DCORE_CACHE_SOURCE");
    }

    public static void closeMoConn(MDMgrConn trans)
    {
        if (trans != null)
        {
            trans.close();
        }
    }
    protected DCoreRoot _rootDCoreMo = null;
    volatile boolean _isIgnoreRelation=false;
    protected ReentrantLock _lockRoot = new ReentrantLock();

    /**
     *
     * @param rootMo
     * @param isRenewStastic：是否需要重新统计,如果只是 root Mo 变了, 不需要重新统计
     */
    protected void setCoreRoot(DCoreRoot rootMo, boolean isRenewStastic)
    {
        // The root is guarded by _lockRoot, while periodic and statistics are guarded by this
        // object's monitor. The two updates are not done under one lock.
        _lockRoot.lock();
        try
        {
            this._rootDCoreMo = rootMo;
            _isIgnoreRelation=this._rootDCoreMo.isIgnoreRelation();
        } finally
        {
            _lockRoot.unlock();
        }
        
        synchronized (this)
        {
            this.periodic = rootMo.getPeriodic();
            if (isRenewStastic)
            {
                _statusStastic = new DCoreStastic(rootMo);
            } else
            {
                // With isRenewStastic false, _statusStastic must already exist from an earlier
                // call.
                _statusStastic.setFlowMo(rootMo);
            }
        }
    }

    public DCoreRoot getDCoreRoot()
    {
        _lockRoot.lock();
        try
        {
            return this._rootDCoreMo;
        } finally
        {
            _lockRoot.unlock();
        }
    }

    /**
     * 不需要 lock RDN
     *
     * @param mo
     * @return
     * @throws McException
     */
    public ManagedData createDCoreMO(DCoreBase mo) throws McException
    {
        return createDCoreMO(mo, false);
    }

    /**
     * 不需要 lock RDN
     *
     * @param mo
     * @param ignoreVersion
     * @return
     * @throws McException
     */
    public ManagedData createDCoreMO(DCoreBase mo, boolean ignoreVersion) throws McException
    {
        // Only DCorePool instances are created. Anything else, including null, yields null.
        if (mo == null || (mo instanceof DCorePool) == false)
        {
            return null;
        }
        // An empty parent DN defaults to the flow root.
        if (ToolUtilities.isStringEmpty(mo.getPDN()))
        {
            mo.setPDN(getDCoreRoot().getDN());
        }
        MDMgrConn conn = getMoMgr();
        conn.setVersionEnable(!ignoreVersion);
        try
        {
            // Run status is reset and op times stamped from the cache, whatever the caller set.
            mo.resetRunStatus();
            mo.setOpTime(getOpTimeMill());
            mo.setAppOptime(getAppOptimeMill());
            DCoreBase newMo = (DCoreBase) conn.createMO(mo);
            // The cache hook runs before commit, so a failure in it undoes the create.
            OnCreateCoreMos(newMo);
            conn.commit();
            return newMo;
        } catch (Throwable err)
        {
            rollback(conn);
            throw new McException(err);
        } finally
        {
            closeMoConn(conn);
        }
    }

    /**
     * 更新一个Node的状态
     *
     * @param mo
     * @return
     * @throws McException
     */
    public ManagedData updateDCoreMoStatus(DCoreBase mo) throws McException
    {
        // Status updates ignore version by default, unlike create and delete.
        return updateDCoreMoStatus(mo, true);
    }

    /**
     * 更新一个Node的状态
     *
     * @param mo
     * @param ignoreVersion
     * @return
     * @throws McException
     */
    public ManagedData updateDCoreMoStatus(DCoreBase mo, boolean ignoreVersion) throws McException
    {
        return updateDCoreMo(mo, ignoreVersion);
    }

    /**
     * 需要 lock RDN
     *
     * @param mo
     * @return
     * @throws McException
     */
    public ManagedData updateDCoreMo(DCoreBase mo, boolean ignoreVersion) throws McException
    {
        return updateDCoreMo(mo, ignoreVersion, true);
    }

    /**
     * 需要 lock RDN
     *
     * @param mo
     * @param ignoreVersion
     * @param autoUpdateOptime 是否需要用核心更新当前的 Opttime 和 AppOptime
     * @return
     * @throws McException
     */
    public ManagedData updateDCoreMo(DCoreBase mo, boolean ignoreVersion, boolean autoUpdateOptime) throws McException
    {
        assertNotDestroyed();
        MDMgrConn trans = null;
        DCoreBase orgMo = null;
        StringLock.LockObject lock = null;
        try
        {
            trans = getMoMgr();
            trans.setVersionEnable(!ignoreVersion);
            lock = _RDNLock.lockDN(mo.getRDN());
            try
            {
                orgMo = (DCoreBase) trans.getMO(mo.getRDN());
            } catch (McNotFoundException notExist)
            {
                ToolUtilities.warning("DataCoreCache", "Try to update unexisted DCore mo : " + mo + "\n" + notExist);
                deleteDCoreMo(mo.getRDN());
                return null;
            }
            // Op times are overwritten only when they differ from the current values, which keeps
            // the update minimal.
            if (autoUpdateOptime)
            {
                if (orgMo.getOpTimeMill() != getOpTimeMill())
                {
                    mo.setOpTime(getOpTimeMill());
                }
                if (orgMo.getAppOptimeMill() != getAppOptimeMill())
                {
                    mo.setAppOptime(getAppOptimeMill());
                }
            }

            //自动更新状态发生变化的时间
            if (orgMo.getRunStatus() != mo.getRunStatus())
            {
                mo.setLastRunStatusChangeTime(System.currentTimeMillis());
            }

            //update
            trans.updateMO(mo);
            // The clone is read before commit. OnUpdateCoreMos runs only after commit, so
            // observers see only persisted changes.
            DCoreBase newMo = (DCoreBase) trans.getMOClone(mo.getRDN());
            trans.commit();
            OnUpdateCoreMos(newMo, orgMo);
            return newMo;
        } catch (Throwable err)
        {
            ToolUtilities.fatal("DataCoreCache", "Failed to update core MO : " + mo, err);
            try
            {
                rollback(trans);
            } catch (Throwable err2)
            {
                ToolUtilities.fatal("DataCoreCache", "Failed to rollback update core MO : " + mo, err2);
            }
            // orgMo is null here when the failure happened before the stored object was read.
            SysErrMgr.getInstance().reportError(new SystemError_CorePoolStatus(orgMo, mo, getDCoreRoot(), err));
            throw new McException(err);
        } finally
        {
            StringLock.unlock(lock);
            closeMoConn(trans);
        }
    }

    public DCoreBase getCachedMoForUpdateStatus(String nodeRDN)
    {
        try
        {
            return getCachedMoClone(nodeRDN);
        } catch (Throwable err)
        {
            DCoreCacheNode node = getCacheNode(nodeRDN);
            SysErrMgr.getInstance().reportError(new SystemError_CorePoolStatus(node, getDCoreRoot(), err));
            ToolUtilities.throwRuntimeException(err);
        }
        return null;
    }

    /**
     * Returns null on any failure, not only when the object is missing. Use getMO_WithException to
     * see the cause.
     */
    public ManagedData getMO(String sRDN)
    {
        MDMgrConn trans = null;
        try
        {
            trans = getMoMgr();
            return trans.getMOWithRef(sRDN);
        } catch (Exception exp)
        {
            return null;
        } finally
        {
            closeMoConn(trans);
        }
    }

    public ManagedData getMO_WithException(String sRDN)
    {
        MDMgrConn trans = null;
        try
        {
            trans = getMoMgr();
            return trans.getMOWithRef(sRDN);
        } catch (Exception err)
        {
            throw new RuntimeException("Failed to get MO : " + sRDN, err);
        } finally
        {
            closeMoConn(trans);
        }
    }

    /**
     * 需要 lock RDN
     *
     * @param srdn
     * @throws McException
     */
    public void deleteDCoreMo(String srdn) throws McException
    {
        deleteDCoreMo(srdn, false);
    }

    /**
     * 需要 lock RDN
     *
     * @param srdn
     * @param ignoreVersion
     * @throws McException
     */
    public void deleteDCoreMo(String srdn, boolean ignoreVersion) throws McException
    {
        MDMgrConn trans = getMoMgr();
        trans.setVersionEnable(!ignoreVersion);
        StringLock.LockObject lock = null;
        try
        {
            lock = _RDNLock.lockDN(srdn);
            // The existence check goes through getMO, which uses its own connection and returns
            // null on any error. Either way OnDeleteCoreMos still runs, so cache entries are
            // dropped even if the stored object is already gone.
            DCoreBase coreMo = (DCoreBase) getMO(srdn);
            if (coreMo != null)
            {
                trans.deleteMO(srdn);
            }
            OnDeleteCoreMos(srdn);
            trans.commit();
        } catch (Throwable err)
        {
            rollback(trans);
            throw new McException(err);
        } finally
        {
            StringLock.unlock(lock);
            closeMoConn(trans);
        }
    }
    volatile boolean ignoreDeadCycleCheck = false;

    public void setIgnoreDeadCycleCheck(boolean ignore)
    {
        ignoreDeadCycleCheck = ignore;
    }

    /**
     * Checks whether adding the edge sTarget <- sSource (sSource as the relation's source) would
     * close a loop. It does this by walking backwards from sSource through its existing sources
     * and looking for sTarget. For example, with A->B already present, creating B->A calls
     * checkDeadCycle(B, A). The sources of B are {A}, so it recurses with (A, A, [B]), which
     * matches and throws with the names [A, B, A].
     */
    public void checkDeadCycle(ProgressControllerFEIntf prog, String sSource, String sTarget, List<String> lstCheckRoute) throws McValidationException, McException, DeadCycleException
    {
        // When the flag is set, no cycle check is done at all, and relations are created without
        // this guard.
        if (ignoreDeadCycleCheck)
        {
            return;
        }
        // Cancellation is checked on every recursive step, so a long walk can be stopped from the
        // progress controller.
        ProgressCtrlUtil.assertCancel(prog);

        if (lstCheckRoute == null)
        {
            lstCheckRoute = new ArrayList<String>();
        }

        if (ToolUtilities.compareString(sSource, sTarget) == 0)
        {
            lstCheckRoute.add(0, sSource);
            List<String> lstDesc=new ArrayList<>();
            for (String srdn : lstCheckRoute)
            {
                DCoreCacheNode node = getCacheNode(srdn);
                if (node == null)
                {
                    lstDesc.add(srdn);
                } else
                {
                    lstDesc.add(node.getName());
                }
            }
            // The first name is repeated at the end so the message shows the loop closing on
            // itself.
            lstDesc.add(lstDesc.get(0));
            throw new DeadCycleException(SrvRes.getString("Found dead cycle of")+" \"" + lstDesc.get(0) + "\"",lstDesc);
        }

        //在 checkRoute 前添加当前 sSource, 再沿 sSource 的来源节点递归检查是否到达 sTarget
        Set<String> setSofS = _relCache.getSource(sSource);
        if (ToolUtilities.isCollectionEmpty(setSofS))
        {
            return;
        }
        lstCheckRoute.add(0, sSource);
        for (String sos : setSofS)
        {
            // Each branch gets its own copy of the route, so siblings explored later do not see
            // entries added by an earlier branch.
            List<String> subRoute = new ArrayList<String>(lstCheckRoute);
            checkDeadCycle(prog, sos, sTarget, subRoute);
        }
    }

    public static void importCoreStatus(DCoreRoot dstFlow, DCorePool xmlMo) throws Exception
    {
        String guid = PIMBase.getGuidByPoolName(xmlMo.getName());
        String jobName = PIMBase.getJobNameByPoolName(xmlMo.getName());
        String psmRDN = mdaMgr.getInstance().getPSMRdnByGUID(guid);
        DCoreCacheNode coreNode = mdaMgr.getInstance().getCoreOfPsm(dstFlow, jobName, psmRDN);
        // A pool with no matching core node in the destination flow is skipped without error.
        if (coreNode == null)
        {
            return;
        }
        DCoreCache coreCache = FlowMgr.getInstance().getJobCache(dstFlow.getRDN());
        coreCache.assertCurrentStopped();
        coreCache.importNodeStatus(coreNode.getRDN(), xmlMo);
    }

    public void importNodeStatus(String nodeRDN, DCoreBase xmlMo)
    {
        StringLock.LockObject lock = null;
        try
        {
            lock = _RDNLock.lockDN(nodeRDN);
            // The job must be stopped. The RDN lock is held across the whole import so the node
            // cannot change in between.
            assertCurrentStopped();
            if (getCacheNode(nodeRDN).getPriority() != xmlMo.getPriority())
            {
                updatePool_Priority(nodeRDN, xmlMo.getPriority());
            }
            int cmbStatus = DCorePeriodic.calculateCombinStatus(xmlMo, xmlMo.getOpTimeMill());
            //这些组合状态不导入, 直接重置节点
            if (cmbStatus == 10 || cmbStatus == 3 || cmbStatus == 4 || cmbStatus == 9 || cmbStatus == 1
                    || cmbStatus == -1)
            {
                updateStatus_Reset(getCacheNode(nodeRDN), true);
                return;
            }
            // Only run-state fields are copied onto a clone of the cached object. Everything else
            // keeps its current value, and the result is saved with versioning off.
            DCoreBase orgMo = getCachedMoClone(nodeRDN);
            orgMo.setOpTime(xmlMo.getOpTimeMill());
            orgMo.setAppOptime(xmlMo.getAppOptimeMill());
            orgMo.setRunStatus(xmlMo.getRunStatus());
            orgMo.setLastRunFinishTime(xmlMo.getLastRunFinishTime());
            orgMo.setLastRunStatusChangeTime(xmlMo.getLastRunStatusChangeTime());
            orgMo.setLastRunStartTime(xmlMo.getLastRunStartTime());
            orgMo.setLastRunResult(xmlMo.getLastRunResult());
            orgMo.setLastErrorMsg(xmlMo.getLastErrorMsg());
            orgMo.setLastErrorDetail(xmlMo.getLastErrorDetail());
            orgMo.setLastTrace(xmlMo.getLastTrace());
            orgMo.setStartConditionTrace(xmlMo.getStartConditionTrace());
            updateDCoreMoStatus(orgMo);
        } catch (Exception exp)
        {
            ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
            throw new RuntimeException(exp);
        } finally
        {
            StringLock.unlock(lock);
        }
    }

    public ManagedData importDCoreRelation(SimpleDCoreRelation relation, boolean blRemove, boolean ignoreVersion) throws Exception
    {
        return importDCoreRelation(null, relation, blRemove, ignoreVersion);
    }

    public ManagedData importDCoreRelation(ProgressControllerFEIntf prog, SimpleDCoreRelation relation, boolean blRemove, boolean ignoreVersion) throws Exception
    {
        try
        {
            return _importDCoreRelation(prog, relation, blRemove, ignoreVersion);
        } catch (Throwable err)
        {
            // Failures involving a copied source or destination are swallowed and return null. All
            // other failures are rethrown.
            if (relation.isSrcCopy() || relation.isDstCopy())
            {
                return null;
            } else
            {
                ToolUtilities.throwException(err);
            }
        }
        return null;
    }

    public ManagedData _importDCoreRelation(ProgressControllerFEIntf prog, SimpleDCoreRelation relation, boolean blRemove, boolean ignoreVersion) throws Exception
    {
        // Relations from a flow with a different periodic are rejected.
        if (getPeriodic().equals(relation.getPeriodic()) == false)
        {
            //周期不一样的核心数据,因此不允许导入
            throw new Exception("Periodic is not matched");
        }

        String srcPSM = com.telrito.dfc.mgr.mdaMgr.getInstance().getPSMRdnByGUID(relation.getSrcGUID());
        String dstPSM = com.telrito.dfc.mgr.mdaMgr.getInstance().getPSMRdnByGUID(relation.getDstGUID());

        if (ToolUtilities.isStringEmpty(srcPSM))
        {
            throw new Exception(SrvRes.getString("Can not find PSM") + " : " + relation.getSrcGUID());
        }
        DCoreCacheNode srcCoreNode = null;
        DCoreCacheNode dstCoreNode = null;

        srcCoreNode = com.telrito.dfc.mgr.mdaMgr.getInstance().getCoreOfPsm(getDCoreRoot(), relation.getSrcJob(), srcPSM);
        // A missing destination PSM is allowed. Only the source pool is then ensured, and no
        // relation is created.
        if (dstPSM != null)
        {
            dstCoreNode = com.telrito.dfc.mgr.mdaMgr.getInstance().getCoreOfPsm(getDCoreRoot(), relation.getDstJob(), dstPSM);
        }

        if (blRemove)
        {
            //移除
            if (srcCoreNode == null || dstCoreNode == null)
            {
                // continue to remove single node
            } else
            {
                String srcPoolRDN = srcCoreNode.getRDN();
                String dstPoolRDN = dstCoreNode.getRDN();
                deleteDCoreRelation(srcPoolRDN, dstPoolRDN, ignoreVersion);
            }
            // After the link is removed, each side's pool is deleted only if it has no remaining
            // source or target relation.
            if (srcCoreNode != null)
            {
                String srcPoolRDN = srcCoreNode.getRDN();
                if (_relCache.hasSource(srcPoolRDN) == false && _relCache.hasTarget(srcPoolRDN) == false)
                {
                    deleteDCoreMo(srcPoolRDN, ignoreVersion);
                }
            }
            if (dstCoreNode != null)
            {
                String dstPoolRDN = dstCoreNode.getRDN();
                if (_relCache.hasSource(dstPoolRDN) == false && _relCache.hasTarget(dstPoolRDN) == false)
                {
                    deleteDCoreMo(dstPoolRDN, ignoreVersion);
                }
            }
            return null;
        }

        //新增
        String srcPoolRDN = null;
        if (srcCoreNode == null)
        {
            //新建节点
            ManagedData srcPSMMo = com.telrito.dfc.mgr.mdaMgr.getInstance().getMo(srcPSM);
            srcPoolRDN = com.telrito.dfc.mgr.mdaMgr.getInstance().createCorePoolOfPsm(getDCoreRoot(), relation.getSrcJob(), srcPSMMo, ignoreVersion).getRDN();
        } else
        {
            srcPoolRDN = srcCoreNode.getRDN();
        }

        if (dstPSM == null)
        {
            return null;
        }
        String dstPoolRDN = null;
        if (dstCoreNode == null)
        {
            //新建节点
            ManagedData dstPSMMo = com.telrito.dfc.mgr.mdaMgr.getInstance().getMo(dstPSM);
            dstPoolRDN = com.telrito.dfc.mgr.mdaMgr.getInstance().createCorePoolOfPsm(getDCoreRoot(), relation.getDstJob(), dstPSMMo, ignoreVersion).getRDN();
        } else
        {
            dstPoolRDN = dstCoreNode.getRDN();
        }
        // Adding a relation that already exists in the cache is a no-op returning null.
        if (_relCache.containsRelation(srcPoolRDN, dstPoolRDN) == false)
        {
            return createDCoreRelation(prog, srcPoolRDN, dstPoolRDN, ignoreVersion);
        }
        return null;
    }

    /**
     * 不需要 lock RDN
     *
     * @param sourceRND
     * @param targetRDN
     * @return
     * @throws McException
     */
    public ManagedData createDCoreRelation(String sourceRND, String targetRDN) throws McValidationException, McException
    {
        return createDCoreRelation(sourceRND, targetRDN, false);
    }

    /**
     * 不需要 lock RDN
     *
     * @param sourceRND
     * @param targetRDN
     * @param ignoreVersion
     * @return
     * @throws McException
     */
    public ManagedData createDCoreRelation(String sourceRND, String targetRDN, boolean ignoreVersion) throws McValidationException, McException
    {
        return createDCoreRelation(null, sourceRND, targetRDN, ignoreVersion);
    }

    /**
     * 不需要 lock RDN
     *
     * 所有 createDCoreRelation 最后都会调用本方法
     *
     * @param prog
     * @param sourceRND
     * @param targetRDN
     * @param ignoreVersion
     * @return
     * @throws McException
     */
    public ManagedData createDCoreRelation(ProgressControllerFEIntf prog, String sourceRND, String targetRDN, boolean ignoreVersion) throws McValidationException, McException
    {
        // The cycle check runs before anything is written, so a rejected relation leaves no trace.
        checkDeadCycle(prog, sourceRND, targetRDN, null);
        MDRelationShip relMo = MDUtil.createMORelationShip(sourceRND, targetRDN, RelationShipType.getWeakDependency().getID());
        relMo.setPDN(getDCoreRoot().getDN());
        MDMgrConn conn = getMoMgr();
        conn.setVersionEnable(!ignoreVersion);
        try
        {
            MDRelationShip newMo = (MDRelationShip) conn.createMO(relMo);
            // OnCreateCoreRelation runs before commit, so a failure there rolls back the stored
            // relation too.
            OnCreateCoreRelation(newMo);
            conn.commit();
            return newMo;
        } catch (Throwable err)
        {
            rollback(conn);
            throw new McException(err);
        } finally
        {
            closeMoConn(conn);
        }
    }

    /**
     *
     * @param node
     * @param mo
     * @return
     */
    public DCoreCacheNode addMainCache(DCoreCacheNode node, DCoreBase mo) throws TimeoutException
    {
        StringLock.LockObject lock = null;
        try
        {
            lock = _RDNLock.lockDN(mo.getRDN());
            node.setMo(mo);
            // The cache and the statistics change under the same monitor, so the node counts stay
            // consistent with the cache contents. The RDN lock is always taken before this
            // monitor.
            synchronized (_mainCache)
            {
                _mainCache.addNode(node, mo);
                _statusStastic.addOneNode(getOpTimeMill(), node);
            }
            touchTimeTicker();
            return node;
        } finally
        {
            StringLock.unlock(lock);
        }
    }

    /**
     *
     * @param sRDN
     */
    public void removeMainCache(String sRDN) throws TimeoutException
    {
        StringLock.LockObject lock = null;
        try
        {
            lock = _RDNLock.lockDN(sRDN);
            synchronized (_mainCache)
            {
                DCoreCacheNode rmNode = _mainCache.removeNode(sRDN);
                _statusStastic.removeOneNode(getOpTimeMill(), rmNode);
            }
            touchTimeTicker();
        } finally
        {
            StringLock.unlock(lock);
        }
    }

    /**
     *
     * @param node
     * @param newMO
     */
    public DCoreCacheNode updateMainCache(DCoreCacheNode node, DCoreBase newMO) throws TimeoutException
    {
        StringLock.LockObject lock = null;
        try
        {
            lock = _RDNLock.lockDN(node.getRDN());
            if (ToolUtilities.isDebug())
            {
                ToolUtilities.debug("DataCoreCache", "UpdateMainCache : " + node + ", NEW=" + newMO);
            }

            // Remove and add happen inside one _mainCache monitor, so readers that also
            // synchronize on _mainCache never see the node missing. The inner calls take the same
            // RDN lock and monitor again on this thread.
            synchronized (_mainCache)
            {
                removeMainCache(node.getKey());
                node = addMainCache(node, newMO);
            }
            return node;
        } finally
        {
            StringLock.unlock(lock);
        }
    }

}
