/*
 * Manages stream flows held as managed objects: one StreamFlowRoot container, DCoreRoot flows
 * whose flowType is "stream flow", StreamFlowFolder folders and Relation_Folder2Flow links from
 * folders to flows. Most lookups borrow an MDMgrConn from getMoMgr and give it back in a finally
 * block. saveStreamFlow reconciles a submitted node map and pipe list against the flow's
 * DCoreCache from FlowMgr: it deletes missing nodes, updates changed ones, creates new ones, then
 * rebuilds every pipe. importStreamFlow and createStreamFlow both end in saveStreamFlow, and
 * getAllStreamFlowSimple builds GUI summaries on another thread while reporting progress.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.tempFlow.SimpleTempFlow;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MDRelationShipIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.AndOPNameValue;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.Relation_Folder2Flow;
import modeldef.com.telrito.dfc.datacore.StreamFlowFolder;
import modeldef.com.telrito.dfc.datacore.StreamFlowRoot;
import modeldef.com.telrito.dfc.datacore.TmpFlowFolder;

public class StreamFlowMgr extends BaseMgr {

    public static final String LOG = "Stream Flow Mgr";

    /**
     * Singleton instance, created lazily by getInstance; the private constructor leaves
     * getInstance as the only way to get one.
     */
    private static StreamFlowMgr _instance = null;

    public static StreamFlowMgr getInstance() {
        if (_instance == null) {
            _instance = new StreamFlowMgr();
        }
        return _instance;
    }

    private StreamFlowMgr() {

    }

    /**
     * Cached root object, set on the first successful getRoot call and reused after that.
     */
    StreamFlowRoot _flowRoot = null;

    /**
     * Loads every StreamFlowRoot on the first call. If there is none, it creates one; if there are
     * several, it deletes from the front of the list until one is left and keeps that one. For
     * example, with roots [A, B, C] it deletes A and B and caches C. It calls super.deleteMo
     * because this class's deleteMo calls getRoot again while _flowRoot is still null. Any failure
     * is wrapped in a RuntimeException and leaves _flowRoot null, so the next call tries again.
     */
    public synchronized StreamFlowRoot getRoot() {
        if (_flowRoot == null) {
            MDMgrConn moMgr = null;
            try {
                moMgr = getMoMgr();
                List lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(StreamFlowRoot.class));
                if (lstRoot == null || lstRoot.isEmpty()) {
                    _flowRoot = (StreamFlowRoot) createMo(new StreamFlowRoot());
                } else {
                    while (lstRoot.size() > 1) {
                        StreamFlowRoot dirtyRoot = (StreamFlowRoot) lstRoot.remove(0);
                        super.deleteMo(dirtyRoot.getRDN());
                    }
                    _flowRoot = (StreamFlowRoot) lstRoot.get(0);
                }

            } catch (Throwable err) {
                throw new RuntimeException(err);
            } finally {
                releaseMoMgr(moMgr);
            }
        }
        return _flowRoot;
    }

    @Override
    public ManagedData deleteMo(String srdn) throws McException {
        // Compares against the cached root's RDN; this may trigger the lazy load or creation of
        // the root.
        if (this.getRoot().getRDN().equals(srdn)) {
            throw new McException("Can not delete root");
        }
        return super.deleteMo(srdn);
    }

    /**
     * Sorts the child list from getChildMos in place and returns it.
     */
    public List<ManagedData> getChildFlowMos(String sPDN) throws McValidationException, McException {
        List<ManagedData> lstFlows = this.getChildMos(sPDN);
        Collections.sort(lstFlows, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                // Order: TmpFlowFolder entries before DCoreRoot entries, each group by name; nulls
                // and any other types fall back to their string forms, where a null becomes
                // "null".
                if (o1 == null || o2 == null) {
                    return ToolUtilities.compareString("" + o1, "" + o2);
                } else if (o1 instanceof TmpFlowFolder && o2 instanceof TmpFlowFolder) {
                    return ToolUtilities.compareString(((TmpFlowFolder) o1).getName(), ((TmpFlowFolder) o2).getName());
                } else if (o1 instanceof DCoreRoot && o2 instanceof DCoreRoot) {
                    return ToolUtilities.compareString(((DCoreRoot) o1).getName(), ((DCoreRoot) o2).getName());
                } else if (o1 instanceof TmpFlowFolder && o2 instanceof DCoreRoot) {
                    return -1;
                } else if (o1 instanceof DCoreRoot && o2 instanceof TmpFlowFolder) {
                    return 1;
                } else {
                    return ToolUtilities.compareString("" + o1, "" + o2);
                }
            }
        });
        return lstFlows;
    }

    /**
     * Exact match on both name and flowType; returns the first hit or null, so it cannot tell
     * apart several flows that share a name.
     */
    public DCoreRoot getFlowByName(String sName) throws Exception {
        MDMgrConn moMgr = getMoMgr();
        try {
            NameValuePair<String> nv1 = new NameValuePair<String>("name", sName);
            NameValuePair<String> nv2 = new NameValuePair<String>("flowType", "stream flow");

            List<NameValuePair> nvLst = new ArrayList<NameValuePair>();
            nvLst.add(nv1);
            nvLst.add(nv2);
            AndOPNameValue andNv = new AndOPNameValue(nvLst);

            List<ManagedData> lstMo = moMgr.getMOList(MDUtil.getClassNameForMo(DCoreRoot.class), andNv);
            if (ToolUtilities.isObjectEmpty(lstMo)) {
                return null;
            } else {
                return (DCoreRoot) lstMo.get(0);
            }
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    public List<DCoreRoot> getFlowsByName(String sName) throws Exception {
        List<DCoreRoot> lstRet = new ArrayList<DCoreRoot>();
        MDMgrConn moMgr = getMoMgr();
        try {
            // Turns '*' wildcards into '%' and wraps the pattern, so "ab*c" becomes "%ab%c%" and
            // matches anywhere in the name.
            sName = ToolUtilities.replaceAll(sName, "*", "%");
            NameValuePair<String> nv1 = new LikeNameValuePair<String>("name", "%" + sName + "%");
            NameValuePair<String> nv2 = new NameValuePair<String>("flowType", "stream flow");

            List<NameValuePair> nvLst = new ArrayList<NameValuePair>();
            nvLst.add(nv1);
            nvLst.add(nv2);
            AndOPNameValue andNv = new AndOPNameValue(nvLst);

            List<ManagedData> lstMo = moMgr.getMOList(MDUtil.getClassNameForMo(DCoreRoot.class), andNv);
            if (ToolUtilities.isObjectEmpty(lstMo)) {
                return lstRet;
            } else {
                for (ManagedData mo : lstMo) {
                    lstRet.add((DCoreRoot) mo);
                }
                return lstRet;
            }
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * Returns every DCoreRoot whose flowType is "stream flow", whatever folder it sits in; an
     * empty result gives an empty list, not null.
     */
    public List<DCoreRoot> getAllStreamFlow() throws Exception {
        List<DCoreRoot> lstRet = new ArrayList<DCoreRoot>();
        MDMgrConn moMgr = getMoMgr();
        try {
            NameValuePair<String> nv = new NameValuePair<String>("flowType", "stream flow");
            List<ManagedData> lstMo = moMgr.getMOList(MDUtil.getClassNameForMo(DCoreRoot.class), nv);
            if (ToolUtilities.isObjectEmpty(lstMo)) {
                return lstRet;
            } else {
                for (ManagedData mo : lstMo) {
                    lstRet.add((DCoreRoot) mo);
                }
                return lstRet;
            }

        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * Fetches the MO by RDN and casts it, so an RDN of a different class fails with a
     * ClassCastException.
     */
    public DCoreRoot getJobFlowRoot(String sJobRDN) throws McValidationException, McException {
        return (DCoreRoot) this.getMo(sJobRDN);
    }

    public DCoreRoot getCoreJobByPoolRDN(DCorePool corePool) {

        return getCoreJobByPoolRDN(corePool.getRDN());

    }

    // the flow root is the parent of the given MO
    public DCoreRoot getCoreJobByPoolRDN(String sRootRDN) {
        MDMgrConn conn = null;
        try {
            conn = getMoMgr();
            String sCacheRootDN = DNParser.getRDN(DNParser.getPDN(conn.getDN(sRootRDN)));
            return (DCoreRoot) conn.getMO(sCacheRootDN);
        } catch (McException exp) {
            ToolUtilities.error(exp);
            return null;
        } finally {
            this.releaseMoMgr(conn);
        }
    }

    /**
     * Refuses a name that already exists. saveStreamFlow alone would treat a matching name as an
     * update. Both methods are synchronized on this instance, so the check and the save run
     * without another save in between.
     */
    public synchronized DCoreRoot createStreamFlow(DCoreRoot strFlow, Map<String, DCoreCacheNode> allNodes, List<KeyValuePair> allPipes) throws Exception {
        DCoreRoot existFlow = this.getFlowByName(strFlow.getName());
        if (existFlow != null) {
            throw new Exception(SrvRes.getString("Stream flow name is duplicated"));
        }
        return saveStreamFlow(strFlow, allNodes, allPipes);
    }

    /**
     * Builds a new folder under pdn and stores it through saveNamedMo, passing ignoreVersion
     * through unchanged.
     */
    public StreamFlowFolder saveFlowFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
        StreamFlowFolder folder = (StreamFlowFolder) newMoByClassName(MDUtil.getClassNameForMo(StreamFlowFolder.class));
        folder.setName(folderName);
        folder.setPDN(pdn);
        return (StreamFlowFolder) saveNamedMo(folder, ignoreVersion);
    }

    public synchronized DCoreRoot saveStreamFlow(DCoreRoot strFlow, Map<String, DCoreCacheNode> allNodes, List<KeyValuePair> allPipes) throws Exception {
        // Node names must be unique across the submitted values; the first repeat aborts the save
        // before anything is written.
        Set<String> setNodes = new TreeSet<String>();
        if (allNodes != null) {
            for (DCoreCacheNode node : allNodes.values()) {
                if (setNodes.contains(node.getName())) {
                    throw new Exception(SrvRes.getString("Found duplicated core node") + " : " + node.getName());
                }
                setNodes.add(node.getName());
            }
        }
        DCoreCache coreCache = null;
        // An ID above zero means the flow is already stored. Its cache must accept new work and
        // must not be running, or the save is refused.
        if (strFlow.getID() > 0) {
            coreCache = FlowMgr.getInstance().getOrCreateJobCache(strFlow.getRDN());
            if (coreCache != null) {
                coreCache.EXT_ThrowRejectNewException();
                if (coreCache.isCurrentRunning()) {
                    throw new Exception(SrvRes.getString("Flow is running. Please terminate first."));
                }
            }
        }
        // Forces the stream-flow attributes on every save; an OpTime of zero or less is replaced
        // with the current time.
        strFlow.setPDN(this.getRoot().getRDN());
        strFlow.setFlowType("stream flow");
        strFlow.setPeriodic(DCorePeriodic.PERIODIC_STREAM);
        strFlow.setIgnoreRelation(true);
        if (strFlow.getOpTimeMill() <= 0) {
            strFlow.setOpTime(System.currentTimeMillis());
        }

        // The name lookup decides between create and update. On update the stored ID and PDN are
        // copied onto strFlow, so the root PDN set above is replaced, and the flow root is saved
        // through the cache.
        DCoreRoot existFlow = getFlowByName(strFlow.getName());
        if (existFlow == null) {
            // create new strFlow
            existFlow = (DCoreRoot) this.createMo(strFlow);
            coreCache = FlowMgr.getInstance().getOrCreateJobCache(existFlow.getRDN());
        } else {
            coreCache = FlowMgr.getInstance().getOrCreateJobCache(existFlow.getRDN());
            coreCache.EXT_ThrowRejectNewException();
            if (coreCache.isCurrentRunning()) {
                throw new Exception(SrvRes.getString("Flow is running. Please terminate first."));
            }
            strFlow.setID(existFlow.getID());
            strFlow.setPDN(existFlow.getPDN());
            coreCache.saveFlowRoot(strFlow);
            existFlow = coreCache.getDCoreRoot();
        }
        // Stops and clears the flow's cached state before the nodes and pipes are reconciled.
        FlowMgr.getInstance().stopAndClearCache(existFlow.getRDN(), true);

        try {

            // mapExistNodes is keyed by server RDN. mapRDN_Gui2Srv maps each key of allNodes to
            // the server RDN of its node, so pipes can be translated later.
            Map<String, DCoreCacheNode> mapExistNodes = new TreeMap<String, DCoreCacheNode>();
            Map<String, String> mapRDN_Gui2Srv = new TreeMap<String, String>();
            {
                // delete obsolete node
                List<DCoreCacheNode> oldChild = coreCache.getAllCachedNodes();
                if (!ToolUtilities.isCollectionEmpty(oldChild)) {
                    for (DCoreCacheNode oldNode : oldChild) {
                        // A cached node is kept only if its RDN is a key of allNodes; every other
                        // cached node is deleted.
                        if (allNodes.containsKey(oldNode.getRDN())) {
                            mapExistNodes.put(oldNode.getRDN(), oldNode);
                            mapRDN_Gui2Srv.put(oldNode.getRDN(), oldNode.getRDN());
                        } else {
                            coreCache.deleteDCoreMo(oldNode.getRDN());
                        }
                    }
                }

                // update existing nodes, then create new ones
                if (!ToolUtilities.isObjectEmpty(allNodes)) {
                    for (String oldRdn : allNodes.keySet()) {
                        DCoreCacheNode newNode = allNodes.get(oldRdn);
                        if (!mapExistNodes.containsKey(oldRdn)) {
                            continue;
                        }
                        DCoreCacheNode existCoreNode = mapExistNodes.get(oldRdn);
                        // A kept node is rewritten only when its dependent job changed. Its pool
                        // clone is re-pointed at the new PSM and job, the stream period is set,
                        // and the map entry is refreshed from the cache.
                        if (!ToolUtilities.isStringEqual(existCoreNode.getDependJob(), newNode.getDependJob())) {
                            // update
                            ManagedData psm = mdaMgr.getInstance().getMo(newNode.getDependenceRDN());
                            DCorePool existPool = (DCorePool) coreCache.getCachedMoClone(existCoreNode.getRDN());
                            existPool.setPeriod(DCorePeriodic.PERIODIC_STREAM.getPeriodic());
                            existPool.setDependPSM(psm, newNode.getDependJob());
                            existPool = (DCorePool) coreCache.updateDCoreMo(existPool, false);
                            mapExistNodes.put(existPool.getRDN(), coreCache.getCacheNode(existPool.getRDN()));
                        }
                    }
                    // Second pass: keys that matched no cached node become new pool MOs under this
                    // flow, with ID -1. The server RDN each one receives is recorded for its
                    // submitted key.
                    for (String oldRdn : allNodes.keySet()) {
                        DCoreCacheNode newNode = allNodes.get(oldRdn);
                        if (mapExistNodes.containsKey(oldRdn)) {
                            continue;
                        }
                        DCoreBase coreMo = newNode.createMo();
                        coreMo.setID(-1);
                        coreMo.setPDN(existFlow.getRDN());
                        coreMo.setPeriod(200);
                        coreMo = (DCoreBase) coreCache.createDCoreMO(coreMo);
                        mapExistNodes.put(coreMo.getRDN(), coreCache.getCacheNode(coreMo.getRDN()));
                        mapRDN_Gui2Srv.put(oldRdn, coreMo.getRDN());
                    }
                }

                // delete old pipes
                List<MDRelationShipIntf> allRel = coreCache.getAllDCorePipes();
                for (MDRelationShipIntf rel : allRel) {
                    coreCache.deleteDCoreRelation(rel.getRDN());
                }

                // create new pipes
                if (!ToolUtilities.isObjectEmpty(allPipes)) {
                    for (KeyValuePair pair : allPipes) {
                        String src = (String) pair.getKey();
                        String dst = (String) pair.getValue();
                        // Both ends are translated from submitted keys to server RDNs.
                        // containsRelation skips repeats, so the pairs (a,b),(a,b) yield one
                        // relation.
                        src = mapRDN_Gui2Srv.get(src);
                        dst = mapRDN_Gui2Srv.get(dst);
                        if (!coreCache.containsRelation(src, dst)) {
                            coreCache.createDCoreRelation(src, dst);
                        }
                    }
                }
            }

            return existFlow;
        } finally {
            // Runs whether or not reconciliation succeeded: the cache is registered again with
            // FlowMgr and DATAFLOW_CREATED is fired for the flow's RDN.
            FlowMgr.getInstance().addJob2Cache(strFlow.getRDN(), coreCache);
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_CREATED, new Object[]{strFlow.getRDN()});
        }
    }

    /**
     * Returns the progress object at once. The work runs through ToolUtilities.asynCallFunction,
     * which is given this object, the method name as a string and the progress object, so renaming
     * doGetAllStreamFlowSimple breaks the call.
     */
    public SrvProgressIntf<List<SimpleTempFlow>> getAllStreamFlowSimple() throws RemoteException {
        SrvProgressImpl<List<SimpleTempFlow>> srvProg = new SrvProgressImpl<List<SimpleTempFlow>>();

        ToolUtilities.asynCallFunction(this, "doGetAllStreamFlowSimple", new Object[]{srvProg});
        return srvProg;
    }

    /**
     * Stores the result or the thrown error on srvProg. The finally block marks it not alive on
     * every path, including the early return after an error.
     */
    public void doGetAllStreamFlowSimple(SrvProgressImpl<List<SimpleTempFlow>> srvProg) {
        try {
            List<SimpleTempFlow> lstResult = getAllStreamFlowSimple(srvProg);
            srvProg.setResult(lstResult);
        } catch (Throwable err) {
            srvProg.setException(err);
            return;
        } finally {
            srvProg.setIsAlive(false);
        }
    }

    /**
     * Progress runs from 5 to 95. Each flow's position is 5 + i*90/size in integer math; with 4
     * flows that gives 5, 27, 50 and 72.
     */
    public List<SimpleTempFlow> getAllStreamFlowSimple(ProgressControllerFEIntf progCtrl) throws Exception {
        ProgressCtrlUtil.sendProcess(progCtrl, 5, SrvRes.getString("Prepare load stream flow") + " ... ", true);
        List<SimpleTempFlow> lstRet = new ArrayList<SimpleTempFlow>();
        List<DCoreRoot> lstStrFlow = this.getAllStreamFlow();
        // With no flows it returns at once, without the final 95% message.
        if (ToolUtilities.isCollectionEmpty(lstStrFlow)) {
            return lstRet;
        }
        for (int i = 0; i < lstStrFlow.size(); i++) {
            // Cancellation is checked before each flow and returns the summaries built so far.
            if (ProgressCtrlUtil.isCancel(progCtrl)) {
                return lstRet;
            }
            DCoreRoot tmpFlow = lstStrFlow.get(i);
            int ipos = 5 + i * 90 / lstStrFlow.size();
            ProgressCtrlUtil.sendProcess(progCtrl, ipos, SrvRes.getString("Load temp flow") + " : " + tmpFlow.getName(), true);

            lstRet.add(this.convertFlow2Simple(tmpFlow));
        }
        ProgressCtrlUtil.sendProcess(progCtrl, 95, SrvRes.getString("Begin transfer to GUI") + " ... ", true);
        return lstRet;
    }

    /**
     * Builds a GUI summary: the path from the root's name, the name, and, if the flow reloads by
     * RDN, its op time, pool size, ignore-relation flag and the cache's relations.
     */
    public SimpleTempFlow convertFlow2Simple(DCoreRoot strFlow) throws McValidationException, McException, TimeoutException {
        SimpleTempFlow sFlow = new SimpleTempFlow();
        sFlow.setFullPath(this.getFullParentPath(strFlow, this.getRoot().getName()));
        sFlow.setName(strFlow.getName());
        DCoreRoot coreRoot = this.getJobFlowRoot(strFlow.getRDN());
        if (coreRoot != null) {
            sFlow.setOpTime(coreRoot.getOpTimeMill());
            sFlow.setPoolSize(coreRoot.getMaxPoolSize());
            sFlow.setIgnoreRelation(coreRoot.isIgnoreRelation());
            DCoreCache cache = FlowMgr.getInstance().getOrCreateJobCache(strFlow.getRDN());
            if (cache != null) {
                // Passes null to getAllRelation to fetch the relations as PsmJobLink entries.
                List<PsmJobLink> lstRelations = cache.getAllRelation(null);
                sFlow.setListRelation(lstRelations);
            }
        }

        return sFlow;
    }

    /**
     * Wraps the flow's DCoreCache from FlowMgr, loading it if needed, in a new DCorePureCache.
     */
    public DCorePureCache getFlowSimpleCache(String jobRdn) throws Exception {
        return new DCorePureCache(FlowMgr.getInstance().getOrCreateJobCache(jobRdn));
    }

    /**
     * Builds an unsaved flow with stream defaults under the root. An OpTime of 0 makes
     * saveStreamFlow fill in the current time.
     */
    public DCoreRoot newStreamFlow(String sName) throws Exception {
        DCoreRoot job = new DCoreRoot();
        job.setName(sName);
        job.setPDN(this.getRoot().getRDN());
        job.setFlowType("stream flow");
        job.setPeriodic(DCorePeriodic.PERIODIC_STREAM);
        job.setOpTime(0);
        job.setMaxPoolSize(10000);
        job.setIgnoreRelation(true);
        return job;
    }

    public void importStreamFlow(SimpleTempFlow strFlowSimple) throws Exception {
        strFlowSimple.getFullPath();
        // Splits the full path on "//" and walks down one folder per segment. It reuses the first
        // child folder with a matching name and creates any that is missing.
        List<String> s = ToolUtilities.getSplitedString(strFlowSimple.getFullPath(), "//");
        ManagedData pMo = this.getRoot();

        for (String name : s) {
            NameValuePair<String> nv = new NameValuePair<String>("name", name);
            List<ManagedData> childMo = this.getChildMos(pMo.getRDN(), MDUtil.getClassNameForMo(StreamFlowFolder.class), nv, null, 0, 1);

            StreamFlowFolder existFolder = null;
            if (childMo != null && !childMo.isEmpty()) {
                existFolder = (StreamFlowFolder) childMo.get(0);
            }
            if (existFolder == null) {
                existFolder = (StreamFlowFolder) this.newMoByClassName(MDUtil.getClassNameForMo(StreamFlowFolder.class));
                existFolder.setPDN(pMo.getRDN());
                existFolder.setName(name);
                existFolder = (StreamFlowFolder) this.createMo(existFolder);
            }
            pMo = existFolder;
        }

        // Builds the flow from the summary. saveStreamFlow later sets its PDN again, to the root
        // for a new flow or to the stored PDN for an existing one.
        DCoreRoot strFlow = (DCoreRoot) this.newMoByClassName(MDUtil.getClassNameForMo(DCoreRoot.class));
        strFlow.setPDN(pMo.getRDN());
        strFlow.setFlowType("stream flow");
        strFlow.setPeriodic(DCorePeriodic.PERIODIC_STREAM);
        strFlow.setIgnoreRelation(true);
        strFlow.setName(strFlowSimple.getName());
        strFlow.setOpTime(strFlowSimple.getOpTime());
        strFlow.setMaxPoolSize(strFlowSimple.getPoolSize());

        Map<String, DCoreCacheNode> mapAllNodes = new TreeMap<String, DCoreCacheNode>();
        List<KeyValuePair> allPipes = new ArrayList<KeyValuePair>();
        // Each relation adds its source node and, when the destination GUID and job name are both
        // present, a destination node and a pipe. Nodes are keyed by node name, so a repeated name
        // keeps the last node built.
        if (!ToolUtilities.isCollectionEmpty(strFlowSimple.getListRelation())) {
            for (PsmJobLink linkSimple : strFlowSimple.getListRelation()) {
                String srcGuid = linkSimple.getSrcGuid();
                String srcJob = linkSimple.getSrcJobName();
                DCoreCacheNode srcNode = newCoreNode(srcGuid, srcJob);
                mapAllNodes.put(srcNode.getName(), srcNode);
                if (!ToolUtilities.isStringEmpty(linkSimple.getDstGuid()) && !ToolUtilities.isStringEmpty(linkSimple.getDstJobName())) {
                    DCoreCacheNode dstNode = newCoreNode(linkSimple.getDstGuid(), linkSimple.getDstJobName());
                    mapAllNodes.put(dstNode.getName(), dstNode);
                    allPipes.add(new KeyValuePair(srcNode.getName(), dstNode.getName()));
                }
            }
        }

        // Node keys here are names, not server RDNs, so saveStreamFlow matches none of them
        // against cached nodes. Every node is created and the pipes resolve through the new RDN
        // map.
        this.saveStreamFlow(strFlow, mapAllNodes, allPipes);

    }

    /**
     * Counter behind allocID, guarded by allocID's synchronization.
     */
    protected long _localID = 0;

    /**
     * Returns the current value, then increments it; once the counter reaches Long.MAX_VALUE - 5
     * it restarts from 0.
     */
    protected synchronized long allocID() {
        if (_localID >= (Long.MAX_VALUE) - 5) {
            _localID = 0;
        }
        return _localID++;
    }

    /**
     * Checks that both inputs are non-empty and that the PSM GUID resolves, then wraps a new
     * unsaved pool, ID -1 and bound to that PSM and job, in a cache node.
     */
    protected DCoreCacheNode newCoreNode(String psmGUID, String sJobName) throws Exception {
        if (ToolUtilities.isStringEmpty(psmGUID)) {
            throw new Exception(SrvRes.getString("PSM GUID is empty"));
        }
        if (ToolUtilities.isStringEmpty(sJobName)) {
            throw new Exception(SrvRes.getString("Job name is empty"));
        }
        ManagedData srcPsm = mdaMgr.getInstance().getPSMByGUID(psmGUID);
        if (srcPsm == null) {
            throw new Exception(SrvRes.getString("Can not find PSM") + " : " + psmGUID);
        }
        DCorePool srcMo = (DCorePool) this.newMoByClassName(MDUtil.getClassNameForMo(DCorePool.class));
        srcMo.setID(-1);
        srcMo.setDependPSM(srcPsm, sJobName);
        DCoreCacheNode srcNode = new DCoreCacheNode(srcMo);
        return srcNode;
    }

    //----------------------------------------------------------------------------------------//
    //                               StreamFlow                                               //
    //----------------------------------------------------------------------------------------//
    public List getChildStreamFlowOrFolder(ManagedData pMo) throws Exception {
        // Returns folders first, then flows; a null parent means the stream flow root.
        if (pMo == null) {
            pMo = this.getRoot(); // default to root
        }
        List lst = new ArrayList();
        List lst1 = this.getChildStreamFolder(pMo.getRDN());
        if (lst1 != null) {
            lst.addAll(lst1);
        }
        List lst2 = this.getChildFlowOfParent(pMo);
        if (lst2 != null) {
            lst.addAll(lst2);
        }
        return lst;

    }

    /**
     * Returns the StreamFlowFolder children of pdn; an empty or null query result gives an empty
     * list.
     */
    public List<StreamFlowFolder> getChildStreamFolder(String pdn) throws Exception {
        List<StreamFlowFolder> lstFolder = new ArrayList<StreamFlowFolder>();
        MDMgrConn moMgr = this.getMoMgr();
        try {
            List lstMos = moMgr.getChildMOList(pdn, MDUtil.getClassNameForMo(StreamFlowFolder.class));
            if (!ToolUtilities.isObjectEmpty(lstMos)) {
                lstFolder.addAll(lstMos);
            }
            return lstFolder;
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    // folder: flows bound to it; root: flows not bound to any folder
    public List<DCoreRoot> getChildFlowOfParent(ManagedData pMo) throws Exception {
        if (pMo instanceof StreamFlowFolder) {
            return getChildFlowOfFolder(pMo.getRDN());
        }
        if (pMo instanceof StreamFlowRoot) {
            List<DCoreRoot> lstReturn = new ArrayList<DCoreRoot>();
            List<DCoreRoot> lstAllFlows = this.getAllStreamFlow();
            for (DCoreRoot flow : lstAllFlows) {
                // A flow linked to any folder is left out. For any parent that is neither a folder
                // nor the root the method returns null, which both child-listing callers skip.
                if (null != getFolderRelationOfFlow(flow.getRDN())) {
                    continue;
                }
                lstReturn.add(flow);
            }
            return lstReturn;
        }
        return null;
    }

    /**
     * Folder links are stored as children of the folder. Each link's dstFlow RDN is loaded as a
     * DCoreRoot, in link order.
     */
    public List<DCoreRoot> getChildFlowOfFolder(String folderRDN) throws Exception {
        List<DCoreRoot> lstFlows = new ArrayList<DCoreRoot>();
        MDMgrConn moMgr = this.getMoMgr();
        try {
            List<ManagedData> lstRels = (List<ManagedData>) moMgr.getChildMOList(folderRDN, MDUtil.getClassNameForMo(Relation_Folder2Flow.class));
            if (!ToolUtilities.isObjectEmpty(lstRels)) {
                for (ManagedData rel : lstRels) {
                    DCoreRoot mo = (DCoreRoot) this.getMo(((Relation_Folder2Flow) rel).getDstFlow());
                    lstFlows.add(mo);
                }
            }
            return lstFlows;
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * Finds the first link whose dstFlow equals the RDN, or null, so a flow linked to several
     * folders reports only one of them.
     */
    public Relation_Folder2Flow getFolderRelationOfFlow(String sFlowRDN) throws Exception {
        MDMgrConn moMgr = this.getMoMgr();
        try {
            List<ManagedData> lstMo = moMgr.getMOList(MDUtil.getClassNameForMo(Relation_Folder2Flow.class), new NameValuePair("dstFlow", sFlowRDN));
            if (ToolUtilities.isObjectEmpty(lstMo)) {
                return null;
            } else {
                return (Relation_Folder2Flow) lstMo.get(0);
            }
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }

    /**
     * Same shape as getChildStreamFlowOrFolder, but fetches folders through getChildFolder.
     */
    public List getChildFlowOrFolder(ManagedData pMo) throws Exception {
        if (pMo == null) {
            pMo = this.getRoot(); // default to root
        }
        List lst = new ArrayList();
        List lst1 = this.getChildFolder(pMo.getRDN());
        if (lst1 != null) {
            lst.addAll(lst1);
        }
        List lst2 = this.getChildFlowOfParent(pMo);
        if (lst2 != null) {
            lst.addAll(lst2);
        }
        return lst;

    }

    /**
     * Runs the same StreamFlowFolder child query as getChildStreamFolder.
     */
    public List<StreamFlowFolder> getChildFolder(String pdn) throws Exception {
        List<StreamFlowFolder> lstFolder = new ArrayList<StreamFlowFolder>();
        MDMgrConn moMgr = this.getMoMgr();
        try {
            List lstMos = moMgr.getChildMOList(pdn, MDUtil.getClassNameForMo(StreamFlowFolder.class));
            if (!ToolUtilities.isObjectEmpty(lstMos)) {
                lstFolder.addAll(lstMos);
            }
            return lstFolder;
        } finally {
            this.releaseMoMgr(moMgr);
        }
    }
}
