/*
 * Declares what one flow's cache offers. It covers a lock taken for import and its release, the
 * flow's root object and its two optimes, and node lookup by RDN, by name or by PSM and job. It
 * also covers creating, finding, importing and deleting links between two RDNs, and a map of
 * status counts. Callers work only through this interface; no implementation is given here.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.TimeoutException;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;

import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * 负责管理一个流程缓存的所有数据
 */
public interface FlowCacheIntf {

    void lockFlow_ImportDFP() throws TimeoutException;

    void unlockFlow();

    void assertCurrentStopped() throws Exception;

    public DCoreRoot getFlowMo();

    public long getOptime();

    long getAppOptime();

    public DCoreRelationCache getRelationCache();

    public DCoreCacheNode getDCoreCacheNode(String nodeRDN);

    FlowNodeKey getCacheNode(String nodeName);

    FlowNodeKey getFlowNodeOfPsm(ManagedData psm, String jobname) throws McException;

    /**
     * The argument order differs from getFlowNodeOfPsm: the job name comes first here, then the
     * PSM, then the isSub flag.
     */
    FlowNodeKey createFlowNodeOfPsm(String jobname, ManagedData psm, boolean isSub) throws Exception;

    public FlowLinkKey findLink(String srcRdn, String dstRdn);

    public ManagedData createFlowLink(ProgressControllerFEIntf progress, String srcRdn, String dstRdn) throws McException;

    ManagedData importFlowLink(ProgressControllerFEIntf progress, String srcRdn, String dstRdn, String src, String dst) throws Exception;

    void deleteFlowLink(String srcRdn, String dstRdn) throws McException;

    FlowNodeKey findNodeByName(String nodeName);

    List getAllCachedNodes();

    Map<String, Integer> getAllStatus() throws Exception;
}
