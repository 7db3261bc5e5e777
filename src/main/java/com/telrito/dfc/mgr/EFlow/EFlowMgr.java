/*
 * Manages workflow definitions stored as managed objects: flows, their nodes and links, queues,
 * queue groups and branch flows. It keeps one in-memory EFlowCache per flow and forwards runtime
 * work to the flow center that each flow depends on. Mutating calls normalise the flow RDN with
 * DNParser, take a per-flow StringLock entry whose message names the operation, change objects
 * through BaseMgr helpers, and then update the cache and notify the center. The singleton shares
 * two lock tables, the cache map, a statistics cache, and lazy pools that batch change,
 * node-delete and mirror-trigger notices. Change listeners for node and link objects call back
 * into the singleton to keep caches in step with the object store.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.EThreadPool;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.StringLock.LockObject;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.DCQueueMgr;
import com.telrito.dfc.mgr.DCQueueStastic;
import com.telrito.dfc.mgr.DCoreAdvFilter;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.DCoreRelationCache;
import com.telrito.dfc.mgr.FlowCacheIntf;
import com.telrito.dfc.mgr.FlowLinkKey;
import com.telrito.dfc.mgr.FlowNodeKey;
import com.telrito.dfc.mgr.LoadingMgr;
import com.telrito.dfc.mgr.PureXmlDPILoader;
import com.telrito.dfc.mgr.dcore.TimeRule;
import com.telrito.dfc.mgr.dcore.TimeRuleUtil;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.dfc.mgr.res.ResMgr;
import com.telrito.lc.LcMgrEx;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McNotFoundException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.AndOPNameValue;
import com.telrito.model.inf.filter.InOPNameValue;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.NotInOPNameValue;
import com.telrito.model.inf.filter.NotNameValuePair;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;
import com.telrito.sshAgent.SshAgentCache;
import com.telrito.sshAgent.SshAgentIntf;
import com.telrito.sshAgent.SshMasterMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;
import modeldef.com.telrito.dfc.EFlow.EFlowBranchRoot;
import modeldef.com.telrito.dfc.EFlow.EFlowFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowLinkMo;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.EFlow.EFlowRoot;
import modeldef.com.telrito.dfc.Relation_Folder2Mo;
import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.Relation_Group2Queue;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.mvel2.OpTime;

/**
 * Singleton manager; the getMo, createMo, updateMo, deleteMo and getMoMgr/releaseMoMgr calls used
 * throughout are inherited from BaseMgr, and every direct store connection taken here is released
 * in a finally block.
 */
public class EFlowMgr extends BaseMgr {
    
    private static EFlowMgr _instance = null;
    public static final String LOG = "EFlowMgr";

    /**
     * Creates the instance lazily on first call; the private constructor leaves this as the only
     * way to obtain one.
     */
    public static EFlowMgr getInstance() {
        if (_instance == null) {
            _instance = new EFlowMgr();
        }
        return _instance;
    }

    private EFlowMgr() {
    }

    /**
     * 根节点
     */
    volatile EFlowRoot _efRoot = null;

    /**
     * Fills the volatile _efRoot on first use and reuses it afterwards. When the store has no
     * EFlowRoot, one is created. Any failure is rethrown as a RuntimeException, and the store
     * connection is released in every case.
     */
    public synchronized EFlowRoot getEFlowRoot() {
        if (_efRoot == null) {
            MDMgrConn moMgr = null;
            try {
                moMgr = getMoMgr();
                List lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(EFlowRoot.class));
                if (lstRoot == null || lstRoot.isEmpty()) {
                    _efRoot = new EFlowRoot();
                    _efRoot = (EFlowRoot) createMo(_efRoot);
                } else {
                    // Extra roots are deleted from the head of the list until one is left, so the
                    // survivor is the last element returned; for example, with three roots the
                    // first two are deleted and the third is kept.
                    while (lstRoot.size() > 1) {
                        EFlowRoot dirtyRoot = (EFlowRoot) lstRoot.remove(0);
                        deleteMo(dirtyRoot.getRDN());
                    }
                    _efRoot = (EFlowRoot) lstRoot.get(0);
                }
            } catch (Throwable err) {
                throw new RuntimeException(err);
            } finally {
                releaseMoMgr(moMgr);
            }
        }

        return _efRoot;
    }

    volatile EFlowBranchRoot _efBranchRoot = null;

    /**
     * Same single-instance logic as getEFlowRoot, applied to the root that all branch flows are
     * created under; the result is cached in the volatile _efBranchRoot.
     */
    public synchronized EFlowBranchRoot getEFBranchRoot() {
        if (_efBranchRoot == null) {
            MDMgrConn moMgr = null;
            try {
                moMgr = getMoMgr();
                List lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(EFlowBranchRoot.class));
                if (lstRoot == null || lstRoot.isEmpty()) {
                    _efBranchRoot = new EFlowBranchRoot();
                    _efBranchRoot = (EFlowBranchRoot) createMo(_efBranchRoot);
                } else {
                    // Duplicates are removed from the front until one remains; the last listed
                    // branch root is the one kept.
                    while (lstRoot.size() > 1) {
                        EFlowBranchRoot dirtyRoot = (EFlowBranchRoot) lstRoot.remove(0);
                        deleteMo(dirtyRoot.getRDN());
                    }
                    _efBranchRoot = (EFlowBranchRoot) lstRoot.get(0);
                }
            } catch (Throwable err) {
                throw new RuntimeException(err);
            } finally {
                releaseMoMgr(moMgr);
            }
        }
        return _efBranchRoot;
    }

    /**
     * Default wait, in milliseconds, for both lock tables: 10 * 1000 = 10 000 ms, which is 10
     * seconds.
     */
    public static final long LOCK_FLOW_TIMEOUT = 10 * 1000;
    /**
     * _lock serialises whole-flow operations such as update, delete, start, terminate, switch and
     * batch edits. _lockCache only guards building and removing a flow's EFlowCache entry, keyed
     * by the same RDN strings.
     */
    StringLock _lock = new StringLock();
    StringLock _lockCache = new StringLock();

    /**
     * Uses the default 10-second timeout; the message is what a blocked caller will see.
     */
    protected StringLock.LockObject lock(String flowRdn, String msg) throws TimeoutException {
        return lock(flowRdn, msg, LOCK_FLOW_TIMEOUT);
    }

    /**
     * On timeout, looks up the current holder. If one exists, the error is rethrown with the
     * holder's localized message, for example "Other operation is running : Start Flow", so the
     * caller learns which operation blocks the flow. With no holder found, the original timeout
     * propagates.
     */
    protected StringLock.LockObject lock(String flowRdn, String msg, long timeout) throws TimeoutException {
        try {
            return _lock.lockDN(flowRdn, msg, timeout);
        } catch (TimeoutException err) {
            LockObject otherLock = _lock.getLock(flowRdn);
            if (otherLock == null) {
                throw err;
            }
            throw new TimeoutException(SrvRes.getString("Other operation is running") + " : " + SrvRes.getString(otherLock.getMessage()));
        }
    }

    /**
     * Accepts null so that finally blocks can release without checking.
     */
    protected void unlock(StringLock.LockObject lock) {
        if (lock != null) {
            lock.unlockIfExist();
        }
    }

    /**
     * -- 工作流Root的管理 --------------------------------------------------------------------------------
     */
    public List<EFlowMo> getWildRootEFlow() throws Exception {
        // Returns flows directly under the flow root that have no folder relation. Every child
        // flow is fetched and then checked with a separate relation lookup, so the number of store
        // calls grows with the number of flows.
        List<EFlowMo> lstRet = new ArrayList<>();
        List<ManagedData> lstAllFlows = getChildMos(getEFlowRoot().getRDN(),
                MDUtil.getClassNameForMo(EFlowMo.class), null, null, 0, Integer.MAX_VALUE);
        for (ManagedData flow : lstAllFlows) {
            Relation_Folder2Mo rel = getFolderRelationOfMo(flow.getRDN());
            if (rel == null) {
                lstRet.add((EFlowMo) flow);
            }
        }
        return lstRet;
    }


    public List<EFlowMo> getAllFlows() {
        try {
            // Reads every flow with an OrderByPair on name over an unbounded page. Failures are
            // logged as fatal and rethrown unchecked, so callers get no checked exception.
            return (List<EFlowMo>) (List) getMOList(MDUtil.getClassNameForMo(EFlowMo.class), null, new OrderByPair("name", 0), 0, Integer.MAX_VALUE);
        } catch (Throwable err) {
            ToolUtilities.fatal(LOG, "Failed to get eflow", err);
            throw new RuntimeException(err);
        }
    }

    public Set<String> getAllNodeRdns(String flowRdn) throws Exception {
        // Delegates to the flow cache, which is built on first access.
        return getFlowCache(flowRdn).getAllCachedNodeRdns();
    }

    /**
     * Reads the same name-ordered list as getAllFlows. Each flow is cloned, and the clone's optime
     * is set from the flow's center, which means one center call per flow; a flow whose center
     * cannot be reached fails the whole export.
     */
    public List<EFlowMo> getAllFlowForExport() {
        try {
            List<EFlowMo> lstRet = new ArrayList<>();
            List<ManagedData> lstMos = getMOList(MDUtil.getClassNameForMo(EFlowMo.class), null, new OrderByPair("name", 0), 0, Integer.MAX_VALUE);
            for (ManagedData mo : lstMos) {
                EFlowMo flow = (EFlowMo) mo.clone();
                flow.setOpTime(getFlowOptime(flow.getRDN()));
                lstRet.add(flow);
            }
            return lstRet;
        } catch (Throwable err) {
            ToolUtilities.fatal(LOG, "Failed to get eflow", err);
            throw new RuntimeException(err);
        }
    }

    /**
     * A null parent means the flow root. Children come from getChildOrFolder; only for the root
     * are the folderless flows from getWildRootEFlow appended, since those sit under no folder.
     */
    public List getChildFlowOrFolder(ManagedData pMo) throws Exception {
        if (pMo == null) {
            pMo = getEFlowRoot();
        }

        List lst = new ArrayList();
        List lst1 = getChildOrFolder(pMo.getRDN());
        if (lst1 != null) {
            lst.addAll(lst1);
        }

        //添加无组别的
        if (ToolUtilities.isStringEqual(pMo.getRDN(), getEFlowRoot().getRDN())) {
            lst.addAll(getWildRootEFlow());
        }
        return lst;
    }

    /**
     * Builds an unsaved flow with the current time as its optime and the standard parent, periodic
     * mode and type set; createEFlow must be called to persist it.
     */
    public EFlowMo newEFlowMO(String sName) throws McException {
        EFlowMo rootDCoreMo = newMoByClass(EFlowMo.class);
        rootDCoreMo.setName(sName);
        rootDCoreMo.setOpTime(new OpTime(System.currentTimeMillis()).getOpTime());
        setStandardField(rootDCoreMo);
        return rootDCoreMo;
    }

    /**
     * -- Flow缓存管理 --------------------------------------------------------------------------------
     */
    public FlowCacheIntf getFlowCacheIntf(String flowRdn) throws Exception {
        // Wraps the live cache, building it if needed, in an EFlowCacheImpl.
        return new EFlowCacheImpl(getFlowCache(flowRdn));
    }

    protected StringLock.LockObject lockCache(String flowRdn) throws TimeoutException {
        // Cache-table lock with the default timeout and no holder message, unlike lock().
        return _lockCache.lockDN(flowRdn, LOCK_FLOW_TIMEOUT);
    }

    /**
     * Maps a flow RDN to its built cache. Keys are always passed through DNParser.getRDN first, so
     * a full DN and its RDN reach the same entry.
     */
    volatile ConcurrentHashMap<String, EFlowCache> _cache = new ConcurrentHashMap<>();

    /**
     * Same result as getFlowCache, including its cache lock and the build on first access.
     */
    public EFlowCache unsafe_getFlowCache(String flowRdn) throws Exception {
        return getFlowCache(flowRdn);
    }

    /**
     * Normalises the key, takes the cache lock, and returns the existing entry or builds one
     * through initCache. The result is null when the flow object no longer exists, which the
     * unsafe_ queries check before use.
     */
    public EFlowCache getFlowCache(String flowRdn) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        LockObject lock = lockCache(flowRdn);
        try {
            EFlowCache flowCache = _cache.get(flowRdn);
            if (flowCache != null) {
                return flowCache;
            }

            return initCache(flowRdn);
        } finally {
            unlock(lock);
        }
    }

    /**
     * Lock-free lookup that never builds a cache; the event handlers use it, so a change in a flow
     * whose cache was never loaded does no work.
     */
    protected EFlowCache getChacheIfExist(String flowRdn) {
        flowRdn = DNParser.getRDN(flowRdn);
        return _cache.get(flowRdn);
    }

    /**
     * Drops every entry without cache locks; the next getFlowCache call rebuilds each flow from
     * the store.
     */
    public void clearAllCache() {
        _cache.clear();
    }

    /**
     * Holds the init-flow lock throughout. It terminates and suspends the flow, rebuilds the cache
     * from the store, and then asks the center to rebuild its in-memory database. Termination
     * comes first, and terminateFlow waits until nothing is running, so the center rebuilds a
     * stopped flow.
     */
    public EFlowCache rebuildCache(String flowRdn) throws Exception {
        LockObject lock = lockFlow_InitFlow(flowRdn);
        try {
            terminateFlow(flowRdn, true);
            EFlowCache newCache = initCache(flowRdn);
            EFlowCenterIntf centIntf = getFlowCenterIntf(newCache.getFlowMo());
            centIntf.rebuildMemDB(flowRdn);
            return newCache;
        } finally {
            lock.unlock();
        }
    }

    protected EFlowCache initCache(String flowRdn) throws Exception {
        // Removes any existing entry before loading, so a failed or missing load leaves no stale
        // cache in the map. A missing flow object returns null with no entry, and the new cache is
        // put only after its initCache call completes.
        flowRdn = DNParser.getRDN(flowRdn);
        LockObject lock = lockCache(flowRdn);
        try {
            _cache.remove(flowRdn);
            EFlowMo flow = (EFlowMo) getMo(flowRdn);
            if (flow == null) {
                return null;
            }

            EFlowCache cache = new EFlowCache(flow);
            cache.initCache();

            _cache.put(flowRdn, cache);

            return cache;
        } finally {
            unlock(lock);
        }
    }

    /**
     * 查询所有节点的节点和优先级
     */
    public Map<String, Integer> queryAllPriority(String eflowRdn) throws McException {
        // Reads only name and Priority of the flow's node objects and maps name to priority. Nodes
        // with a missing or negative Priority, which defaults to -1, are left out; when two nodes
        // share a name, the last one read wins.
        Map<String, Integer> mapRet = new HashMap<>();
        MDMgrConn moMgr = getMoMgr();
        try {
            Set<String> setAttrs = new TreeSet<>();
            setAttrs.add("name");
            setAttrs.add("Priority");

            List<ManagedData> lstMos = getChildMos_LimitAttribute(moMgr, eflowRdn, MDUtil.getClassNameForMo(EFlowNodeMo.class), setAttrs, true);
            if (lstMos != null) {
                for (ManagedData mo : lstMos) {

                    String name = MDUtil.getAttrString(mo, "name", null);
                    int p = MDUtil.getAttrInteger(mo, "Priority", -1);
                    if (p >= 0) {
                        mapRet.put(name, p);
                    }
                }
            }

            return mapRet;
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * Serializable export row holding the node name, the node's resources as name-based text, and
     * the node's resPendSec value.
     */
    public static class NodeResource implements Serializable {
        public String nodeName;
        public String res;
        public int resInterval;
    }

    /**
     * 导出资源分配至文本
     */
    public List<NodeResource> exportAllResource(String eflowRdn) throws McException {
        // Returns one row per node that has resources, reading only name, resRdns and resPendSec.
        // The resource IDs are parsed from resRdns, converted by ResMgr into a name map and
        // encoded back to text, so the export carries resource names instead of RDNs. resInterval
        // is -1 when resPendSec is absent.
        List<NodeResource> lstRet = new ArrayList<>();
        MDMgrConn moMgr = getMoMgr();
        try {
            Set<String> setAttrs = new TreeSet<>();
            setAttrs.add("name");
            setAttrs.add("resRdns");
            setAttrs.add("resPendSec");

            // The store-side filter excludes nodes whose resRdns equals the empty string; the
            // isStringEmpty check below repeats the test on each returned row.
            NameValuePair<String> nvNull = new NotNameValuePair("resRdns", "");
            List<ManagedData> lstMos = getChildMos_LimitAttribute(moMgr, eflowRdn, MDUtil.getClassNameForMo(EFlowNodeMo.class), nvNull, null, setAttrs, false, true);
            if (lstMos != null) {
                for (ManagedData mo : lstMos) {
                    String rdns = MDUtil.getAttrString(mo, "resRdns", null);
                    if (ToolUtilities.isStringEmpty(rdns)) {
                        continue;
                    }

                    NodeResource nodeExp = new NodeResource();
                    nodeExp.nodeName = MDUtil.getAttrString(mo, "name", null);
                    Map<String, Integer> nameMap = ResMgr.getInstance().convertResNameMap(EFlowNodeMo.getResourceIDs(rdns));
                    nodeExp.res = EFlowNodeMo.convertResourceIDs(nameMap);

                    int p = MDUtil.getAttrInteger(mo, "resPendSec", -1);
                    nodeExp.resInterval = p;

                    lstRet.add(nodeExp);
                }
            }



            return lstRet;
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * 查询所有节点的RDN和名字
     */
    public Map<String, String> queryAllNodeName(String eflowRdn) throws McException {
        // Maps node RDN to node name, reading only the name attribute.
        Map<String, String> mapRet = new HashMap<>();
        MDMgrConn moMgr = getMoMgr();
        try {
            Set<String> setAttrs = new TreeSet<>();
            setAttrs.add("name");

            List<ManagedData> lstMos = getChildMos_LimitAttribute(moMgr, eflowRdn, MDUtil.getClassNameForMo(EFlowNodeMo.class), setAttrs, true);
            if (lstMos != null) {
                for (ManagedData mo : lstMos) {

                    String name = MDUtil.getAttrString(mo, "name", null);
                    mapRet.put(mo.getRDN(), name);
                }
            }
            return mapRet;
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * 查询所有节点的RDN和名字
     */
    public Map<String, String> queryAllNodeName2Rdn(String eflowRdn) throws McException {
        // Inverse of queryAllNodeName, mapping name to RDN; if two nodes share a name, the RDN
        // read last wins.
        Map<String, String> mapRet = new HashMap<>();
        MDMgrConn moMgr = getMoMgr();
        try {
            Set<String> setAttrs = new TreeSet<>();
            setAttrs.add("name");

            List<ManagedData> lstMos = getChildMos_LimitAttribute(moMgr, eflowRdn, MDUtil.getClassNameForMo(EFlowNodeMo.class), setAttrs, true);
            if (lstMos != null) {
                for (ManagedData mo : lstMos) {

                    String name = MDUtil.getAttrString(mo, "name", null);
                    mapRet.put(name, mo.getRDN());
                }
            }
            return mapRet;
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * Uses the caller's connection and does not release it. Only the six listed node attributes
     * are loaded.
     */
    public List<ManagedData> getChildENode_Simple(MDMgrConn moMgr, String eflowRdn) throws McException {
        Set<String> setAttrs = new TreeSet<>();
        setAttrs.add("name");
        setAttrs.add("dependPSM");
        setAttrs.add("isPsmCopy");
        setAttrs.add("QueueName");
        setAttrs.add("Priority");
        setAttrs.add("resRdns");
        return getChildMos_LimitAttribute(moMgr, eflowRdn, MDUtil.getClassNameForMo(EFlowNodeMo.class), setAttrs, true);
    }

    /**
     * Loads links with only src and dst; the connection belongs to the caller.
     */
    public List<ManagedData> getChildLink_Simple(MDMgrConn moMgr, String eflowRdn) throws McException {
        Set<String> setAttrs = new TreeSet<>();
        setAttrs.add("src");
        setAttrs.add("dst");
        return getChildMos_LimitAttribute(moMgr, eflowRdn, MDUtil.getClassNameForMo(EFlowLinkMo.class), setAttrs, true);
    }

    /**
     * 创建工作流
     *
     */
    public EFlowMo createEFlow(EFlowMo eFlow) throws Exception {
        // Default create: the optime is aligned to the schedule and the center is notified.
        return createEFlow(eFlow, true, false);
    }

    /**
     * 创建工作流，并选择是否force启动时间
     *
     */
    public EFlowMo createEFlow(EFlowMo eFlow, boolean initOptime, boolean ignoreCenterNotify) throws Exception {
        // Works on a clone after an empty start script is dropped. It forces ID -1 so the store
        // assigns a new one, sets the standard fields, and checks the flow count limit through
        // LcMgrEx before creating.
        EFlowMo newFlow = clearEmptyCondition((EFlowMo) eFlow.clone());
        newFlow.setID(-1);
        setStandardField(newFlow);
        LcMgrEx.checkFlowCount(getAllEflowCount());
        newFlow = (EFlowMo) createMo(newFlow);

        // With ignoreCenterNotify set, the center is not told about the new flow here; importFlow
        // passes that flag through.
        if (!ignoreCenterNotify) {
            fireEFlowMoCreated(newFlow);
        }

        if (initOptime) {
            //校准启动时间
            OpTime opTime = TimeRuleUtil.calcLastOneOpTime(newFlow.getScheduleRule(), eFlow.getOpTimeMill());
            // The last schedule point is computed from the rule and the original argument's optime
            // millis. When the rule gives no point, the current time is used, and
            // forceSwitchPeriodic moves the center to that optime.
            if (opTime == null) {
                opTime = new OpTime(System.currentTimeMillis());
            }
            forceSwitchPeriodic(newFlow, opTime.getOpTime());
        }
        return newFlow;
    }

    /**
     * Creates a suspended branch under the branch root with no schedule. It copies the main flow's
     * center, app-optime script, pool size, environment, start and end scripts, context and IO
     * config. The main flow's RDN is stored so importBranchContent can find it; the center is
     * notified and the branch switched to the given optime.
     */
    public EFlowBranchMo createFlowBranch(EFlowMo mainFlow, String name, long optime) throws Exception {
        EFlowBranchMo brcMo = new EFlowBranchMo();
        setStandardField(brcMo);
        brcMo.setID(-1);
        brcMo.setPDN(getEFBranchRoot().getRDN());

        brcMo.setMainFlow(mainFlow.getRDN());
        brcMo.setScheduleXML(null);
        brcMo.setFlowSuspend();

        brcMo.setDependFlowCenter(mainFlow.getDependFlowCenter());
        brcMo.setAppOptimeScript((String) mainFlow.getProperties().get("appOptimeScript"));

        brcMo.setMaxPoolSize(mainFlow.getMaxPoolSize());
        brcMo.setEnv(mainFlow.getEnv());
        brcMo.setStartScript(mainFlow.getStartScript());
        brcMo.setEndScript(mainFlow.getEndScript());
        brcMo.setFlowContextText(mainFlow.getFlowContextText());
        brcMo.setFlowIOConfig(mainFlow.getFlowIOConfig());

        brcMo.setName(name);
        brcMo = (EFlowBranchMo) createMo(brcMo);
        fireEFlowMoCreated(brcMo);

        forceSwitchPeriodic(brcMo, optime);
        return brcMo;
    }

    /**
     * 导入分支的内容
     */
    public void importBranchContent(SrvProgressImpl<EFlowBranchMo> prog, EFlowBranchMo brcFlow, Set<String> nodeFilter, long opTime, long absNodeTime) throws Exception {
        // Copies the main flow's structure, statuses and node settings into a branch, with
        // progress reported in bands: 1 for the stop, 5–20 for reading relations, 20–60 for
        // creating links, 61–85 for status and 85–100 for settings. The branch's init lock is held
        // throughout, and the finally block releases it and sends the finish event even when the
        // operation is cancelled.
        EFlowMo mainFlow = (EFlowMo) getMo(brcFlow.getMainFlow());
        LockObject lock = lockFlow_InitFlow(brcFlow.getRDN());
        try {
            ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Stop and suspend flow"), true);

            // The branch is stopped and suspended, then switched to opTime, before any content is
            // written into it.
            terminateFlow(brcFlow.getRDN(), true);
            forceSwitchPeriodic(brcFlow, opTime);

            // Relations are read from the main flow's cache; each one has a source and an optional
            // destination.
            EFlowCache cache = getFlowCache(mainFlow.getRDN());
            List<EFlowLinkInfo> lstRel = cache.getAllRelation(new ChildProgress(5, 20, prog));

            //导入关系
            int pos = 0;
            int relSize = lstRel.size();
            ChildProgress progCreate = new ChildProgress(20, 60, prog);
            for (Iterator<EFlowLinkInfo> it = lstRel.iterator(); it.hasNext(); ) {
                EFlowLinkInfo lnk = it.next();
                ProgressCtrlUtil.assertCancel(prog);
                // Percentage of links handled so far; for example, link 30 of 120 gives 30 * 100 /
                // 120 = 25. With zero links the loop body never runs, so the division is never
                // reached.
                ProgressCtrlUtil.sendProcess(progCreate, (pos++ * 100 / relSize), SrvRes.getString("Create Branch Relation") + " : " + lnk, true);

                //过滤一下结点
                if (!ToolUtilities.isObjectEmpty(nodeFilter)) {
                    // With a node filter, a link is kept unchanged when both ends are in the
                    // filter, or when it has no destination and its source is in. A link whose
                    // source is outside but whose destination is inside becomes a lone link on the
                    // destination node. A link with an outside destination loses that destination,
                    // and a link with both ends outside is skipped.
                    if (!lnk.hasDst()) {
                        if (nodeFilter.contains(lnk.getSrcRdn())) {
                            //可以导入
                        } else {
                            continue;
                        }
                    } else if (!nodeFilter.contains(lnk.getSrcRdn()) && nodeFilter.contains(lnk.getDstRdn())) {
                        //反向链接
                        EFlowLinkInfo newLnk = new EFlowLinkInfo();
                        newLnk.setSrcRdn(lnk.getDstRdn());
                        newLnk.setSrcGuid(lnk.getDstGuid());
                        newLnk.setSrcJobName(lnk.getDstJobName());
                        newLnk.setSrcCopy(lnk.isDstCopy());
                        newLnk.clearDst();
                        lnk = newLnk;
                    } else if (nodeFilter.contains(lnk.getSrcRdn()) && !nodeFilter.contains(lnk.getDstRdn())) {
                        lnk.clearDst();
                    } else if (!nodeFilter.contains(lnk.getSrcRdn()) && !nodeFilter.contains(lnk.getDstRdn())) {
                        continue;
                    }
                }

                // With isRemove false, importRelation adds the link to the branch through its
                // cache, identified by PSM GUID and job name for each end.
                importRelation(brcFlow, lnk.getSrcGuid(), lnk.getSrcJobName(), lnk.getDstGuid(), lnk.getDstJobName(), false);
            }

            //开始再查一边，开始导入状态
            ChildProgress progStatus = new ChildProgress(61, 85, prog);
            // Status import runs after links are created, because importCoreStatus looks nodes up
            // in the branch cache and silently skips nodes that are not there.
            importBranchStatus(progStatus, brcFlow, mainFlow, opTime);

            //开始设置分支的各种特征
            ChildProgress progSetting = new ChildProgress(85, 100, prog);

            //获取各自缓存
            EFlowCache brcCache = getFlowCache(brcFlow.getRDN());
            // Nodes of the two flows are paired by name, not by RDN, because each flow has its own
            // node objects.
            EFlowCache mainCache = getFlowCache(mainFlow.getRDN());

            List<EFlowNode> brcNodes = brcCache.getAllCachedNodes();
            pos = 0;
            int cnt = brcNodes.size();
            // Each branch node that has a same-named main node gets that node's agent, priority,
            // resource text and pending seconds. Queue is passed as null, so the branch node's
            // queue RDN is set to null.
            for (EFlowNode brcNode : brcNodes) {
                ProgressCtrlUtil.assertCancel(prog);
                ProgressCtrlUtil.sendProcess(progSetting, (pos++ * 100 / cnt), SrvRes.getString("Copy node setting") + " : " + brcNode.getName(), true);
                EFlowNode mainNode = mainCache.findNodeByName(brcNode.getName());
                if (mainNode != null) {
                    EFlowNodeMo mainNodeMo = (EFlowNodeMo) getMo(mainNode.getRDN());
                    updateNode_Setting(brcNode.getRDN(), null,
                            mainNodeMo.getAgent(),
                            mainNodeMo.getPriority(),
                            mainNodeMo.getResourceText(),
                            mainNodeMo.getResourcePendingSec());
                }
            }
            prog.setResult(brcFlow);
        } finally {
            lock.unlock();
            ProgressCtrlUtil.sendFinishProcess(prog);
        }
    }

    /**
     * Maps each given branch node RDN to the main-flow node with the same name. Branch nodes that
     * are not in the branch cache or have no name match are left out, and the result is null when
     * either flow has no cache.
     */
    public Map<String, String> unsafe_queryBranchNodeMap(String mainFlow, String branchFlow, Set<String> branchNodes) throws Exception {
        //获取主流程的缓存
        mainFlow = DNParser.getRDN(mainFlow);
        EFlowCache mainCache = unsafe_getFlowCache(mainFlow);
        if (mainCache == null) {
            return null;
        }

        branchFlow = DNParser.getRDN(branchFlow);
        EFlowCache branchCache = unsafe_getFlowCache(branchFlow);
        if (branchCache == null) {
            return null;
        }
        Map<String, String> mapRet = new HashMap<>();
        for (String branchNode : branchNodes) {
            EFlowNode node = branchCache.getCacheNode(branchNode);
            if (node == null) {
                continue;
            }
            EFlowNode mainNode = mainCache.findNodeByName(node.getName());
            if (mainNode != null) {
                mapRet.put(branchNode, mainNode.getRDN());
            }
        }
        return mapRet;
    }

    /**
     * 导入分支的状态
     */
    public void importBranchStatus(ProgressControllerFEIntf prog, EFlowBranchMo brcFlow, EFlowMo mainFlow, long optime) throws Exception {
        // Pages through the main flow's history rows for the given optime, 100 at a time, on the
        // main center's database, and imports the first row seen per node into the branch. The
        // DCorePool here only carries status fields for importCoreStatus, which finds the branch
        // node by the GUID and job name encoded in the node name.
        EFlowCenterIntf intf = getFlowCenterIntf(mainFlow);
        if (intf == null) {
            throw new Exception("Main flow center is null");
        }

        EFlowCache mainCache = getFlowCache(mainFlow.getRDN());

        DBDatasource ds = intf.getDs();
        IConnectDB conn = IConnectDB.connectDB(ds);
        try {
            Set<String> alreadySet = new HashSet<>();
            int pageStart = 0;
            int pageSize = 100;

            int pos = 0;
            for (; ; ) {
                // The -1 is passed as the absolute node time. pageStart advances by the rows
                // actually returned, and an empty page ends the loop.
                MultiPageResult<HistoryRow> hisPage = EFlowHistory.queryHistoryRows(conn, mainFlow.getRDN(), optime, -1, pageStart, pageSize);
                if (!hisPage.hasData()) {
                    break;
                }

                int total = hisPage.getTotalCount();
                List<HistoryRow> onePage = hisPage.getListData();
                pageStart += onePage.size();

                for (HistoryRow hisRow : onePage) {
                    ProgressCtrlUtil.assertCancel(prog);
                    pos++;
                    // Only the first row per node RDN is used; later rows for the same node, in
                    // this page or in later ones, are skipped.
                    if (alreadySet.contains(hisRow.getRdn())) {
                        continue;
                    }
                    alreadySet.add(hisRow.getRdn());

                    DCorePool virNode = new DCorePool();
                    EFlowNode mainNode = mainCache.getCacheNode(hisRow.getRdn());
                    if (mainNode == null) {
                        continue;
                    }

                    // pos counts every row read, skipped ones included, so progress reaches 100
                    // only at the final row; for example, row 50 of 200 gives 25.
                    ProgressCtrlUtil.sendProcess(prog, (pos * 100 / total), SrvRes.getString("Import Status From History") + " : " + mainNode.getName(), true);

                    virNode.setName(mainNode.getName());
                    virNode.setLastRunResult(DCorePeriodic.calcLastRunResultByCmb(hisRow.getStatus()));
                    virNode.setRunStatus(DCorePeriodic.calcStatusByCmb(hisRow.getStatus()));
                    virNode.setOpTime(hisRow.getOpTime());
                    virNode.setAppOptime(hisRow.getAppOptime());
                    virNode.setLastTrace(hisRow.getTrace());

                    // Error message and detail are copied only for status values 6, 7 and 8.
                    if (hisRow.getStatus() == 6 ||
                            hisRow.getStatus() == 8 ||
                            hisRow.getStatus() == 7) {
                        virNode.setLastErrorMsg(hisRow.getMsg());
                        virNode.setLastErrorDetail(hisRow.getErrorDetail());
                    }

                    // Start time comes from the row's org time, while both finish and
                    // status-change times use the row time.
                    virNode.setLastRunStartTime(hisRow.getOrgTime());
                    virNode.setLastRunFinishTime(hisRow.getTime());
                    virNode.setLastRunStatusChangeTime(hisRow.getTime());

                    // saveHistory is passed as false to importCoreStatus and from there to the
                    // center.
                    importCoreStatus(brcFlow, virNode, false);
                }
            }
            pageStart = 0;
        } finally {
            conn.release();
        }
    }

    /**
     * 工作流更新
     *
     */
    public EFlowMo updateEFlow(EFlowMo eFlow) throws Exception {
        // Default update, which does notify the center.
        return updateEFlow(eFlow, false);
    }

    public EFlowMo updateEFlow(EFlowMo eFlow, boolean ignoreCenterNotify) throws Exception {
        // Under the update lock, the input is cloned, an empty start script is dropped and the
        // standard fields are reset. Resetting parent, periodic mode and type means a caller
        // cannot move the flow or change its type through this call.
        String rdn = DNParser.getRDN(eFlow.getRDN());
        LockObject lock = lockFlow_UpdateFlowMo(rdn);
        try {
            eFlow = clearEmptyCondition((EFlowMo) eFlow.clone());
            setStandardField(eFlow);
            return unsafe_updateEFlow(eFlow, ignoreCenterNotify);
        } finally {
            unlock(lock);
        }
    }

    /**
     * Branch flows go under the branch root and all other flows under the flow root; every flow
     * gets PERIODIC_SCHEDULED and type "eflow". Either root is created on first access if it is
     * missing.
     */
    public void setStandardField(EFlowMo flowMo) throws McValidationException {
        if (flowMo instanceof EFlowBranchMo) {
            flowMo.setPDN(getEFBranchRoot().getRDN());
        } else {
            flowMo.setPDN(getEFlowRoot().getRDN());
        }

        flowMo.setPeriodic(DCorePeriodic.PERIODIC_SCHEDULED);
        flowMo.setFlowType("eflow");
    }

    /**
     * A start script whose parsed TJob has no child DPI is removed from a clone. The input is
     * returned unchanged when the script is already empty or has children. Parsing casts the
     * loaded config to TJob, so a script with a different root type throws a ClassCastException.
     */
    public EFlowMo clearEmptyCondition(EFlowMo eFlow) throws Exception {
        String script = eFlow.getStartScript();
        if (ToolUtilities.isStringEmpty(script)) {
            return eFlow;
        }

        PureXmlDPILoader loader = new PureXmlDPILoader();
        TJob job = (TJob) loader.loadOneConfig(script);
        if (!job.hasChildDpi()) {
            eFlow = (EFlowMo) eFlow.clone();
            eFlow.setStartScript(null);
        }
        return eFlow;
    }

    /**
     * All lockFlow_* methods lock the same per-flow entry in _lock and differ only in the message
     * that a timed-out caller sees.
     */
    public LockObject lockFlow_UpdateFlowMo(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Update Flow MO"));
    }

    protected EFlowMo unsafe_updateEFlow(EFlowMo eFlow) throws Exception {
        return unsafe_updateEFlow(eFlow, false);
    }

    /**
     * The caller must already hold the flow's lock. The stored object is read first so that the
     * center notice can compare the old and new centers. If the update fails with a not-found
     * cause, the dependent center is checked: a missing center gives a readable error, and
     * otherwise processing continues with the passed-in flow.
     */
    protected EFlowMo unsafe_updateEFlow(EFlowMo eFlow, boolean ignoreCenterNotify) throws Exception {
        EFlowMo orgMo = (EFlowMo) getMo(eFlow.getRDN());
        try {
            eFlow = (EFlowMo) updateMo(eFlow);
        } catch (Exception exp) {
            if (!ToolUtilities.isCausedBy(exp, McNotFoundException.class)) {
                throw exp;
            }

            String centRdn = eFlow.getDependFlowCenter();
            if (this.getMo(centRdn) == null) {
                throw new Exception(SrvRes.getString("Flow Center is invalid or deleted, please reallocate new one."));
            }
        }

        // The cache is updated before the center notice. The queued EFLOW_MO_CHANGED event is sent
        // even when ignoreCenterNotify is set.
        _updateCache(eFlow);
        if (!ignoreCenterNotify) {
            _fireEFlowMoChanged(orgMo, eFlow);
        }
        _lazyFireChanged.add(eFlow);
        return eFlow;
    }

    /**
     * Batches flow-change events; on each flush, every flow fires EFLOW_MO_CHANGED with its RDN
     * and active flag.
     */
    LazyPool<EFlowMo> _lazyFireChanged = new LazyPool<EFlowMo>(500) {

        @Override
        public void handle(List<EFlowMo> objects) {
            for (EFlowMo mo : objects) {
                EvtNotifySender.getInstance().fireNotification(AllSrvEvents.EFLOW_MO_CHANGED, new Object[]{mo.getRDN(), mo.isActive()});
            }
        }

    };

    protected void _updateCache(EFlowMo flow) {
        // Only touches a cache that already exists and never builds one.
        EFlowCache cache = getChacheIfExist(flow.getRDN());
        if (cache != null) {
            cache.updateFlowMo(flow);
        }
    }

    /**
     * Takes the cache lock, so a removal cannot interleave with initCache for the same key. The
     * key is used as given, and deleteEFlow passes an already normalised RDN.
     */
    protected void removeCache(String flowRdn) throws TimeoutException {
        LockObject lock = lockCache(flowRdn);
        try {
            _cache.remove(flowRdn);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Clones the stored flow so that only the status changes. The flow must exist, because the
     * clone is taken directly from getMo.
     */
    public EFlowMo updateEFlow_Status(String rdn, String newStatus) throws Exception {
        rdn = DNParser.getRDN(rdn);
        LockObject lock = lockFlow_UpdateFlowMo(rdn);
        try {
            EFlowMo flow = (EFlowMo) getMo(rdn).clone();
            flow.setFlowStatus(newStatus);
            return unsafe_updateEFlow(flow);
        } finally {
            unlock(lock);
        }
    }

    /**
     * Replaces the whole flow context with the text of the given JsonMap.
     */
    public EFlowMo updateEFlow_Context(String flowRdn, JsonMap fc) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        LockObject lock = lockFlow_UpdateFlowMo(flowRdn);
        try {
            EFlowMo flow = (EFlowMo) getMo(flowRdn).clone();
            flow.setFlowContextText(fc.saveText());
            return unsafe_updateEFlow(flow);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets one key: the context map is read from the clone, changed, and written back before
     * saving.
     */
    public EFlowMo updateEFlow_Context(String flowRdn, String key, String value) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        LockObject lock = lockFlow_UpdateFlowMo(flowRdn);
        try {
            EFlowMo flow = (EFlowMo) getMo(flowRdn).clone();
            JsonMap fc = flow.getFlowContext();
            fc.put(key, value);
            flow.setFlowContext(fc);
            return unsafe_updateEFlow(flow);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Replaces the context and the IO config in one save.
     */
    public EFlowMo updateEFlow_Context(String flowRdn, JsonMap fc, CmpIOConf ioConf) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        LockObject lock = lockFlow_UpdateFlowMo(flowRdn);
        try {
            EFlowMo flow = (EFlowMo) getMo(flowRdn).clone();
            flow.setFlowContextText(fc.saveText());
            flow.setFlowIOConfig(ioConf);
            return unsafe_updateEFlow(flow);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the stored flow without saving when there is no context or the key is absent, so no
     * change event fires in that case.
     */
    public EFlowMo removeEFlow_Context(String flowRdn, String ctxKey) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        LockObject lock = lockFlow_UpdateFlowMo(flowRdn);
        try {
            EFlowMo flow = (EFlowMo) getMo(flowRdn).clone();
            JsonMap fc = flow.getFlowContext();
            if (fc == null || !fc.containsKey(ctxKey)) {
                return flow;
            }
            fc.remove(ctxKey);

            flow.setFlowContextText(fc.saveText());
            return unsafe_updateEFlow(flow);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Used in finally blocks after terminate, switch and start, where a thrown error would replace
     * the main outcome; errors are only logged as fatal.
     */
    public void resetFlowStatus_NoError(EFlowCenterIntf intf, String flowRdn) {
        try {
            intf.resetFlowStatus(flowRdn);
        } catch (Throwable err) {
            ToolUtilities.fatal(LOG, err);
        }
    }

    /**
     * Changes only the max pool size, under the update lock.
     */
    public EFlowMo updateEFlow_MaxSize(String rdn, int maxSize) throws Exception {
        rdn = DNParser.getRDN(rdn);
        LockObject lock = lockFlow_UpdateFlowMo(rdn);
        try {
            EFlowMo flow = (EFlowMo) getMo(rdn).clone();
            flow.setMaxPoolSize(maxSize);
            return unsafe_updateEFlow(flow);
        } finally {
            unlock(lock);
        }
    }

    public LockObject lockFlow_DeleteFlow(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Delete Flow MO"));
    }

    /**
     * A missing flow returns without error. The object and its cache entry are removed under the
     * delete lock; the center is told afterwards, outside the lock, using the object read before
     * the delete.
     */
    public void deleteEFlow(String rdn) throws Exception {
        EFlowMo flow = null;
        rdn = DNParser.getRDN(rdn);
        LockObject lock = lockFlow_DeleteFlow(rdn);
        try {
            flow = (EFlowMo) getMo(rdn);
            if (flow == null) {
                return;
            }

            deleteMo(rdn);
            removeCache(rdn);
        } finally {
            unlock(lock);
        }

        fireEFlowMoDeleted(flow);
    }

    public LockObject lockFlow_ChangeCenter(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Change Flow Center"));
    }

    /**
     * When the current center answers, the flow is terminated and suspended, and its optime is
     * remembered; if the center does not answer, both steps are skipped and orgOptime stays -1.
     * The flow is then re-read, given the new center reference and saved, and _fireEFlowMoChanged
     * moves it between centers.
     */
    public EFlowMo updateEFlow_ChangeCenter(String rdn, String newFlowCenter) throws Exception {
        rdn = DNParser.getRDN(rdn);
        LockObject lock = lockFlow_ChangeCenter(rdn);
        try {
            long orgOptime = -1;
            if (isFlowCenterValid(rdn)) {
                //只有当老Center存活时才尝试终止，否则直接修改MO，然后尝试Active
                terminateFlow(rdn, true);
                orgOptime = getFlowOptime(rdn);
            }

            EFlowMo flow = (EFlowMo) getMo(rdn).clone();
            if (!flow.isActive()) {
                updateEFlow_SetActiveSuspend(rdn, false);
            }

            flow.setDependFlowCenter(newFlowCenter);
            flow = unsafe_updateEFlow(flow);

            // Reapplies the old optime on the new center when it differs; for example, old 5000
            // and new 0 gives a switch to 5000, while orgOptime -1 switches nothing.
            if (orgOptime >= 0 && orgOptime != getFlowOptime(flow.getRDN())) {
                forceSwitchPeriodic(flow, orgOptime);
            }
            return flow;
        } finally {
            unlock(lock);
        }
    }

    /**
     * True when getFlowCenterIntf succeeds, which needs the flow object and, for a remote center,
     * an agent in SshAgentCache; any exception gives false.
     */
    public boolean isFlowCenterValid(String flowRdn) {
        try {
            getFlowCenterIntf(flowRdn);
            return true;
        } catch (Exception err) {
            return false;
        }
    }

    /**
     * No save happens when the flow is already in the requested state; otherwise the status
     * becomes "active" or "suspend".
     */
    public EFlowMo updateEFlow_SetActiveSuspend(String rdn, boolean active) throws Exception {
        rdn = DNParser.getRDN(rdn);
        LockObject lock = lockFlow_UpdateFlowMo(rdn);
        try {
            EFlowMo flow = (EFlowMo) getMo(rdn).clone();
            if (flow.isActive() == active) {
                return flow;
            }

            if (active) {
                flow.setFlowStatus("active");
            } else {
                flow.setFlowStatus("suspend");
            }
            return unsafe_updateEFlow(flow);
        } finally {
            unlock(lock);
        }
    }

    /**
     * Builds a snapshot wrapper of the live cache and fills in its user data through EFlowPlugin.
     */
    public EFlowPureCache getPureCache(String rdn) throws Exception {

        EFlowPureCache cache = new EFlowPureCache(getFlowCache(rdn));
        return EFlowPlugin.getPlugin().updateCellUserData(cache);
    }

    /**
     * Same snapshot as getPureCache, but without the plugin user-data step.
     */
    public EFlowPureCache getPureCacheWithOutUpdateUserData(String rdn) throws Exception {
        EFlowPureCache cache = new EFlowPureCache(getFlowCache(rdn));
        return cache;
    }

    /**
     * Store listener that keeps flow caches in step with node deletes and updates. Both handlers
     * return true whether their work succeeded or not, and failures are only logged.
     */
    public static class EFlowNodeDeleteUpdateListener extends DefaultChangeListener {

        @Override
        public boolean syncNotifyDelete(MDDataEvent event) {
            ManagedData mo = event.getSourceMO();
            // Other object types are passed over, still returning true.
            if (mo == null || !(mo instanceof EFlowNodeMo)) {
                return true;
            }

            //删除内存中的Cache
            try {
                EFlowMgr.getInstance().OnDeleteCoreNode((EFlowNodeMo) mo);
            } catch (Exception exp) {
                ToolUtilities.fatal(LOG, "Failed to delete core cache after a corepool was deleted.", exp);
            }

            return true;
        }

        @Override
        public boolean syncNotifyUpdate(MDUpdateEvent event) {
            ManagedData mo = event.getSourceMO();
            if (mo == null || !(mo instanceof EFlowNodeMo)) {
                return true;
            }

            //更新内存中的Cache
            try {
                String orgName = ((EFlowNodeMo) event.getOriginalMO()).getName();
                String newName = ((EFlowNodeMo) event.getSourceMO()).getName();
                String orgQueue = ((EFlowNodeMo) event.getOriginalMO()).getQueueRdn();
                String newQueue = ((EFlowNodeMo) event.getSourceMO()).getQueueRdn();

                int orgPri = ((EFlowNodeMo) event.getOriginalMO()).getPriority();
                int newPri = ((EFlowNodeMo) event.getSourceMO()).getPriority();

                String orgRes = ((EFlowNodeMo) event.getOriginalMO()).getResourceText();
                String newRes = ((EFlowNodeMo) event.getSourceMO()).getResourceText();

                // The cache is refreshed only when name, queue, priority or resource text changed;
                // edits to any other attribute leave it untouched.
                if (!ToolUtilities.isStringEqual(orgName, newName)
                        || !ToolUtilities.isStringEqual(orgQueue, newQueue)
                        || orgPri != newPri
                        || !ToolUtilities.isStringEqual(orgRes, newRes)) {

                    EFlowMgr.getInstance().OnCoreNodeNameOrQueueChanged((EFlowNodeMo) mo);
                }
            } catch (Exception exp) {
                ToolUtilities.fatal(LOG, "Failed to delete core cache after a corepool was deleted.", exp);
            }

            return true;
        }
    }

    /**
     * Store listener that removes a deleted link from its flow's cache, returning true even when
     * that fails.
     */
    public static class EFlowLinkDeleteListener extends DefaultChangeListener {

        @Override
        public boolean syncNotifyDelete(MDDataEvent event) {
            ManagedData mo = event.getSourceMO();
            if (mo == null || !(mo instanceof EFlowLinkMo)) {
                return true;
            }

            //删除内存中的Cache
            try {
                EFlowMgr.getInstance().OnDeleteFlowLink((EFlowLinkMo) mo);
            } catch (Exception exp) {
                ToolUtilities.fatal(LOG, "Failed to delete core cache after a corepool was deleted.", exp);
            }

            return true;
        }
    }

    public LockObject lockFlow_DeleteNode(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Delete Flow Node"));
    }

    public void OnDeleteCoreNode(EFlowNodeMo node) throws TimeoutException {
        // The node's parent DN gives the flow. The node is removed from an existing cache under
        // the delete-node lock, and a batched center notice is queued after the lock is released.
        String flowRdn = DNParser.getRDN(node.getPDN());
        LockObject lock = lockFlow_DeleteNode(flowRdn);
        try {
            EFlowCache cache = getChacheIfExist(flowRdn);
            if (cache != null) {
                cache._deleteNodeCache(node.getRDN());
            }
        } finally {
            unlock(lock);
        }

        fireNodeDeleted(node);
    }

    /**
     * Pool task that tells a flow's center which node RDNs were deleted. It does nothing if the
     * flow object itself no longer exists, and failures are logged rather than thrown.
     */
    class NodeDeleteNotify extends CmnRunnable {

        String flowRdn;
        List<String> nodes;

        public NodeDeleteNotify(String flowRdn, List<String> nodes) {
            this.flowRdn = flowRdn;
            this.nodes = nodes;
        }

        @Override
        public void run() {
            try {
                if (!isMoExist(flowRdn)) {
                    return;
                }

                EFlowCenterIntf centIntf = getFlowCenterIntf(flowRdn);
                centIntf.Notify_NodeDeleted(flowRdn, nodes);
            } catch (Exception exp) {
                ToolUtilities.error("Failed to notify center : node deleted : " + flowRdn + ", nodes=" + ToolUtilities.getObjectSize(nodes), exp);
            }
        }

    }

    public void fireNodeDeleted(EFlowNodeMo node) {
        _lazyNotifyNodeDeleted.add(node);
    }

    /**
     * Groups queued deleted nodes by flow RDN so that each flow's center gets one call per flush;
     * for example, nodes A and B of flow F and C of flow G give two tasks on
     * _poolNotifyDeleteNodes.
     */
    LazyPool<EFlowNodeMo> _lazyNotifyNodeDeleted = new LazyPool<EFlowNodeMo>(500) {

        @Override
        public void handle(List<EFlowNodeMo> objects) {
            Map<String, List<String>> map = new HashMap<>();
            for (EFlowNodeMo node : objects) {
                String flowRdn = DNParser.getRDN(node.getPDN());
                List<String> lstNodes = map.get(flowRdn);
                if (lstNodes == null) {
                    lstNodes = new ArrayList();
                    map.put(flowRdn, lstNodes);
                }

                lstNodes.add(node.getRDN());
            }

            for (Entry<String, List<String>> ent : map.entrySet()) {
                NodeDeleteNotify notify = new NodeDeleteNotify(ent.getKey(), ent.getValue());
                _poolNotifyDeleteNodes.run(notify);
            }
        }

    };

    public LockObject lockFlow_UpdateNode(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Update Flow Node"));
    }

    public void OnCoreNodeNameOrQueueChanged(EFlowNodeMo node) throws TimeoutException {
        // Pushes a node's new name, queue, priority and resource text into an existing cache,
        // under the update-node lock.
        String flowRdn = DNParser.getRDN(node.getPDN());
        LockObject lock = lockFlow_UpdateNode(flowRdn);
        try {
            EFlowCache cache = getChacheIfExist(flowRdn);
            if (cache != null) {
                cache._updateNodeNameAndQueueAndPriority(node.getRDN(), node.getName(), node.getQueueRdn(), node.getPriority(), node.getResourceText());
            }
        } finally {
            unlock(lock);
        }
    }

    public LockObject lockFlow_ImportDFP(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Import DFP"));
    }

    public LockObject lockFlow_DeleteLink(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Delete Flow Link"));
    }

    public void OnDeleteFlowLink(EFlowLinkMo lnk) throws TimeoutException {
        // Removes the link, given with its src and dst, from an existing cache under the
        // delete-link lock.
        String flowRdn = DNParser.getRDN(lnk.getPDN());
        LockObject lock = lockFlow_DeleteLink(flowRdn);
        try {
            EFlowCache cache = getChacheIfExist(flowRdn);
            if (cache != null) {
                cache._deleteLinkCache(lnk.getRDN(), lnk.getSrc(), lnk.getDst());
            }
        } finally {
            unlock(lock);
        }
    }

    public List<EFlowMo> queryEFlowListOfCenter(String flowCenterRdn, boolean onlyActive) throws McException {
        // An empty center RDN selects flows with no center, matching either the empty string or
        // null; onlyActive adds a condition of Status = "active".
        NameValuePair<?> nvCenter = new NameValuePair("eflowCenter", flowCenterRdn);
        if (ToolUtilities.isStringEmpty(flowCenterRdn)) {
            nvCenter = MDUtil.newOrNv(new NameValuePair("eflowCenter", ""), new NameValuePair("eflowCenter", null));
        }

        if (onlyActive) {
            nvCenter = MDUtil.newAndNv(nvCenter, new NameValuePair("Status", "active"));
        }

        return (List<EFlowMo>) (List) getMOList(MDUtil.getClassNameForMo(EFlowMo.class), nvCenter, null, true);
    }

    /**
     * The unsafe_ queries share one pattern: normalise the RDN, fetch or build the cache, and
     * return -1, null or false when the flow no longer exists.
     */
    public int unsafe_getTotalCount(String flowRdn) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        EFlowCache cache = unsafe_getFlowCache(flowRdn);
        if (cache == null) {
            return -1;
        }
        return cache.getTotalCount();
    }

    public Set<ENodeRunInfo> unsafe_queryNextRunnableNodes(String flowRdn, Set<String> okNodes) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        EFlowCache cache = unsafe_getFlowCache(flowRdn);
        if (cache == null) {
            return null;
        }

        // The cache works out which nodes can run next from the given okNodes.
        return cache.queryNextRunnableNodes(okNodes);
    }

    public Set<String> unsafe_getAllNodes(String flowRdn) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        EFlowCache cache = unsafe_getFlowCache(flowRdn);
        if (cache == null) {
            return null;
        }
        return cache.getAllCachedNodeRdns();
    }

    public HashMap<String, String> unsafe_getAllNodeQueues(String flowRdn) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        EFlowCache cache = unsafe_getFlowCache(flowRdn);
        if (cache == null) {
            return null;
        }
        return cache.getAllNodeQueues();
    }

    public boolean unsafe_isNodeExist(String flowRdn, String nodeRdn) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        EFlowCache cache = unsafe_getFlowCache(flowRdn);
        if (cache == null) {
            return false;
        }

        return cache.getCacheNode(nodeRdn) != null;
    }

    public Set<ENodeRunInfo> unsafe_getNodeRunInfo(String flowRdn, Collection<String> nodes) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        EFlowCache cache = unsafe_getFlowCache(flowRdn);
        if (cache == null) {
            return null;
        }

        return cache.getNodeRunInfo(nodes);
    }

    public DCoreRelationCache unsafe_queryNextLayer(String flowRdn, Collection<String> okNodes) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        EFlowCache cache = unsafe_getFlowCache(flowRdn);
        if (cache == null) {
            return null;
        }

        return cache.queryNextLayer(okNodes);
    }

    public Set<String> unsafe_queryEFlowLastLayer(String flowRdn, String dstNode) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        EFlowCache cache = unsafe_getFlowCache(flowRdn);
        if (cache == null) {
            return null;
        }

        // Returns the direct sources of dstNode from the relation cache.
        return cache.getRelationCache().getSource(dstNode);
    }

    public int getTotalCount(String flowRdn) throws Exception {
        // Uses the cached node count when a cache exists and otherwise counts node objects in the
        // store, so this call never builds a cache.
        flowRdn = DNParser.getRDN(flowRdn);
        EFlowCache cache = getChacheIfExist(flowRdn);
        if (cache != null) {
            return cache.getTotalCount();
        }

        MDMgrConn moMgr = getMoMgr();
        try {
            return moMgr.getChildCount(DNParser.getRDN(flowRdn), MDUtil.getClassNameForMo(EFlowNodeMo.class), null, true, null, null);
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * 得到总数
     */
    public int getAllEflowCount() throws McException {
        // Counts all flow objects in the store; createEFlow passes this count to the flow count
        // check.
        new ArrayList<EFlowMo>();
        MDMgrConn momgr = getMoMgr();
        try {
            int icnt = momgr.getMOListCount(MDUtil.getClassNameForMo(EFlowMo.class), null, true);
            return icnt;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    public void asyncFireEFlowMoChanged(EFlowMo orgflow, EFlowMo eflow) throws Exception {
        // Runs _fireEFlowMoChanged by name on another thread, so the caller does not wait for the
        // centers.
        ToolUtilities.asynCallFunction(this, "_fireEFlowMoChanged", new Object[]{
                orgflow, eflow
        });
    }

    /**
     * When the center reference changed, the old center is told to remove the flow and the new one
     * is told of a created flow. Errors with the old center are logged so the move still
     * completes. When the center is unchanged, it just gets a change notice.
     */
    public void _fireEFlowMoChanged(EFlowMo orgflow, EFlowMo eflow) throws Exception {
        String orgCenter = (orgflow == null) ? (null) : (orgflow.getDependFlowCenter());
        String flowCenter = eflow.getDependFlowCenter();
        EFlowCenterIntf newIntf = getFlowCenterIntf(eflow);
        if (!ToolUtilities.isStringEqual(orgCenter, flowCenter)) {
            try {
                EFlowCenterIntf orgIntf = getFlowCenterIntf(orgflow);
                boolean clearOrgDB = true;

                DBDatasource orgDs = orgIntf.getDs();
                DBDatasource newDs = newIntf.getDs();
                // Both centers use the same database, so the old center keeps the rows instead of
                // clearing them.
                if (newDs.isSameDB(orgDs)) {
                    clearOrgDB = false;
                }
                orgIntf.Notify_EFlowRemoved(orgflow, clearOrgDB);
            } catch (Throwable err) {
                ToolUtilities.error(LOG, "Failed to notify old center : " + orgCenter, err);
            }

            newIntf.Notify_EFlowCreated(eflow);
        } else {
            newIntf.Notify_EFlowChanged(eflow);
        }
    }

    /**
     * Tells the flow's center that a flow was created; getFlowCenterIntf also builds the flow's
     * cache first.
     */
    public void fireEFlowMoCreated(EFlowMo eflow) throws Exception {
        String flowCenter = eflow.getDependFlowCenter();
        getFlowCenterIntf(eflow).Notify_EFlowCreated(eflow);
    }

    /**
     * Tells the center to remove the flow with its database rows cleared (true).
     */
    public void fireEFlowMoDeleted(EFlowMo eflow) throws Exception {
        String flowCenter = eflow.getDependFlowCenter();
        getFlowCenterIntf(eflow).Notify_EFlowRemoved(eflow, true);
    }

    public EFlowCenterIntf getFlowCenterIntf(String flowRdn) throws Exception {
        // Throws when the flow object does not exist, so the overload below always receives a
        // flow.
        EFlowMo flow = (EFlowMo) getMo(flowRdn);
        if (flow == null) {
            throw new Exception("Flow dosn't exist or was deleted : " + flowRdn);
        }
        return (flow == null) ? (null) : (getFlowCenterIntf(flow));
    }

    /**
     * Builds the flow's cache before any center access. An empty center reference means the local
     * EFlowCenter singleton; otherwise the center is reached through the SSH agent cached for that
     * RDN, and a missing agent throws with the center's name.
     */
    public EFlowCenterIntf getFlowCenterIntf(EFlowMo flow) throws Exception {
        if (flow == null) {
            return null;
        }

        //不能够访问不存在的Flow
        getFlowCache(flow.getRDN());

        if (ToolUtilities.isStringEmpty(flow.getDependFlowCenter())) {
            return EFlowCenter.getInstance();
        }

        SshAgentIntf intf = SshAgentCache.getInstance().getAgentIntf(flow.getDependFlowCenter());
        if (intf == null) {
            throw new RuntimeException(SrvRes.getString("Flow Center is unavailable") + " : " + getMoName(flow.getDependFlowCenter()));
        }

        EFlowCenterIntf intfRet = intf.getEFlowCenter();
        return intfRet;
    }

    public boolean isFlowFinished(EFlowMo flow) throws Exception {
        // The node total is passed to the center along with the flow RDN.
        int total = getTotalCount(flow.getRDN());
        return getFlowCenterIntf(flow).isFlowFinished(flow.getRDN(), total);
    }

    public boolean isRunning(EFlowMo flow) throws Exception {
        // Asks the center for fresh statistics instead of using _stsCache.
        int total = getTotalCount(flow.getRDN());
        EFlowStastic stastic = getFlowCenterIntf(flow).queryStastic(flow.getRDN(), total);
        return stastic.isRunning();
    }

    public MultiPageResult<EFlowStastic> queryAllStastic(String nameFilter, int pos, int pageSize) throws Exception {
        return queryAllStastic(nameFilter, null, pos, pageSize);
    }

    /**
     * A name filter with * wildcards becomes a LIKE with %, ANDed with nvQuery. The total is the
     * count of matching children of the flow root, and the page of DNs comes from a name-ordered
     * query. Statistics are fetched in quick mode, so one page does not wait on every center.
     */
    public MultiPageResult<EFlowStastic> queryAllStastic(String nameFilter, NameValuePair nvQuery, int pos, int pageSize) throws Exception {
        MultiPageResult<EFlowStastic> res = new MultiPageResult<>();
        MDMgrConn moMgr = getMoMgr();
        try {
            String clsName = MDUtil.getClassNameForMo(EFlowMo.class);

            //可用搜索名字
            NameValuePair nv = null;
            if (!ToolUtilities.isStringEmpty(nameFilter)) {
                nv = new LikeNameValuePair("name", ToolUtilities.replaceAll(nameFilter, "*", "%"), true);
            }
            if (nvQuery != null) {
                nv = (nv == null) ? nvQuery : MDUtil.newAndNv(nvQuery, nv);
            }

            OrderByPair orderBy = new OrderByPair("name");
            int cnt = moMgr.getChildCount(getEFlowRoot().getRDN(), clsName, nv, false, null, null);
            if (cnt <= 0) {
                return res;
            }

            List<String> lstDn = moMgr.getDNList(clsName, nv, orderBy, pos, pageSize);

            res.setStartPos(pos);
            res.setTotalCount(cnt);
            res.setListData(queryStastic(lstDn, false));
            return res;
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * Each flow uses quick mode. With ignoreError set, failing flows are dropped from the list
     * instead of aborting it.
     */
    public List<EFlowStastic> queryStastic(List<String> flowRdns, boolean ignoreError) throws Exception {
        List<EFlowStastic> lst = new ArrayList<>();
        for (String s : flowRdns) {
            try {
                lst.add(queryStastic((EFlowMo) getMo(s), true));
            } catch (Exception exp) {
                if (!ignoreError) {
                    throw exp;
                }
            }
        }
        return lst;
    }

    public EFlowStastic queryStastic(EFlowMo flow) throws Exception {
        return queryStastic(flow, false);
    }

    public EFlowStastic queryStastic(EFlowMo flow, boolean quick) throws Exception {
        if (flow == null) {
            return null;
        }
        //先从缓存中查找，如果缓存有且在1S内，直接使用展示
        Pair<EFlowStastic, Long> cached = getCachedStastic(flow.getRDN());
        // Returns a cached result younger than 1000 ms directly; for example, an entry 600 ms old
        // is returned.
        if (cached != null && System.currentTimeMillis() - (long) cached.getValue() <= 1000L) {
            return cached.getKey();
        }

        // Quick mode queues a background refresh and returns the older cached value at once. If
        // there is none, it returns a placeholder marked initial with only the node total.
        // Otherwise the center is queried synchronously.
        if (quick) {
            fireUpdateStastic(flow);
            if (cached != null) {
                return cached.getKey();
            }

            int total = getTotalCount(flow.getRDN());
            EFlowStastic sts = new EFlowStastic();
            sts.setFlowMo(flow);
            sts.setTotal(total);
            sts.setInitial(true);
            return sts;
        } else {
            return forceQueryStastic(flow);
        }
    }

    public EFlowStastic forceQueryStastic(EFlowMo flow) throws Exception {
        // Center failures do not propagate: a result with centerOK false and the error message and
        // stack trace is built and cached, so viewers see the failure. Errors from getTotalCount,
        // which runs before the try, still propagate.
        if (flow == null) {
            return null;
        }
        int total = getTotalCount(flow.getRDN());
        try {
            EFlowCenterIntf intf = getFlowCenterIntf(flow);
            EFlowStastic sts = intf.queryStastic(flow.getRDN(), total);
            sts.setFlowMo(flow);
            sts.setCenterOK(true);
            sts.setCenterErr(null, null);
            updateCachedStastic(sts);
            return sts;
        } catch (Throwable err) {
            EFlowStastic sts = new EFlowStastic();
            sts.setFlowMo(flow);
            sts.setTotal(total);
            sts.setCenterOK(false);
            sts.setCenterErr(SrvRes.getString(ToolUtilities.getExceptionMessage(err)), ToolUtilities.getExceptionStatck(err));
            updateCachedStastic(sts);
            return sts;
        }
    }

    public int queryStatus(String flowRdn, String nodeRdn) throws RemoteException,
            McException, Exception {
        // Looks up one node through the batch call and unboxes the value for that RDN.
        Map<String, Integer> map = queryStatus(flowRdn, ToolUtilities.newArrayList(nodeRdn));
        return map.get(nodeRdn);
    }

    public Map<String, Integer> queryStatus(String flowRdn, Collection<String> nodeRdns) throws RemoteException,
            McException, Exception {

        // Starts from the cache's initial status for every node and overlays whatever the center
        // returns. An empty node collection asks the center for all nodes.
        flowRdn = DNParser.getRDN(flowRdn);

        Map<String, Integer> mapRet = getFlowCache(flowRdn).getInitialStatus();
        Map<String, Integer> realStatus = null;

        if (ToolUtilities.isObjectEmpty(nodeRdns)) {
            realStatus = getFlowCenterIntf(flowRdn).queryAllStatus(flowRdn);
        } else {
            realStatus = getFlowCenterIntf(flowRdn).queryStatus(flowRdn, nodeRdns);
        }
        if (realStatus != null) {
            mapRet.putAll(realStatus);
        }
        return mapRet;
    }

    public Map<String, Integer> queryStatusWithGUID(String flowRdn) throws RemoteException,
            McException, Exception {

        // Result is keyed by node name instead of RDN; cached nodes that the center has no status
        // for get 9.
        flowRdn = DNParser.getRDN(flowRdn);
        EFlowCache cache = getFlowCache(flowRdn);
        Map<String, Integer> mapStatus = getFlowCenterIntf(flowRdn).queryAllStatus(flowRdn);
        Map<String, Integer> mapRet = new HashMap<String, Integer>();
        for (Entry<String, EFlowNode> ent : cache.getCacheMap().entrySet()) {
            Integer sts = mapStatus.get(ent.getKey());
            if (sts == null) {
                sts = 9;
            }
            mapRet.put(ent.getValue().getName(), sts);
        }

        return mapRet;
    }

    public LockObject lockFlow_BatchResetNodes(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Batch Reset Nodes"));
    }

    public void resetAllNodes(String flowRdn, String msg, boolean onlyFailed) throws Exception {
        // Resets all nodes, or only failed ones when onlyFailed is set, under the batch-reset
        // lock.
        EFlowMo flow = (EFlowMo) getMo(flowRdn);
        LockObject lock = lockFlow_BatchResetNodes(flow.getRDN());

        try {
            getFlowCenterIntf(flow).resetAllNodes(flow.getRDN(), msg, onlyFailed);
        } finally {
            unlock(lock);
        }
    }

    public void resetAllDependNodes(String flowRdn, String sNodeRdn) throws Exception {
        // Resets the node together with every RDN that getAllTarget returns for it. An empty node
        // RDN does nothing.
        if (ToolUtilities.isStringEmpty(sNodeRdn)) {
            return;
        }
        LockObject lock = lockFlow_BatchResetNodes(flowRdn);
        try {
            EFlowCache cache = getFlowCache(flowRdn);
            Set<String> allTarget = cache.getRelationCache().getAllTarget(sNodeRdn);
            allTarget.add(sNodeRdn);

            resetNodes(flowRdn, allTarget, null);
        } finally {
            unlock(lock);
        }
    }

    public void resetNodes(String flowRdn, Collection<String> nodes, String msg) throws Exception {
        // The flow must exist, since its RDN is read from the object fetched here.
        EFlowMo flow = (EFlowMo) getMo(flowRdn);
        LockObject lock = lockFlow_BatchResetNodes(flow.getRDN());

        try {
            getFlowCenterIntf(flow).resetNode(flowRdn, nodes, msg);
        } finally {
            unlock(lock);
        }
    }

    public void ignoreNode(String flowRdn, String node, String msg) throws Exception {
        // Forwards the ignore to the center under the update-node lock.
        EFlowMo flow = (EFlowMo) getMo(flowRdn);
        LockObject lock = lockFlow_UpdateNode(flow.getRDN());
        try {
            getFlowCenterIntf(flow).ignoreNode(flowRdn, node, msg);
        } finally {
            unlock(lock);
        }
    }

    public LockObject lockFlow_SuspendNodes(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Suspend Nodes"));
    }

    public void suspendNodes(String flowRdn, Collection<String> nodes, String msg) throws Exception {
        // Suspends the given nodes on the center under the suspend lock.
        EFlowMo flow = (EFlowMo) getMo(flowRdn);
        LockObject lock = lockFlow_SuspendNodes(flow.getRDN());

        try {
            getFlowCenterIntf(flow).suspendNodes(flowRdn, nodes, msg);
        } finally {
            unlock(lock);
        }
    }

    public LockObject lockFlow_StartFlow(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Start Flow"));
    }

    public void tryStartFlow(String flowRdn, OpTime forceOp, boolean clearTerminated, boolean autoActive) throws Exception {
        // Runs under the start lock. A suspended flow is activated when autoActive is set, and the
        // flow switches to forceOp when that differs from the center's current optime. The status
        // is then cleared on the center, with errors ignored, and the start is fired.
        flowRdn = DNParser.getRDN(flowRdn);
        LockObject lock = lockFlow_StartFlow(flowRdn);
        try {
            EFlowMo flow = (EFlowMo) getMo(flowRdn);

            if (autoActive && !flow.isActive()) {
                flow = updateEFlow_SetActiveSuspend(flow.getRDN(), true);
            }

            if (forceOp != null) {
                long curOp = getFlowOptime(flow.getRDN());
                if (curOp != forceOp.getOpTime()) {
                    forceSwitchPeriodic(flow, forceOp.getOpTime());
                }
            }

            EFlowCenterIntf centerIntf = getFlowCenterIntf(flow);
            resetFlowStatus_NoError(centerIntf, flowRdn);

            centerIntf.fireStartFlow(flow);

        } finally {
            unlock(lock);
        }
    }

    public LockObject lockFlow_ReadFlow(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Read Flow"));
    }

    public LockObject lockFlow_TerminateFlow(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Terminate Flow"));
    }

    public LockObject lockFlow_InitFlow(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Initialize Flow"));
    }

    public void terminateNodes(String flowRdn, Collection<String> nodes, long timeOut) throws Exception {
        // Takes no flow lock; deleteNodes calls this inside its own lock.
        EFlowCenterIntf centIntf = getFlowCenterIntf(flowRdn);
        centIntf.terminateNodes(flowRdn, nodes, timeOut);
    }

    public void terminateFlow(String flowRdn, boolean suspend) throws Exception {
        // Asks the center to terminate with a 5 * 60 * 1000 ms timeout and repeats every 500 ms
        // until statistics show nothing running. Only then is the flow marked suspended, when
        // suspend is set. The center interface is resolved before locking, so a missing flow or
        // center fails before the lock is taken.
        flowRdn = DNParser.getRDN(flowRdn);
        EFlowMo flow = null;
        EFlowCenterIntf centIntf = getFlowCenterIntf(flowRdn);

        LockObject lock = lockFlow_TerminateFlow(flowRdn);

        try {
            flow = (EFlowMo) getMo(flowRdn);

            for (; ; ) {
                centIntf.terminateFlow(flow, 5 * 60 * 1000);
                EFlowStastic sts = centIntf.queryStastic(flowRdn, -1);
                if (!sts.isRunning()) {
                    if (suspend) {
                        updateEFlow_SetActiveSuspend(flowRdn, false);
                    }
                    break;
                }

                ToolUtilities.sleep(500);
            }
        } finally {
            // Resets the flow status on the center even when termination throws.
            resetFlowStatus_NoError(centIntf, flowRdn);
            unlock(lock);
        }
    }

    public LockObject lockFlow_Switch(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Switch Flow Periodic") + " : " + flowRdn);
    }

    public void forceSwitchPeriodic(EFlowMo flow, long optime) throws Exception {
        // Switch without an additional message.
        forceSwitchPeriodic(flow, null, optime);
    }

    public void forceSwitchPeriodic(EFlowMo flow, String addMsg, long optime) throws Exception {
        // Does nothing when the center already has this optime. Otherwise it builds switch info
        // with the target optime, the next schedule point after it (unset when there is no rule or
        // no next point), the computed app optime and an optional message.
        long orgOptime = getFlowOptime(flow.getRDN());
        if (orgOptime == optime) {
            return;
        }
        EFlowSwitchInfo info = new EFlowSwitchInfo();
        info.needSwitch = true;
        info.optime = optime;
        info.additionalMessage = addMsg;

        TimeRule rule = flow.getScheduleRule();
        if (rule != null) {
            OpTime nextOp = TimeRuleUtil.calcNextOneOpTime(rule, optime);
            if (nextOp != null) {
                info.nextNextOptime = nextOp.getOpTime();
            }
        }
        info.appOptime = EFlowMo.calculateAppOptime(flow, optime);
        trySwitchPeriodic(flow.getRDN(), info);
    }

    public void trySwitchPeriodic(String flowRdn, EFlowSwitchInfo switchInfo) throws Exception {
        // The center interface is resolved before locking. The status reset in finally runs
        // whether or not the switch succeeds.
        flowRdn = DNParser.getRDN(flowRdn);
        EFlowCenterIntf centIntf = getFlowCenterIntf(flowRdn);
        LockObject lock = lockFlow_Switch(flowRdn);

        try {
            centIntf.switchFlow(flowRdn, switchInfo);
        } finally {
            resetFlowStatus_NoError(centIntf, flowRdn);
            unlock(lock);
        }
    }

    public boolean isFlowLocked(String flowRdn) {
        // Checks only the flow lock table, not the cache locks, and the key is not normalised.
        return _lock.isLocked(flowRdn);
    }

    public boolean isFlowSwitching(String flowRdn) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        EFlowCenterIntf centIntf = this.getFlowCenterIntf(flowRdn);
        return centIntf.isFlowSwitching(flowRdn);
    }

    public boolean isFlowTerminating(String flowRdn) throws Exception {
        flowRdn = DNParser.getRDN(flowRdn);
        EFlowCenterIntf centIntf = getFlowCenterIntf(flowRdn);
        return centIntf.isFlowTerminating(flowRdn);
    }

    /**
     * When true, node views show priority and queue from the center's status row instead of the
     * stored node object.
     */
    public volatile boolean showDebugNode2Gui = false;

    public MultiPageResult<DCoreCacheNode> queryFlowNodeData(EFlowMo eflow,
                                                             int iCmbStatus, String sNameFilter, NameValuePair nv, DCoreAdvFilter advFilter, OrderByPair order, int startPos, int iPageSize) throws Exception {
        // Ordering by a node attribute is done by the store; any other order name is treated as a
        // status order and goes through queryNodeMo_OrderByMemTable. Each returned node becomes a
        // DCoreCacheNode with the flow's optimes, real queue RDN and resource names. Its status
        // defaults to 1 and is overwritten from the center's row when one exists.
        NameValuePair nvs = calGlobalSearchCondition(eflow, sNameFilter, advFilter);
        if (nv != null) {
            nvs = MDUtil.newAndNv(nvs, nv);
        }

        OrderByPair moOrder = null;
        OrderByPair stsOrder = null;
        if (order != null) {
            if ((new EFlowNodeMo()).getAttributeNameTypes().containsKey(order.getName())) {
                moOrder = order;
            } else {
                stsOrder = order;
            }
        }

        //如果包含了状态过滤
        if (iCmbStatus != 1) {//1 表示不按状态过滤
            // For 9, nodes in statuses 10, 3, 4, 5, 7, 6 and 2 are excluded by ID; if none are in
            // those statuses, no ID condition is added.
            if (iCmbStatus == 9) {//9 需排除其他状态的节点
                List<Long> idNotList = getFlowCenterIntf(eflow).queryNodeByStatus(eflow.getRDN(), stsOrder,
                        10, 3, 4, 5, 7, 6, 2);
                if (!ToolUtilities.isObjectEmpty(idNotList)) {
                    NotInOPNameValue<Long> nvID = new NotInOPNameValue("ID", idNotList);
                    nvs = MDUtil.newAndNv(nvs, nvID);
                }
            } else {
                // Any other status selects the matching IDs; when there are none, an empty page is
                // returned without querying the store.
                List<Long> idList = getFlowCenterIntf(eflow).queryNodeByStatus(eflow.getRDN(), stsOrder, iCmbStatus);
                if (ToolUtilities.isObjectEmpty(idList)) {
                    return new MultiPageResult<>();
                }
                InOPNameValue nvID = new InOPNameValue("ID", idList);
                nvs = MDUtil.newAndNv(nvs, nvID);
            }
        }

        MultiPageResult muPg = null;
        //专门根据状态排序 不走分页
        if (stsOrder != null) {
            // Status order pages in memory instead of in the store.
            muPg = queryNodeMo_OrderByMemTable(eflow, nvs, stsOrder, iCmbStatus, startPos, iPageSize);
        } else {
            muPg = mdaMgr.getInstance().getMoDataByModel(MDUtil.getClassNameForSysteMO(EFlowNodeMo.class), nvs, moOrder, startPos, iPageSize);
        }
        if (muPg.hasData()) {
            // Optimes and queue RDNs are fetched once per page, not once per node.
            long optime = getFlowOptime(eflow.getRDN());
            long appOptime = getFlowAppOptime(eflow.getRDN());

            Set<String> queueNames = DCQueueMgr.getInstance().getChildQueueRdns(eflow.getRDN());

            List<DCoreCacheNode> lstRet = new ArrayList<>();
            List<String> lstRdns = new ArrayList<>();
            for (Object mo : muPg.getListData()) {
                DCoreCacheNode node = new DCoreCacheNode((EFlowNodeMo) mo);
                DCQueueMgr.getInstance().convertRealQueueRdn(node, queueNames);
                node.setOpTime(optime);
                node.setAppOpTime(appOptime);
                node.setRunStatus(1);
                node.setLastRunResult(1);
                node.setResourceNameInfo(ResMgr.getInstance().convertResNameInfo(node.getResource()));
                lstRet.add(node);

                lstRdns.add(node.getRDN());
            }

            // Status rows for the whole page come from a single center call.
            Map<String, StatusRow> mapStatus = getFlowCenterIntf(eflow).queryStatusRows(eflow.getRDN(), lstRdns);
            for (DCoreCacheNode node : lstRet) {
                StatusRow row = mapStatus.get(node.getRDN());
                if (row != null) {
                    overwriteCoreNodeByStatusRow(node, row);
                }
            }
            muPg.setListData(lstRet);
        }

        return muPg;
    }

    /**
     * Loads every matching DN, asks the center for node IDs in status order, and sorts the DNs by
     * their position in that list. Paging is then done in memory, one object load per DN; for
     * example, startPos 20 and pageSize 10 over 35 DNs loads DNs 20–29.
     */
    public MultiPageResult queryNodeMo_OrderByMemTable(EFlowMo eflow, NameValuePair nv, final OrderByPair stsOrder, int iCmbStatus, int startPos, int pageSize) throws Exception {
        MultiPageResult res = new MultiPageResult();
        MDMgrConn moMgr = getMoMgr();
        try {
            List<String> allDN = moMgr.getDNList(MDUtil.getClassNameForSysteMO(EFlowNodeMo.class), nv);

            if (ToolUtilities.isObjectEmpty(allDN)) {
                return res;
            }

            List<Long> idList = null;
            // 9 asks for nodes outside statuses 10, 3, 4, 5, 7, 6 and 2, while 1 asks for all
            // nodes in status order.
            if (iCmbStatus == 9) {//9 需排除其他状态的节点
                idList = getFlowCenterIntf(eflow).queryNodeByStatus_NotIn(eflow.getRDN(), stsOrder, iCmbStatus,
                        10, 3, 4, 5, 7, 6, 2);
            } else if (iCmbStatus == 1) {
                idList = getFlowCenterIntf(eflow).queryNodeByStatus(eflow.getRDN(), stsOrder);
            } else {
                idList = getFlowCenterIntf(eflow).queryNodeByStatus(eflow.getRDN(), stsOrder, iCmbStatus);
            }

            final Map<Long, Integer> idOrder = new HashMap<>();
            for (int i = 0; i < idList.size(); i++) {
                idOrder.put(idList.get(i), i);
            }

            mdaMgr.getInstance().getModelByClassName(MDUtil.getClassNameForMo(EFlowNodeMo.class));
            //排序结果
            Collections.sort(allDN, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    if (o1 == null || o2 == null) {
                        return ToolUtilities.compareObject(o1, o2);
                    }
                    Long id1 = DNParser.getID(o1);
                    Long id2 = DNParser.getID(o2);
                    // IDs the center did not return sort first for ascending order and last for
                    // descending, because their position is Integer.MIN_VALUE or
                    // Integer.MAX_VALUE.
                    int nullOrder = stsOrder.isASC() ? (Integer.MIN_VALUE) : (Integer.MAX_VALUE);
                    int order1 = ToolUtilities.getInteger(idOrder.get(id1), nullOrder);
                    int order2 = ToolUtilities.getInteger(idOrder.get(id2), nullOrder);
                    return Integer.compare(order1, order2);
                }
            });

            res.setTotalCount(allDN.size());
            res.setStartPos(startPos);
            if (startPos < allDN.size()) {
                for (int i = startPos; i < allDN.size() && i - startPos < pageSize; i++) {
                    res.addData(moMgr.getMO(allDN.get(i)));
                }
            }
            return res;

        } finally {
            releaseMoMgr(moMgr);
        }
    }

    public MultiPageResult<DCoreCacheNode> queryHistoryNodeData(EFlowMo eflow, long optime, int iCmbStatus,
                                                                String sNameFilter, NameValuePair nv, DCoreAdvFilter advFilter, OrderByPair order, int startPos, int iPageSize) throws Exception {
        // Same flow as queryFlowNodeData, except statuses come from history rows of the center's
        // database for the given optime. An order on anything other than a node attribute is
        // ignored. Each node takes its optime and app optime from its history row when one exists.
        NameValuePair nvs = calGlobalSearchCondition(eflow, sNameFilter, advFilter);
        if (nv != null) {
            nvs = MDUtil.newAndNv(nvs, nv);
        }

        //如果包含了状态过滤
        if (iCmbStatus != 1) {//1 表示不按状态过滤
            // 9 excludes nodes in statuses 10, 3, 4, 5, 7, 6 and 2 for that optime; any other
            // status limits the page to matching IDs.
            if (iCmbStatus == 9) {//9 需排除其他状态的节点
                List<Long> idNotList = queryHistoryIDsByStatus(eflow.getRDN(), optime, true,
                        10, 3, 4, 5, 7, 6, 2);
                if (!ToolUtilities.isObjectEmpty(idNotList)) {
                    NotInOPNameValue<Long> nvID = new NotInOPNameValue("ID", idNotList);
                    nvs = MDUtil.newAndNv(nvs, nvID);
                }
            } else {
                List<Long> idList = queryHistoryIDsByStatus(eflow.getRDN(), optime, true, iCmbStatus);
                if (ToolUtilities.isObjectEmpty(idList)) {
                    return new MultiPageResult();
                }
                InOPNameValue nvID = new InOPNameValue("ID", idList);
                nvs = MDUtil.newAndNv(nvs, nvID);
            }
        }

        OrderByPair moOrder = null;
        if (order != null) {
            if ((new EFlowNodeMo()).getAttributeNameTypes().containsKey(order.getName())) {
                moOrder = order;
            }
        }

        MultiPageResult muPg = mdaMgr.getInstance().getMoDataByModel(MDUtil.getClassNameForSysteMO(EFlowNodeMo.class), nvs, moOrder, startPos, iPageSize);
        if (muPg.hasData()) {
            Set<String> queueNames = DCQueueMgr.getInstance().getChildQueueRdns(eflow.getRDN());

            List<DCoreCacheNode> lstRet = new ArrayList<>();
            List<String> lstRdns = new ArrayList<>();
            for (Object mo : muPg.getListData()) {
                DCoreCacheNode node = new DCoreCacheNode((EFlowNodeMo) mo);
                DCQueueMgr.getInstance().convertRealQueueRdn(node, queueNames);
                node.setOpTime(optime);
                node.setRunStatus(1);
                node.setLastRunResult(1);
                node.setResourceNameInfo(ResMgr.getInstance().convertResNameInfo(node.getResource()));
                lstRet.add(node);

                lstRdns.add(node.getRDN());
            }

            Map<String, HistoryRow> mapStatus = queryHistoryRowMap(eflow.getRDN(), lstRdns, optime, -1);
            for (DCoreCacheNode node : lstRet) {
                HistoryRow row = mapStatus.get(node.getRDN());
                if (row != null) {
                    overwriteCoreNodeByHistoryRow(node, row);
                }
            }
            muPg.setListData(lstRet);
        }

        return muPg;
    }

    public DCoreCacheNode getDCoreCacheNode(String sRDN) throws Exception {
        // Returns null for an RDN that is not a node; the parent flow is read from the node's PDN
        // and status errors are ignored.
        ManagedData mo = getMo(sRDN);
        if (mo == null || !(mo instanceof EFlowNodeMo)) {
            return null;
        }

        EFlowMo flow = (EFlowMo) getMo(mo.getPDN());
        return getDCoreCacheNode(flow, sRDN, true);
    }

    public DCoreCacheNode getDCoreCacheNode(EFlowMo eflow, String sRDN, boolean ignoreStatusError) throws Exception {
        // Builds the node view with status 1 defaults and then overlays the center's status row.
        // With ignoreStatusError, a failing center leaves the defaults instead of throwing.
        DCoreCacheNode node = new DCoreCacheNode((EFlowNodeMo) getMo(sRDN));
        node.setOpTime(getFlowOptime(eflow.getRDN()));
        node.setAppOpTime(getFlowAppOptime(eflow.getRDN()));
        node.setRunStatus(1);
        node.setLastRunResult(1);
        node.setResourceNameInfo(ResMgr.getInstance().convertResNameInfo(node.getResource()));

        try {
            StatusRow stsRow = getFlowCenterIntf(eflow).queryStatusRow(eflow.getRDN(), sRDN);
            if (stsRow != null) {
                overwriteCoreNodeByStatusRow(node, stsRow);
            }
        } catch (Throwable err) {
            if (!ignoreStatusError) {
                ToolUtilities.throwException(err);
            }
        }
        return node;
    }

    /**
     * For status 4, the row time is the start and the finish is -1; otherwise org time is the
     * start and row time the finish. For example, status 5 with orgTime 100 and time 160 gives
     * start 100 and finish 160.
     */
    public void overwriteCoreNodeByStatusRow(DCoreCacheNode node, StatusRow row) {
        node.setRunStatus(DCorePeriodic.calcStatusByCmb(row.getStatus()));
        node.setLastRunResult(DCorePeriodic.calcLastRunResultByCmb(row.getStatus()));

        if (showDebugNode2Gui) {
            node.setPriority(row.getPriority());
            node.setQueueRDN(row.getQueue());
        }

        if (row.getStatus() == 4) {
            node.setLastRunStartTime(row.getTime());
            node.setLastRunFinishTime(-1);
        } else {
            node.setLastRunStartTime(row.getOrgTime());
            node.setLastRunFinishTime(row.getTime());
        }

        node.setJobExeTime(row.getExeTime());
        node.setLastRunStatusChangeTime(row.getTime());
        node.setLastErrorMsg(row.getMsg());
        node.setLastErrorDetail(row.getErrorDetail());
    }

    public void overwriteCoreNodeByHistoryRow(DCoreCacheNode node, HistoryRow row) {
        // Same mapping as overwriteCoreNodeByStatusRow, except the node's optime and app optime
        // are also taken from the history row.
        node.setOpTime(row.getOpTime());
        node.setAppOpTime(row.getAppOptime());
        node.setRunStatus(DCorePeriodic.calcStatusByCmb(row.getStatus()));
        node.setLastRunResult(DCorePeriodic.calcLastRunResultByCmb(row.getStatus()));

        if (showDebugNode2Gui) {
            node.setPriority(row.getPriority());
            node.setQueueRDN(row.getQueue());
        }

        if (row.getStatus() == 4) {
            node.setLastRunStartTime(row.getTime());
            node.setLastRunFinishTime(-1);
        } else {
            node.setLastRunStartTime(row.getOrgTime());
            node.setLastRunFinishTime(row.getTime());
        }

        node.setJobExeTime(row.getExeTime());
        node.setLastRunStatusChangeTime(row.getTime());
        node.setLastErrorMsg(row.getMsg());
        node.setLastErrorDetail(row.getErrorDetail());
    }

    public MultiPageResult<HistoryRow> queryHistoryRows(String flowRdn, Collection<String> nodeRdns, int startPos, int count) throws Exception {
        // The history queries below each open their own connection to the center's datasource and
        // release it in finally. They return null only when the center interface is null.
        EFlowMo flow = (EFlowMo) getMo(flowRdn);
        EFlowCenterIntf intf = getFlowCenterIntf(flow);
        if (intf == null) {
            return null;
        }

        DBDatasource ds = intf.getDs();
        IConnectDB conn = IConnectDB.connectDB(ds);
        try {
            return EFlowHistory.queryHistoryRows(conn, flow.getRDN(), nodeRdns, startPos, count);
        } finally {
            conn.release();
        }
    }

    public Map<String, HistoryRow> queryHistoryRowMap(String flowRdn, Collection<String> lstRdns, long optime, long absNodeTime) throws Exception {
        // Maps node RDN to its history row for the optime; -1 as absNodeTime is what the node-data
        // query passes.
        EFlowMo flow = (EFlowMo) getMo(flowRdn);
        EFlowCenterIntf intf = getFlowCenterIntf(flow);
        if (intf == null) {
            return null;
        }

        DBDatasource ds = intf.getDs();
        IConnectDB conn = IConnectDB.connectDB(ds);
        try {
            return EFlowHistory.queryHistoryRowMap(conn, flow.getRDN(), lstRdns, optime, absNodeTime);
        } finally {
            conn.release();
        }
    }

    public MultiPageResult<Long> queryHistoryOptimes(String flowRdn, int startPos, int count) throws Exception {
        // Pages the optimes that have history rows for the flow.
        EFlowMo flow = (EFlowMo) getMo(flowRdn);
        EFlowCenterIntf intf = getFlowCenterIntf(flow);
        if (intf == null) {
            return null;
        }

        DBDatasource ds = intf.getDs();
        IConnectDB conn = IConnectDB.connectDB(ds);
        try {
            return EFlowHistory.queryOptimeList(conn, flowRdn, startPos, count);
        } finally {
            conn.release();
        }
    }

    public List<Long> queryHistoryIDsByStatus(String flowRdn, long optime, boolean orderASC, int... cmbStatus) throws Exception {
        // Returns node IDs whose history status matches any of the given statuses for the optime,
        // ordered as requested.
        EFlowMo flow = (EFlowMo) getMo(flowRdn);
        EFlowCenterIntf intf = getFlowCenterIntf(flow);
        if (intf == null) {
            return null;
        }

        DBDatasource ds = intf.getDs();
        IConnectDB conn = IConnectDB.connectDB(ds);
        try {
            return EFlowHistory.queryIDs(conn, flowRdn, optime, orderASC, cmbStatus);
        } finally {
            conn.release();
        }
    }

    public List<EFlowBranchMo> getChildBranchs(String flowRdn) throws McException, Exception {
        // Finds branches through dependency relations that point at the main flow from objects of
        // the EFlowBranchMo model. The first model with that simple name is used, and a missing
        // main flow throws.
        List<EFlowBranchMo> lstRet = new ArrayList<EFlowBranchMo>();
        EFlowMo mainFlow = (EFlowMo) getMo(flowRdn);
        if (mainFlow == null) {
            throw new Exception(SrvRes.getString("Flow dosn't exist"));
        }

        List lst = new ArrayList();
        MDMgrConn momgr = getMoMgr();
        try {
            List<Model> lstModle = momgr.getModelMgr().getAllModelsByName(EFlowBranchMo.class.getSimpleName(), new TreeSet<String>());
            Model efBranchModel = lstModle.get(0);

            List<String> lstBrc = momgr.queryMoSourceRDNs(flowRdn, RelationShipType.getDependency().getID(), ToolUtilities.newArrayList(efBranchModel.getRDN()));

            if (lstBrc != null) {
                for (String rdn : lstBrc) {
                    lstRet.add((EFlowBranchMo) momgr.getMO(rdn));
                }
            }
            return lstRet;
        } finally {
            releaseMoMgr(momgr);
        }
    }

    /**
     * 计算全局搜索条件
     */
    public NameValuePair calGlobalSearchCondition(EFlowMo eflow, String sNameFilter, DCoreAdvFilter advFilter)
            throws RemoteException, McValidationException, McException, Exception {

        // Always ANDs PDN equal to the flow's full DN, so the result is never null. After *
        // becomes %, the name filter is wrapped in %...%; for example, "ab*" becomes "%ab%%". The
        // advanced filter adds its own condition built from the flow's queue RDNs.
        NameValuePair filter = null;
        String sFilter = "";
        List<NameValuePair> nvs = new ArrayList<>();
        String sFullPDN = eflow.getRDN();
        MDMgrConn moMgr = getMoMgr();
        try {
            sFullPDN = moMgr.getDN(sFullPDN);
        } finally {
            releaseMoMgr(moMgr);
        }
        nvs.add(new NameValuePair("PDN", sFullPDN));

        sNameFilter = ToolUtilities.replaceAll(sNameFilter, "*", "%");
        if (!ToolUtilities.isStringEmpty(sNameFilter)) {
            //查询名字
            NameValuePair nvName = new LikeNameValuePair("name", "%" + sNameFilter + "%", true);
            NameValuePair nvQueue = new LikeNameValuePair("QueueName", "%" + sNameFilter + "%");
            nvs.add(nvName);
        }

        if (advFilter != null) {
            //高级搜索
            Set<String> allQueues = DCQueueMgr.getInstance().getChildQueueRdns(eflow.getRDN());

            NameValuePair nvQueue = advFilter.getNv(allQueues);
            if (nvQueue != null) {
                nvs.add(nvQueue);
            }
        }

        if (!nvs.isEmpty()) {
            filter = new AndOPNameValue(nvs);
        }

        return filter;
    }

    public void updateNode_Agent(String nodeRDN, String agtRdn) throws Exception {
        // Single-node setters save directly, without a flow lock or a center notice. The node
        // listener refreshes the cache only for name, queue, priority or resource changes.
        EFlowNodeMo node = (EFlowNodeMo) getMo(nodeRDN);
        if (node == null) {
            throw new Exception("Node doesn't exist : " + nodeRDN);
        }

        node = (EFlowNodeMo) node.clone();
        node.setAgent(agtRdn);
        updateMo(node);
    }

    public void updateNode_Priority(String nodeRDN, int priority) throws Exception {
        // Priority-only update; the node listener propagates it to an existing cache.
        EFlowNodeMo node = (EFlowNodeMo) getMo(nodeRDN);
        if (node == null) {
            throw new Exception("Node doesn't exist : " + nodeRDN);
        }

        node = (EFlowNodeMo) node.clone();
        node.setPriority(priority);
        updateMo(node);
    }

    /**
     * 更新节点 配置
     *
     */
    public void updateNode_Setting(String nodeRDN, String queueRdn, String agtRdn, int priority, String res, int resPendSec) throws Exception {
        // Overwrites all five settings, so a null queueRdn sets the queue RDN to null.
        EFlowNodeMo node = (EFlowNodeMo) getMo(nodeRDN);
        if (node == null) {
            throw new Exception("Node doesn't exist : " + nodeRDN);
        }

        node = (EFlowNodeMo) node.clone();
        node.setQueueRdn(queueRdn);
        node.setAgent(agtRdn);
        node.setPriority(priority);
        node.setResourceText(res);
        node.setResourcePendingSec(resPendSec);
        updateMo(node);
    }

    public LockObject lockFlow_BatchChangeQueue(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Batch Change Queue of Nodes"));
    }

    public void updateNode_Queue(String nodeRDN, String queueRdn) throws Exception {
        // Unlike the other single-node setters, it also tells the center the node's new queue. The
        // center interface is resolved before the update, so a missing center fails before the
        // store changes.
        EFlowNodeMo node = (EFlowNodeMo) getMo(nodeRDN);
        if (node == null) {
            throw new Exception("Node doesn't exist : " + nodeRDN);
        }

        String flowRdn = DNParser.getRDN(node.getPDN());
        EFlowCenterIntf centIntf = getFlowCenterIntf(flowRdn);
        node = (EFlowNodeMo) node.clone();
        node.setQueueRdn(queueRdn);
        updateMo(node);

        centIntf.updateQueue(flowRdn, queueRdn, ToolUtilities.newArrayList(node.getRDN()));
    }

    public void updateNodeQueueBatch(ProgressControllerFEIntf prog, String flowRdn, final Set<String> lstRdns, final String queueRdn, final boolean ignoreVersion) throws Exception {
        // Holds the batch lock and uses one store connection, skipping nodes already in the target
        // queue. Per-node errors are collected and thrown together only after the final commit, so
        // nodes that succeeded stay saved.
        flowRdn = DNParser.getRDN(flowRdn);
        LockObject lock = lockFlow_BatchChangeQueue(flowRdn);
        try {
            EFlowMo eflow = (EFlowMo) getMo(flowRdn);
            EFlowCenterIntf centIntf = getFlowCenterIntf(eflow);

            MultipleException exp = new MultipleException(SrvRes.getString("Failed to batch update queue of nodes"));
            MDMgrConn moMgr = getMoMgr();
            try {
                int pos = 0;
                int cnt = lstRdns.size();
                List<String> batchList = new ArrayList<>();
                for (String rdn : lstRdns) {
                    ProgressCtrlUtil.assertCancel(prog);
                    // Percent done before this node; for example, the third of 8 nodes gives 2 *
                    // 100 / 8 = 25.
                    int per = (pos++ * 100) / cnt;
                    ProgressCtrlUtil.sendProcess(prog, per, "Update Queue Of Nodes ... " + per + "%", true);

                    try {
                        EFlowNodeMo node = (EFlowNodeMo) moMgr.getMO(rdn);
                        if (ToolUtilities.isStringEqual(node.getQueueRdn(), queueRdn)) {
                            continue;
                        }

                        node = (EFlowNodeMo) node.clone();
                        node.setQueueRdn(queueRdn);
                        moMgr.updateMO(node);
                        batchList.add(node.getRDN());

                        // pos also counts skipped nodes. When it reaches a multiple of 100 on a
                        // changed node, the changes are committed and the pending RDNs sent to the
                        // center. Any remainder is committed and sent after the loop.
                        if (pos % 100 == 0) {
                            moMgr.commit();
                            centIntf.updateQueue(flowRdn, queueRdn, batchList);
                            batchList.clear();
                        }
                    } catch (Throwable err) {
                        exp.addException(err);
                    }
                }

                moMgr.commit();
                centIntf.updateQueue(flowRdn, queueRdn, batchList);

                if (exp.hasChildException()) {
                    throw exp;
                }
            } finally {
                releaseMoMgr(moMgr);
                ProgressCtrlUtil.sendFinishProcess(prog);
            }
        } finally {
            unlock(lock);
        }
    }

    public LockObject lockFlow_BatchChangeResource(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Batch Allocate Resource of Nodes"));
    }

    public void updateNodeResource(String flowRdn, String nodeRdn, Map<String, Integer> mapRes, int pendSec) throws Exception {
        // Sends one node through the batch path with no progress controller and ignoreVersion
        // false.
        Set<String> lstRdns = new HashSet<String>();
        lstRdns.add(nodeRdn);
        updateNodeResourceBatch(null, flowRdn, lstRdns, mapRes, pendSec, false);
    }

    public void updateNodeResourceBatch(ProgressControllerFEIntf prog, String flowRdn, final Set<String> lstRdns, final Map<String, Integer> mapRes, int pendSec, final boolean ignoreVersion) throws Exception {
        // Sets the resource map and pending seconds on every listed node without skipping
        // unchanged ones and without a center notice. Changes are committed every 100 nodes and at
        // the end, with errors collected as in the queue batch.
        flowRdn = DNParser.getRDN(flowRdn);
        LockObject lock = lockFlow_BatchChangeResource(flowRdn);
        try {
            EFlowMo eflow = (EFlowMo) getMo(flowRdn);

            MultipleException exp = new MultipleException(SrvRes.getString("Failed to batch allocate resource of nodes"));
            MDMgrConn moMgr = getMoMgr();
            try {
                int pos = 0;
                int cnt = lstRdns.size();
                for (String rdn : lstRdns) {
                    ProgressCtrlUtil.assertCancel(prog);
                    int per = (pos++ * 100) / cnt;
                    ProgressCtrlUtil.sendProcess(prog, per, SrvRes.getString("Update Resource Of Nodes") + " ... " + per + "%", true);

                    try {
                        EFlowNodeMo node = (EFlowNodeMo) moMgr.getMO(rdn);
                        node = (EFlowNodeMo) node.clone();
                        node.setResourceIDs(mapRes);
                        node.setResourcePendingSec(pendSec);
                        moMgr.updateMO(node);

                        if (pos % 100 == 0) {
                            moMgr.commit();
                        }
                    } catch (Throwable err) {
                        exp.addException(err);
                    }
                }

                moMgr.commit();
                if (exp.hasChildException()) {
                    throw exp;
                }

            } finally {
                releaseMoMgr(moMgr);
                ProgressCtrlUtil.sendFinishProcess(prog);
            }
        } finally {
            unlock(lock);
        }
    }

    public LockObject lockFlow_BatchChangePriority(String flowRdn) throws TimeoutException {
        return lock(flowRdn, SrvRes.getString("Batch Change Priority of Nodes"));
    }

    public void updateNodePriorityBatch(ProgressControllerFEIntf prog, String flowRdn, final Set<String> lstRdns, final int priority, final boolean ignoreVersion) throws Exception {
        // Skips nodes that already have the priority. Changes are committed when pos hits a
        // multiple of 100 on a changed node and again at the end, with per-node errors thrown
        // together afterwards.
        flowRdn = DNParser.getRDN(flowRdn);
        LockObject lock = lockFlow_BatchChangePriority(flowRdn);
        try {
            EFlowMo eflow = (EFlowMo) getMo(flowRdn);

            MultipleException exp = new MultipleException(SrvRes.getString("Failed to batch update priority of nodes"));
            MDMgrConn moMgr = getMoMgr();
            try {
                int pos = 0;
                int cnt = lstRdns.size();
                for (String rdn : lstRdns) {
                    ProgressCtrlUtil.assertCancel(prog);
                    int per = (pos++ * 100) / cnt;
                    ProgressCtrlUtil.sendProcess(prog, per, "Update Priority Of Nodes ... " + per + "%", true);

                    try {
                        EFlowNodeMo node = (EFlowNodeMo) moMgr.getMO(rdn);
                        if (node.getPriority() == priority) {
                            continue;
                        }

                        node = (EFlowNodeMo) node.clone();
                        node.setPriority(priority);
                        moMgr.updateMO(node);

                        if (pos % 100 == 0) {
                            moMgr.commit();
                        }
                    } catch (Throwable err) {
                        exp.addException(err);
                    }
                }

                moMgr.commit();
                if (exp.hasChildException()) {
                    throw exp;
                }
            } finally {
                releaseMoMgr(moMgr);
                ProgressCtrlUtil.sendFinishProcess(prog);
            }

        } finally {
            unlock(lock);
        }
    }

    /**
     * 创建队列
     */
    public EFlowQueue createQueue(String flowRdn, String name, int runSize, DCQueueGroup relateGroup) throws Exception {
        // Creates the queue under the flow, optionally relates it to a group, and notifies the
        // center. If relating or notifying fails, the queue is deleted again and the error
        // rethrown, so the store does not keep a queue the center never accepted.
        EFlowMo flow = (EFlowMo) getMo(flowRdn);
        EFlowQueue newQueue = newMoByClass(EFlowQueue.class);

        newQueue.setPDN(flow.getRDN());
        newQueue.setQueueName(name);
        newQueue.setMaxRunSize(runSize);
        newQueue = (EFlowQueue) createMo(newQueue);
        try {
            if (relateGroup != null) {
                createGroupRelation(relateGroup, newQueue);
            }

            getFlowCenterIntf(flow).Notify_QueueCreated(newQueue);
            return newQueue;
        } catch (Exception exp) {
            deleteQueue(newQueue);
            throw exp;
        }

    }

    public Relation_Group2Queue createGroupRelation(DCQueueGroup relateGroup, EFlowQueue queue) throws Exception {
        // The relation object lives under the group and names the queue as dstQueue.
        Relation_Group2Queue newRel = newMoByClass(Relation_Group2Queue.class);
        newRel.setPDN(relateGroup.getRDN());
        newRel.setDstQueue(queue.getRDN());
        return (Relation_Group2Queue) createMo(newRel);
    }

    /**
     * 删除队列
     */
    public void deleteQueue(EFlowQueue queue) throws Exception {
        // Deletes from the store before telling the center; any failure is logged as fatal and
        // rethrown.
        String flowRdn = DNParser.getRDN(queue.getPDN());
        EFlowMo flow = (EFlowMo) getMo(flowRdn);

        try {
            deleteMo(queue.getRDN());
            getFlowCenterIntf(flow).Notify_QueueRemoved(queue);
        } catch (Exception exp) {
            ToolUtilities.fatal(LOG, exp);
            throw exp;
        }
    }

    public EFlowQueue suspendQueue(String queueRdn, boolean isPause) throws Exception {
        // Keeps the queue's name and size and changes only the pause flag.
        EFlowQueue orgQueue = (EFlowQueue) getMo(queueRdn).clone();
        return updateQueue(orgQueue.getRDN(), orgQueue.getQueueName(), orgQueue.getMaxRunSize(), isPause);
    }

    public EFlowQueue updateQueue(String queueRdn, String sName, int maxSize, boolean suspend) throws Exception {
        // Saves the name, size and pause flag, then sends the center the saved copy; failures are
        // logged as fatal and rethrown.
        EFlowQueue orgQueue = (EFlowQueue) getMo(queueRdn);
        EFlowMo flow = (EFlowMo) getMo(orgQueue.getPDN());
        EFlowQueue newQueue = (EFlowQueue) orgQueue.clone();
        newQueue.setMaxRunSize(maxSize);
        newQueue.setQueueName(sName);
        newQueue.setPauseExecute(suspend);

        try {
            newQueue = (EFlowQueue) updateMo(newQueue);
            getFlowCenterIntf(flow).Notify_QueueChanged(newQueue);
            return newQueue;
        } catch (Exception exp) {
            ToolUtilities.fatal(LOG, exp);
            throw exp;
        }
    }

    /**
     * 得到所有子队列
     */
    public List<EFlowQueue> getAllChildQueue(String flowRdn) throws Exception {
        // Direct queue children of the flow; empty when there are none.
        List<EFlowQueue> lstQueue = new ArrayList<>();
        MDMgrConn moMgr = getMoMgr();
        try {
            List lstMos = moMgr.getChildMOList(flowRdn, MDUtil.getClassNameForMo(EFlowQueue.class));
            if (!ToolUtilities.isObjectEmpty(lstMos)) {
                lstQueue.addAll(lstMos);
            }
            return lstQueue;
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    public List<DCQueueGroup> getChildGroup(String pdn) throws Exception {
        // Direct group children of the given parent; empty when there are none.
        List<DCQueueGroup> lstQueue = new ArrayList<>();
        MDMgrConn moMgr = getMoMgr();
        try {
            List lstMos = moMgr.getChildMOList(pdn, MDUtil.getClassNameForMo(DCQueueGroup.class));
            if (!ToolUtilities.isObjectEmpty(lstMos)) {
                lstQueue.addAll(lstMos);
            }
            return lstQueue;
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * 已知队列和组 ，  找到他们的父工作流
     */
    public EFlowMo getFlowByQueueOrGroup(String queueOrGroupRdn) throws Exception {
        // Walks upward from the object's parent until it reaches an EFlowMo. It returns null at
        // the flow root or when a parent cannot be found.
        MDMgrConn moMgr = getMoMgr();
        try {
            ManagedData mo = moMgr.getMO(queueOrGroupRdn);
            ManagedData pMo = moMgr.getMO(mo.getPDN());
            while (pMo != null && !pMo.equals(getEFlowRoot())) {
                if (pMo instanceof EFlowMo) {
                    return (EFlowMo) pMo;
                }
                pMo = moMgr.getMO(pMo.getPDN());
            }
            return null;
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * 根据名字查找Queue
     */
    public EFlowQueue getQueueByName(String flowRootRdn, String queueName) throws McException {
        // Returns the first queue child whose name matches, reading a page of one.
        MDMgrConn moMgr = getMoMgr();
        try {
            NameValuePair<String> nvName = new NameValuePair<String>("name", queueName);
            List lstMos = moMgr.getChildMOList(DNParser.getRDN(flowRootRdn), MDUtil.getClassNameForMo(EFlowQueue.class), nvName, null, 0, 1, null, null);
            if (ToolUtilities.isObjectEmpty(lstMos)) {
                return null;
            }
            return (EFlowQueue) lstMos.get(0);
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * 导入队列：不存在则创建，存在则更新并移到指定组
     *
     */
    public EFlowQueue importQueue(EFlowMo flowRoot, String sGroupRdn, EFlowQueue newQueue, boolean ignoreVersion) throws Exception {
        // The existing queue is matched by queue name under the flow. A new queue is created with
        // the group; an existing one is updated, including its pause flag, and its group relation
        // replaced. An sGroupRdn that names something other than a group counts as no group.
        EFlowQueue existQueue = getQueueByName(flowRoot.getRDN(), newQueue.getQueueName());
        DCQueueGroup queueGroup = null;

        if (!ToolUtilities.isStringEmpty(sGroupRdn)) {
            Object parent = getMo(sGroupRdn);
            if (parent instanceof DCQueueGroup) {
                queueGroup = (DCQueueGroup) parent;
            }
        }

        if (existQueue == null) {
            return createQueue(flowRoot.getRDN(), newQueue.getName(), newQueue.getMaxRunSize(), queueGroup);
        } else {
            existQueue = updateQueue(existQueue.getRDN(), newQueue.getName(), newQueue.getMaxRunSize(), newQueue.isPauseExecute());
            moveQueue2Group(existQueue, queueGroup);
            return existQueue;
        }
    }

    /**
     * 创建群组关系
     *
     */
    public void moveQueue2Group(DCoreQueue queue, DCQueueGroup dstGroup) throws Exception {
        // Deletes the current group relation and creates the new one in one commit; a null group
        // just leaves the queue in no group.
        Relation_Group2Queue oldGroupRel = getGroupRelationOfQueue(queue);

        MDMgrConn moMgr = getMoMgr();
        try {
            if (oldGroupRel != null) {
                moMgr.deleteMO(oldGroupRel);
            }

            if (dstGroup != null) {
                Relation_Group2Queue newRel = newMoByClass(Relation_Group2Queue.class);
                newRel.setPDN(dstGroup.getRDN());
                newRel.setDstQueue(queue.getRDN());

                moMgr.createMO(newRel);
            }
            moMgr.commit();
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    public Relation_Group2Queue getGroupRelationOfQueue(DCoreQueue queue) throws Exception {
        // Returns the first relation whose dstQueue is this queue, or null.
        MDMgrConn moMgr = getMoMgr();
        try {
            List<ManagedData> lstMo = moMgr.getMOList(
                    MDUtil.getClassNameForMo(Relation_Group2Queue.class),
                    new NameValuePair("dstQueue", queue.getRDN()));

            if (ToolUtilities.isObjectEmpty(lstMo)) {
                return null;
            }
            return (Relation_Group2Queue) lstMo.get(0);
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    public void importQueueList(String flowRdn, String queueRdn, String poolName, boolean ignoreVersion) throws Exception {
        String guid = PIMBase.getGuidByPoolName(poolName);
        String jobName = PIMBase.getJobNameByPoolName(poolName);

        // Node names that do not exist in the flow are skipped without error.
        EFlowNodeMo node = findNodeByName(flowRdn, poolName);
        if (node == null) {
            return;
        }

        updateNode_Queue(node.getRDN(), queueRdn);
    }

    public DCQueueGroup importGroup(String sPDN, DCQueueGroup group, boolean ignoreVersion) throws Exception {
        // Returns an existing child group with the same name instead of creating a duplicate.
        // Otherwise the passed group object is given ID -1 and the parent, then created.
        List<DCQueueGroup> lstGroup = getChildGroup(sPDN);
        if (!ToolUtilities.isObjectEmpty(lstGroup)) {
            for (DCQueueGroup grp : lstGroup) {
                if (ToolUtilities.isStringEqual(grp.getName(), group.getName())) {
                    return grp;
                }
            }
        }
        group.setID(-1);
        group.setPDN(sPDN);
        return (DCQueueGroup) createMo(group);
    }

    public DCQueueStastic queryQueueStastic(String queueOrGroupRDN) throws Exception {
        // Sums the center's per-queue statistics over one queue or over every queue of a group.
        // Each queue's total is its node count in the store, and any other object type yields zero
        // sums.
        Set<String> queueRdns = new TreeSet<>();
        List<DCoreQueue> queueList = new ArrayList<>();

        ManagedData mo = getMo(queueOrGroupRDN);
        if (mo instanceof EFlowQueue) {
            queueList.add((EFlowQueue) mo);
            queueRdns.add(mo.getRDN());
        } else if (mo instanceof DCQueueGroup) {
            List<DCoreQueue> lstQueue = DCQueueMgr.getInstance().getAllChildQueueOfGroup((DCQueueGroup) mo);
            if (!ToolUtilities.isObjectEmpty(lstQueue)) {
                for (DCoreQueue queue : lstQueue) {
                    queueList.add(queue);
                    queueRdns.add(queue.getRDN());
                }
            }
        }

        EFlowMo flow = getFlowByQueueOrGroup(queueOrGroupRDN);
        DCQueueStastic stastic = new DCQueueStastic(flow, queueOrGroupRDN, queueList);
        for (String queueRdn : queueRdns) {
            EFlowStastic oneStastic = queryQueueStastic(flow, queueRdn);
            stastic.setChecking(stastic.getChecking() + oneStastic.getChecking());
            stastic.setPooling(stastic.getPooling() + oneStastic.getPooling());
            stastic.setRunning(stastic.getRunning() + oneStastic.getRunning());
            stastic.setRun_OK(stastic.getRun_OK() + oneStastic.getRun_OK());
            stastic.setRun_Failed(stastic.getRun_Failed() + oneStastic.getRun_Failed());
            stastic.setRun_IgnoreFailed(stastic.getRun_IgnoreFail() + oneStastic.getRun_IgnoreFail());
            stastic.setRun_Terminated(stastic.getRun_Terminated() + oneStastic.getRun_Terminated());
            stastic.setSuspend(stastic.getSuspend() + oneStastic.getSuspend());
            stastic.setWaiting(stastic.getWaiting() + oneStastic.getWaiting());
            stastic.setTotal(stastic.getTotal() + oneStastic.getTotal());
        }
        return stastic;
    }

    public EFlowStastic queryQueueStastic(EFlowMo flow, String queueRdn) throws Exception {
        // Total is the number of the flow's nodes whose QueueName equals the queue RDN.
        int total = queryQueueCount(flow.getRDN(), queueRdn);
        return getFlowCenterIntf(flow).queryStastic(flow.getRDN(), queueRdn, total);
    }

    public int queryQueueCount(String flowRdn, String queueRdn) throws McException {
        MDMgrConn conn = getMoMgr();
        try {
            NameValuePair<String> nv = new NameValuePair("QueueName", queueRdn);
            return conn.getChildCount(flowRdn, MDUtil.getClassNameForMo(EFlowNodeMo.class), nv, true, null, null);
        } finally {
            releaseMoMgr(conn);
        }
    }

    public long getFlowOptime(String flowRdn) throws Exception {
        // The flow optime and app optime always come from the center, never from the stored
        // object.
        return getFlowCenterIntf(flowRdn).getFlowOptime(flowRdn);
    }

    public long getFlowAppOptime(String flowRdn) throws Exception {
        return getFlowCenterIntf(flowRdn).getFlowAppOptime(flowRdn);
    }

    public String getTrace(String flowRdn, String nodeRdn) throws Exception {
        return getFlowCenterIntf(flowRdn).getTrace(flowRdn, nodeRdn);
    }

    public ServerRPCIntf getRpc(String flowRdn, String nodeRdn) throws Exception {
        return getFlowCenterIntf(flowRdn).getRpc(nodeRdn);
    }

    public boolean isRunInEngine(String flowRdn, String nodeRdn, String rmtUuid) throws Exception {
        return getFlowCenterIntf(flowRdn).isRunInEngine(nodeRdn, rmtUuid);
    }

    public boolean isNodeRunning(String flowRdn, String nodeRdn, String rmtUuid) throws Exception {
        return getFlowCenterIntf(flowRdn).isNodeRunning(flowRdn, nodeRdn, rmtUuid);
    }

    /**
     * Runs the NodeDeleteNotify tasks queued by _lazyNotifyNodeDeleted.
     */
    EThreadPool _poolNotifyDeleteNodes = new EThreadPool("Notify delete eflow node", 0, 10, false);

    /**
     * Groups queued node RDNs by the flow taken from each node's full DN. Nodes whose DN lookup
     * fails are logged and dropped, and one tryStartRunNode call is made per flow.
     */
    LazyPool<String> _lazyTriggerMirror = new LazyPool<String>(500) {

        @Override
        public void handle(List<String> objects) {
            Map<String, Set<String>> map = new HashMap<>();
            for (String node : objects) {
                try {
                    String fullDN = EFlowMgr.this.getDN(node);
                    String flowRdn = DNParser.getRDN(DNParser.getPDN(fullDN));
                    Set<String> nodes = map.get(flowRdn);
                    if (nodes == null) {
                        nodes = new HashSet<>();
                        map.put(flowRdn, nodes);
                    }

                    nodes.add(DNParser.getRDN(node));
                } catch (McException exp) {
                    ToolUtilities.error(LOG, exp);
                }
            }

            try {
                if (!ToolUtilities.isObjectEmpty(map)) {
                    doTriggerMirror(map);
                }
            } catch (Throwable err) {
                ToolUtilities.fatal(LOG, err);
            }
        }

    };

    public void fireTriggerMirrorNodes(Set<String> mirrorNodes) {
        // Queues the given node RDNs for batched mirror triggering.
        _lazyTriggerMirror.add(mirrorNodes);
    }

    /**
     * A failure for one flow is logged and the remaining flows are still triggered.
     */
    public void doTriggerMirror(Map<String, Set<String>> map) {
        //分发任务
        if (!ToolUtilities.isObjectEmpty(map)) {
            for (Entry<String, Set<String>> ent : map.entrySet()) {
                try {
                    EFlowCenterIntf centIntf = getFlowCenterIntf(ent.getKey());
                    centIntf.tryStartRunNode(ent.getKey(), ent.getValue());
                } catch (Exception exp) {
                    ToolUtilities.error(LOG, exp);
                }
            }
        }
    }

    /**
     * 删除节点
     */
    public void deleteNodes(String flowRdn, Collection<String> nodes) throws Exception {
        // For each node in order, it terminates the node on the center with a 10 000 ms timeout
        // and then deletes the object.
        LockObject lock = lockFlow_DeleteNode(flowRdn);
        try {
            for (String node : nodes) {
                terminateNodes(flowRdn, ToolUtilities.newArrayList(node), 10000);
                deleteMo(node);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the last statistics stored for a flow, paired with the time in milliseconds when
     * they were stored.
     */
    protected Pair<EFlowStastic, Long> getCachedStastic(String flow) {
        return _stsCache.get(flow);
    }

    protected void updateCachedStastic(EFlowStastic sts) {
        // Stores the statistics under the flow's RDN with the current time, which queryStastic
        // compares against its 1000 ms window.
        _stsCache.put(sts.getFlowMo().getRDN(), new Pair(sts, System.currentTimeMillis()));

    }

    ConcurrentHashMap<String, Pair<EFlowStastic, Long>> _stsCache = new ConcurrentHashMap<>();

    /**
     * Runs the UpdateStasticCmd tasks queued by quick statistics queries.
     */
    EThreadPool poolUpdateStastic = new EThreadPool("Update EFlow Stastic", 1, 10, false);

    /**
     * Runs forceQueryStastic for one flow, which refreshes _stsCache; errors are logged.
     */
    class UpdateStasticCmd extends CmnRunnable {

        EFlowMo flow;

        public UpdateStasticCmd(EFlowMo flow) {
            super(flow.getRDN());
            this.flow = flow;
        }

        @Override
        public void run() {
            try {
                forceQueryStastic(flow);
            } catch (Exception exp) {
                ToolUtilities.error(LOG, exp);
            }
        }

    }

    public void fireUpdateStastic(EFlowMo flow) {
        poolUpdateStastic.run(new UpdateStasticCmd(flow));
    }

    /**
     * 更新所有结点的适配器
     */
    public void updateAllNodeAgent(ProgressControllerFEIntf prog, String flowRdn, String sAgentName) throws Exception {
        // Sets the agent on every cached node one at a time, sleeping 1 ms every 50 nodes. Any
        // error is recorded on the progress controller and rethrown, and the finish event is
        // always sent.
        try {
            EFlowCache cache = getFlowCache(flowRdn);
            if (cache == null) {
                return;
            }

            List<EFlowNode> allNodes = cache.getAllCachedNodes();
            int iCnt = allNodes.size();
            for (int i = 0; i < iCnt; i++) {
                ProgressCtrlUtil.assertCancel(prog);
                EFlowNode node = allNodes.get(i);
                ProgressCtrlUtil.sendProcess(prog, (i * 100) / iCnt, SrvRes.getString("Update agent of") + " : " + node.getName(), true);
                updateNode_Agent(node.getRDN(), sAgentName);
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

    public EFlowMo getFlowByName(String sName) throws Exception {
        // Returns the first flow with that name, or null.
        MDMgrConn moMgr = getMoMgr();
        try {
            NameValuePair<String> nv = new NameValuePair("name", sName);
            List<ManagedData> lstMo = moMgr.getMOList(MDUtil.getClassNameForMo(EFlowMo.class), nv);
            if ((ToolUtilities.isObjectEmpty(lstMo))) {
                return null;
            }
            return (EFlowMo) lstMo.get(0);
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    public EFlowMo importFlow(EFlowMo flow, boolean ignoreNotifyCenter) throws Exception {
        // Builds a fresh flow from an exported one: schedule and app-optime script come from raw
        // properties and the rest from getters. An existing flow of the same name is updated in
        // place, keeping its ID and parent. A new one is created suspended, without optime
        // alignment.
        EFlowMo impFlow = EFlowMgr.getInstance().newEFlowMO(flow.getName());
        impFlow.setScheduleXML((String) flow.getProperties().get("scheduleXML"));
        impFlow.setAppOptimeScript((String) flow.getProperties().get("appOptimeScript"));
        impFlow.setMaxPoolSize(flow.getMaxPoolSize());
        impFlow.setEnv(flow.getEnv());
        impFlow.setStartScript(flow.getStartScript());
        impFlow.setEndScript(flow.getEndScript());
        impFlow.setFlowContextText(flow.getFlowContextText());
        impFlow.setFlowIOConfig(flow.getFlowIOConfig());

        String centName = (String) MDUtil.getAttrString(flow, "eflowCenter", null);
        // The center reference is kept when it exists in this store. Otherwise the agent name
        // encoded in it is looked up and that agent's RDN used, or the reference stays empty,
        // which selects the local center.
        if (!ToolUtilities.isStringEmpty(centName)) {
            ManagedData mo = getMo(centName);
            if (mo == null) {
                String agtName = SshAgentMO.getNameFromDistingualishID(centName);
                if (!ToolUtilities.isStringEmpty(agtName)) {
                    SshAgentMO agt = SshMasterMgr.getInstance().getAgentMOByName(agtName);
                    if (agt != null) {
                        impFlow.setDependFlowCenter(agt.getRDN());
                    }
                }
            } else {
                impFlow.setDependFlowCenter(mo.getRDN());
            }
        }

        EFlowMo eFlow = EFlowMgr.getInstance().getFlowByName(flow.getName());
        if (eFlow == null) {
            impFlow.setFlowStatus("suspend");
            impFlow = EFlowMgr.getInstance().createEFlow(impFlow, false, ignoreNotifyCenter);
        } else {
            impFlow.setID(eFlow.getID());
            impFlow.setPDN(eFlow.getPDN());

            impFlow = EFlowMgr.getInstance().updateEFlow(impFlow, ignoreNotifyCenter);
        }
        return impFlow;
    }

    public void importRelation(EFlowMo flow, String srcGUID, String srcJob, String dstGUID, String dstJob, boolean isRemove) throws Exception {
        // With isRemove false, the link is added through the cache. With isRemove true, both PSMs
        // are resolved by GUID (the source is required), the link between their nodes is deleted
        // when both exist, and either node left without links is deleted.
        EFlowCache cache = getFlowCache(flow.getRDN());
        if (isRemove) {
            ManagedData srcPSM = mdaMgr.getInstance().getPSMByGUID(srcGUID);
            ManagedData dstPSM = mdaMgr.getInstance().getPSMByGUID(dstGUID);

            if (srcPSM == null) {
                throw new Exception(SrvRes.getString("Can not find PSM") + " : " + srcGUID);
            }

            FlowNodeKey srcCoreNode = cache.getFlowNodeOfPsm(srcPSM, srcJob);
            FlowNodeKey dstCoreNode = null;

            if (dstPSM != null) {
                dstCoreNode = cache.getFlowNodeOfPsm(dstPSM, dstJob);
            }

            if (srcCoreNode != null && dstCoreNode != null) {
                String srcPoolRDN = srcCoreNode.getRDN();
                String dstPoolRDN = dstCoreNode.getRDN();
                cache.deleteFlowLink(srcPoolRDN, dstPoolRDN);
            }

            if (srcCoreNode != null) {
                String srcPoolRDN = srcCoreNode.getRDN();
                if (cache.getRelationCache().isAloneNode(srcPoolRDN)) {
                    deleteNodes(flow.getRDN(), ToolUtilities.newArrayList(srcPoolRDN));
                }
            }

            if (dstCoreNode != null) {
                String dstPoolRDN = dstCoreNode.getRDN();
                if (cache.getRelationCache().isAloneNode(dstPoolRDN)) {
                    deleteNodes(flow.getRDN(), ToolUtilities.newArrayList(dstPoolRDN));
                }
            }
        } else {
            cache.importFlowLink(srcGUID, srcJob, dstGUID, dstJob);
        }
    }

    public EFlowFolder saveFlowFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {

        // Saved by name through saveNamedMo under the given parent.
        EFlowFolder folder = (EFlowFolder) newMoByClassName(MDUtil.getClassNameForMo(EFlowFolder.class));
        folder.setName(folderName);
        folder.setPDN(pdn);
        return (EFlowFolder) saveNamedMo(folder, ignoreVersion);
    }

    public boolean isAllSuspend() throws McException {
        // True when no flow object has Status "active".
        List lst = new ArrayList();
        MDMgrConn moMgr = getMoMgr();
        try {
            lst = moMgr.getMOList(MDUtil.getClassNameForMo(EFlowMo.class), new NameValuePair("Status", "active"));
            if (!ToolUtilities.isObjectEmpty(lst)) {
                return false;
            } else {
                return true;
            }
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    /**
     * 导出某个工作流的状态
     */
    public byte[] exportOneFlowStatus(ProgressControllerFEIntf prog, String flowRDN) throws Exception {
        // Writes the flow, with optimes from the center, and then one element per node with its
        // current status and trace into a temporary XML file, reads the bytes back and deletes the
        // file. All nodes come from one unpaged query with no status filter. The finally block
        // closes the store connection, removes the temporary file and sends the finish event.
        EFlowMo flow = (EFlowMo) getMo(flowRDN);
        flow.setOpTime(getFlowOptime(flow.getRDN()));
        flow.setAppOpTime(getFlowAppOptime(flow.getRDN()));

        ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Prepare exporting flow status of") + " : " + flow.getName(), true);

        MultiPageResult<DCoreCacheNode> rs = queryFlowNodeData(flow, 1, null, null, null, null, 0, Integer.MAX_VALUE);
        String sTmpFile = ToolUtilities.randomFileName();
        MDMgrConn moConn = new MDMgrConn();
        XMLWriter out = null;
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8"); // 指定XML编码
            format.setIndent(true);
            format.setNewlines(true);
            format.setTrimText(false);
            format.setPadText(true);

            out = new XMLWriter(new FileOutputStream(sTmpFile), format);
            out.startDocument();
            Element elmHead = DocumentHelper.createElement("Context");
            out.writeOpen(elmHead);

            // 数据
            Element datasElement = DocumentHelper.createElement("Datas");
            out.writeOpen(datasElement);

            out.write(BackupUtil.ManagedDataToElment(moConn, flow, "UTF-8", false));

            if (rs != null && rs.hasData()) {
                int iSize = rs.getListData().size();
                int iPos = 0;
                for (DCoreCacheNode node : rs.getListData()) {
                    ProgressCtrlUtil.assertCancel(prog);
                    ProgressCtrlUtil.sendProcess(prog, (iPos++ * 100) / iSize, SrvRes.getString("Export flow node") + "(" + flow.getName() + ") : " + node.getName(), true);

                    DCoreBase coreMo = DCoreCacheNode.node2Mo(node);
                    String trace = getTrace(flow.getRDN(), node.getRDN());
                    if (!ToolUtilities.isStringEmpty(trace)) {
                        coreMo.setLastTrace(trace);
                    }

                    out.write(BackupUtil.ManagedDataToElment(null, coreMo, "UTF-8", false));
                    // LoadingMgr.addLoading is called once for every third node written.
                    if (iPos % 3 == 0) {
                        LoadingMgr.addLoading();
                    }
                }
            }

            out.writeClose(datasElement);
            out.writeClose(elmHead);
            out.endDocument();
            out.close();

            return ToolUtilities.readAndDeleteFile(sTmpFile);
        } finally {
            moConn.close();
            ToolUtilities.deleteFileFolder(new File(sTmpFile));
            ProgressCtrlUtil.sendFinishProcess(prog);
        }
    }

    public void importCoreStatus(EFlowMo dstFlow, DCorePool xmlMo, boolean saveHistory) throws Exception {
        // The DCorePool name encodes the PSM GUID and job name; a missing PSM, or a node not found
        // in the flow's cache, is skipped silently.
        String guid = PIMBase.getGuidByPoolName(xmlMo.getName());
        String jobName = PIMBase.getJobNameByPoolName(xmlMo.getName());

        ManagedData psm = mdaMgr.getInstance().getPSMByGUID(guid);
        if (psm == null) {
            return;
        }

        EFlowNode node = getFlowCache(dstFlow.getRDN()).getFlowNodeOfPsm(psm, jobName);
        if (node == null) {
            return;
        }
        importNodeStatus(dstFlow, node.getRDN(), xmlMo, saveHistory);
    }

    public void importNodeStatus(EFlowMo dstFlow, String nodeRDN, DCoreBase xmlMo, boolean saveHistory) throws Exception {
        // Computes the combined status at the object's own optime, under the update-node lock.
        nodeRDN = DNParser.getRDN(nodeRDN);
        LockObject lock = lockFlow_UpdateNode(dstFlow.getRDN());
        try {
            String impMsg = SrvRes.getString("Import status from file");

            int cmbStatus = DCorePeriodic.calculateCombinStatus(xmlMo, xmlMo.getOpTimeMill());
            // Statuses 10, 3, 4, 9, 1 and -1 are not imported as rows; the node is reset on the
            // center with the import message instead.
            if (cmbStatus == 10 || cmbStatus == 3 || cmbStatus == 4
                    || cmbStatus == 9 || cmbStatus == 1
                    || cmbStatus == -1) {
                resetNodes(dstFlow.getRDN(), ToolUtilities.newArrayList(nodeRDN), impMsg);
                return;
            }

            EFlowCenterIntf cent = getFlowCenterIntf(dstFlow);
            StatusRow row = new StatusRow();
            row.setStatus(cmbStatus);
            row.setRdn(nodeRDN);
            row.setOrgTime(xmlMo.getLastRunStartTime());
            row.setTime(xmlMo.getLastRunFinishTime());
            row.setTrace(xmlMo.getLastTrace());
            row.setErrorDetail(xmlMo.getLastErrorDetail());
            if (ToolUtilities.isStringEmpty(xmlMo.getLastErrorMsg())) {
                row.setMsg(impMsg);
            } else {
                // An existing error message gets the import note appended, for example "Timeout"
                // becomes "Timeout(Import status from file)" in the localized text.
                row.setMsg(xmlMo.getLastErrorMsg() + "(" + impMsg + ")");
            }
            cent.importNodeStatus(dstFlow.getRDN(), row, saveHistory);
        } catch (Exception exp) {
            // Any failure is logged as fatal and wrapped unchecked; the lock is released in
            // finally.
            ToolUtilities.fatal(LOG, "Update status exception", exp);
            throw new RuntimeException(exp);
        } finally {
            lock.unlock();
        }
    }

    public void importHistoryStatus(EFlowMo dstFlow, HistoryRow hisRow) throws Exception {
        // Hands the history row to the center under the update-node lock; failures are wrapped
        // unchecked.
        LockObject lock = lockFlow_UpdateNode(dstFlow.getRDN());
        try {
            EFlowCenterIntf cent = getFlowCenterIntf(dstFlow);
            cent.importHistory(dstFlow.getRDN(), hisRow);
        } catch (Exception exp) {
            ToolUtilities.fatal(LOG, "Update status exception", exp);
            throw new RuntimeException(exp);
        } finally {
            lock.unlock();
        }
    }

    public EFlowPureCache queryNodeFlow(String flowRdn, String nodeRdn, boolean allLayer) throws Exception {
        // Returns a snapshot holding the node with its sources and targets, one layer only or
        // every layer with allLayer. An unknown node gives an empty snapshot.
        EFlowPureCache cache = new EFlowPureCache();
        EFlowCache realCh = getFlowCache(flowRdn);

        EFlowNode node = realCh.getCacheNode(nodeRdn);
        if (node == null) {
            return cache;
        }
        cache.addNode(node);

        queryAllSource(flowRdn, nodeRdn, cache, allLayer);
        queryAllTarget(flowRdn, nodeRdn, cache, allLayer);

        //更新UserData
        return EFlowPlugin.getPlugin().updateCellUserData(cache);
    }

    public EFlowPureCache queryNodeSource(String flowRdn, String nodeRdn, boolean allLayer) throws Exception {
        // Sources only; the start node also records whether it has sources and targets beyond what
        // is shown.
        EFlowPureCache cache = new EFlowPureCache();
        EFlowCache realCh = getFlowCache(flowRdn);

        EFlowNode node = realCh.getCacheNode(nodeRdn);
        if (node == null) {
            return cache;
        }
        cache.addNode(node);
        cache.setHasExtSource(nodeRdn, realCh.getRelationCache().hasSource(nodeRdn));
        cache.setHasExtTarget(nodeRdn, realCh.getRelationCache().hasTarget(nodeRdn));
        queryAllSource(flowRdn, nodeRdn, cache, allLayer);

        //更新UserData
        return EFlowPlugin.getPlugin().updateCellUserData(cache);
    }

    public EFlowPureCache queryNodeTarget(String flowRdn, String nodeRdn, boolean allLayer) throws Exception {
        // Targets only, with the same flags on the start node.
        EFlowPureCache cache = new EFlowPureCache();
        EFlowCache realCh = getFlowCache(flowRdn);

        EFlowNode node = realCh.getCacheNode(nodeRdn);
        if (node == null) {
            return cache;
        }
        cache.addNode(node);
        cache.setHasExtSource(nodeRdn, realCh.getRelationCache().hasSource(nodeRdn));
        cache.setHasExtTarget(nodeRdn, realCh.getRelationCache().hasTarget(nodeRdn));
        queryAllTarget(flowRdn, nodeRdn, cache, allLayer);

        //更新UserData
        return EFlowPlugin.getPlugin().updateCellUserData(cache);
    }

    public EFlowPureCache queryNodeFlow(String flowRdn, Collection<String> expSrcs, Collection<String> expDsts) throws Exception {
        // Expands the given nodes by one step: expSrcs add their direct sources and links, and
        // expDsts add their direct targets and links. Links are de-duplicated by link RDN across
        // both passes, and each added neighbour is flagged with whether it extends further.
        EFlowPureCache cache = new EFlowPureCache();
        EFlowCache realCh = getFlowCache(flowRdn);

        Set<String> existLink = new TreeSet<>();
        if (expSrcs != null) {
            for (String expSrc : expSrcs) {
                EFlowNode node = realCh.getCacheNode(expSrc);
                if (node == null) {
                    continue;
                }
                cache.addNode(node);

                Set<String> lstSrc = realCh.getRelationCache().getSource(node.getRDN());
                if (lstSrc != null) {
                    for (String src : lstSrc) {
                        EFlowNode srcNode = realCh.getCacheNode(src);
                        cache.addNode(srcNode);
                        cache.setHasExtSource(src, realCh.getRelationCache().hasSource((src)));

                        FlowLinkKey lnk = realCh.findLink(src, node.getRDN());
                        if (!existLink.contains(lnk.getRdn())) {
                            cache.addLink(lnk);
                            existLink.add(lnk.getRdn());
                        }
                    }
                }
            }
        }

        if (expDsts != null) {
            for (String expDst : expDsts) {
                EFlowNode node = realCh.getCacheNode(expDst);
                if (node == null) {
                    continue;
                }
                cache.addNode(node);

                Set<String> lstDst = realCh.getRelationCache().getTarget(node.getRDN());
                if (lstDst != null) {
                    for (String dst : lstDst) {
                        EFlowNode srcNode = realCh.getCacheNode(dst);
                        cache.addNode(srcNode);
                        cache.setHasExtTarget(dst, realCh.getRelationCache().hasTarget((dst)));

                        FlowLinkKey lnk = realCh.findLink(node.getRDN(), dst);
                        if (!existLink.contains(lnk.getRdn())) {
                            cache.addLink(lnk);
                            existLink.add(lnk.getRdn());
                        }
                    }
                }
            }
        }

        //更新UserData
        return EFlowPlugin.getPlugin().updateCellUserData(cache);
    }

    public void queryAllSource(String flowRdn, String nodeRdn, EFlowPureCache cache, boolean allLayer) throws Exception {
        // Every link into nodeRdn is added. A source already in the result is not revisited, which
        // stops the depth-first recursion on cycles and shared ancestors.
        EFlowCache realCh = getFlowCache(flowRdn);

        Set<String> allSrc = realCh.getRelationCache().getSource(nodeRdn);
        if (allSrc != null) {
            for (String src : allSrc) {
                cache.addLink(realCh.findLink(src, nodeRdn));
                if (cache.getNodeMap().get(src) != null) {
                    continue;
                }
                cache.addNode(realCh.getCacheNode(src));
                cache.setHasExtSource(src, realCh.getRelationCache().hasSource(src));

                if (!allLayer) {
                    continue;
                }

                queryAllSource(flowRdn, src, cache, allLayer);
            }
        }
    }

    public void queryAllTarget(String flowRdn, String nodeRdn, EFlowPureCache cache, boolean allLayer) throws Exception {
        // Mirror of queryAllSource following outgoing links; a target already present is not
        // expanded again.
        EFlowCache realCh = getFlowCache(flowRdn);

        Set<String> allDst = realCh.getRelationCache().getTarget(nodeRdn);
        if (allDst != null) {
            for (String dst : allDst) {
                cache.addLink(realCh.findLink(nodeRdn, dst));
                if (cache.getNodeMap().get(dst) != null) {
                    continue;
                }
                cache.addNode(realCh.getCacheNode(dst));
                cache.setHasExtTarget(dst, realCh.getRelationCache().hasTarget(dst));

                if (!allLayer) {
                    continue;
                }

                queryAllTarget(flowRdn, dst, cache, allLayer);
            }
        }
    }

    public EFlowNodeMo findNodeByName(String flowRoot, String poolName) throws Exception {
        // Returns the first node child of the flow with that name, reading a page of one.
        MDMgrConn moMgr = getMoMgr();
        try {
            NameValuePair<String> nvName = new NameValuePair("name", poolName);
            List<ManagedData> lstMos = moMgr.getChildMOList(DNParser.getRDN(flowRoot),
                    MDUtil.getClassNameForMo(EFlowNodeMo.class),
                    nvName, null, 0, 1, null, null);
            if (ToolUtilities.isObjectEmpty(lstMos)) {
                return null;
            }
            return (EFlowNodeMo) lstMos.get(0);
        } finally {
            releaseMoMgr(moMgr);
        }
    }

    public String findNodeRdnByName(String flowRoot, String poolName) throws Exception {
        // RDN of the named node, or null when there is none.
        EFlowNodeMo mo = findNodeByName(flowRoot, poolName);
        return (mo == null) ? null : mo.getRDN();
    }

}
