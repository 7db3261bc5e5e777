package com.telrito.dfc.mgr;

import alarm.service.AlarmMgr;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.EFlow.EFlowCache;
import com.telrito.dfc.mgr.EFlow.EFlowCenterCallBackIntf;
import com.telrito.dfc.mgr.EFlow.EFlowLinkInfo;
import com.telrito.dfc.mgr.EFlow.EFlowMgr;
import com.telrito.dfc.mgr.EFlow.EFlowPureCache;
import com.telrito.dfc.mgr.EFlow.EFlowStastic;
import com.telrito.dfc.mgr.EFlow.EFlowSwitchInfo;
import com.telrito.dfc.mgr.EFlow.HistoryRow;
import com.telrito.dfc.mgr.entity.DBEntity;
import com.telrito.dfc.mgr.entity.DBEntityUtil;
import com.telrito.dfc.mgr.entity.DBTableCreater;
import com.telrito.dfc.mgr.entity.EntityClassMgr;
import com.telrito.dfc.mgr.entity.EntityUtil;
import com.telrito.dfc.mgr.entity.MdaEntity;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.mgr.MDMgr;
import com.telrito.sshAgent.SshAgentCache;
import com.telrito.sshAgent.SshAgentIntf;
import com.telrito.sshAgent.SshMasterMgr;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modeldef.alarm.model.MDAlarm;
import modeldef.com.telrito.dfc.EFlow.EFlowFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.mda.PsmMirror;
import modeldef.com.telrito.dfc.physical.ServerProcessAgentMO;
import modeldef.com.telrito.dfc.physical.SshAgentMO;
import modeldef.com.telrito.env.EnvMO;

import org.mvel2.OpTime;

/**
 * RMI-facing facade for the flow services. Nearly every method hands off to a singleton manager;
 * the batch and export calls return a progress handle at once and do their work on another thread.
 */
public class dfcImpl extends RemoteObject implements dfcIntf, EFlowCenterCallBackIntf {


    @Override
    public MultiPageResult<DCoreCacheNode> queryEFlowNodeData(EFlowMo eflow, int iCmbStatus, String sNameFilter, NameValuePair nv, DCoreAdvFilter advFilter, OrderByPair order, int startPos, int iPageSize) throws Exception {
        return EFlowMgr.getInstance().queryFlowNodeData(eflow, iCmbStatus, sNameFilter, nv, advFilter, order, startPos, iPageSize);
    }


    @Override
    public MultiPageResult<DCoreCacheNode> queryEFlowHistoryNodeData(EFlowMo eflow, long optime, int iCmbStatus, String sNameFilter, NameValuePair nv, DCoreAdvFilter advFilter, OrderByPair order, int startPos, int iPageSize) throws Exception {
        return EFlowMgr.getInstance().queryHistoryNodeData(eflow, optime, iCmbStatus, sNameFilter, nv, advFilter, order, startPos, iPageSize);
    }

    @Override
    public SrvProgressIntf updateEFlowQueueBatch(String flowRdn, Set<String> lstRdns, String queueRdn, boolean ignoreVersion) throws Exception {
        SrvProgressImpl srvProg = new SrvProgressImpl();
        // The target method is looked up by this string and gets the array as its arguments, so a
        // rename or a change of parameter order in EFlowMgr fails only at run time. The progress
        // object goes first so the batch can report on the instance returned here.
        ToolUtilities.asynCallFunction(EFlowMgr.getInstance(), "updateNodeQueueBatch", new Object[]{srvProg, flowRdn, lstRdns, queueRdn, ignoreVersion});
        return srvProg;
    }

    @Override
    public void updateEFlowResource(String flowRdn, String nodeRdn, Map<String, Integer> mapRes, int pendSec) throws Exception {
        EFlowMgr.getInstance().updateNodeResource(flowRdn, nodeRdn, mapRes, pendSec);
    }

    @Override
    public SrvProgressIntf updateEFlowResourceBatch(String flowRdn, Set<String> lstRdns, Map<String, Integer> mapRes, int pendSec, boolean ignoreVersion) throws Exception {
        SrvProgressImpl srvProg = new SrvProgressImpl();
        // Same by-name call as the queue batch: the argument order must match
        // updateNodeResourceBatch exactly, with the progress first.
        ToolUtilities.asynCallFunction(EFlowMgr.getInstance(), "updateNodeResourceBatch", new Object[]{srvProg, flowRdn, lstRdns, mapRes, pendSec, ignoreVersion});
        return srvProg;
    }

    @Override
    public void updateEFlowNode_Priority(String nodeRDN, int priority) throws Exception {
        EFlowMgr.getInstance().updateNode_Priority(nodeRDN, priority);
    }

    @Override
    public SrvProgressIntf updateEFlowPriorityBatch(String flowRdn, Set<String> lstRdns, int priority, boolean ignoreVersion) throws Exception {
        SrvProgressImpl srvProg = new SrvProgressImpl();
        // Same by-name call: the argument order must match updateNodePriorityBatch, with the
        // progress first.
        ToolUtilities.asynCallFunction(EFlowMgr.getInstance(), "updateNodePriorityBatch", new Object[]{srvProg, flowRdn, lstRdns, priority, ignoreVersion});
        return srvProg;
    }

    @Override
    public EFlowQueue createEFlowQueue(String flowRdn, String name, int runSize, DCQueueGroup relateGroup) throws Exception {
        return EFlowMgr.getInstance().createQueue(flowRdn, name, runSize, relateGroup);
    }

    @Override
    public void deleteEFlowQueue(EFlowQueue queue) throws Exception {
        EFlowMgr.getInstance().deleteQueue(queue);
    }

    @Override
    public EFlowQueue updateEFlowQueue(String queueRdn, String sName, int maxSize, boolean suspend) throws Exception {
        return EFlowMgr.getInstance().updateQueue(queueRdn, sName, maxSize, suspend);
    }

    @Override
    public EFlowQueue suspendEFlowQueue(String queueRdn, boolean suspend) throws Exception {
        return EFlowMgr.getInstance().suspendQueue(queueRdn, suspend);
    }

    @Override
    public Map<String, Integer> queryEFlowStatus(String flowRdn, Collection<String> nodeRdns) throws Exception {
        return EFlowMgr.getInstance().queryStatus(flowRdn, nodeRdns);
    }

    @Override
    public int queryENodeStatus(String flowRdn, String nodeRdn) throws Exception {
        return EFlowMgr.getInstance().queryStatus(flowRdn, nodeRdn);
    }

    @Override
    public EFlowMo updateEFlow_ChangeCenter(String rdn, String newFlowCenter) throws Exception {
        return EFlowMgr.getInstance().updateEFlow_ChangeCenter(rdn, newFlowCenter);
    }

    @Override
    public EFlowMo updateEFlow_SetActiveSuspend(String rdn, boolean active) throws Exception {
        return EFlowMgr.getInstance().updateEFlow_SetActiveSuspend(rdn, active);
    }

    @Override
    public void startEFlow(String flowRdn, OpTime forceOptime) throws Exception {
        // Starts the flow with forceOptime passed through unchanged.
        EFlowMgr.getInstance().tryStartFlow(flowRdn, forceOptime, true, true);
    }

    @Override
    public Pair<SshAgentMO, SshAgentIntf> allocSshAgent(String sAgent, String flowType) throws Exception {
        SshAgentCache.SshAgentPair pr = SshMasterMgr.getInstance().allocAgent(sAgent, flowType);
        // No agent could be allocated for this name and flow type; callers get null rather than an
        // exception.
        if (pr == null) return null;
        return new Pair(pr.getAgentMO(), pr.getAgentIntf());
    }

    @Override
    public void terminateEFlow(String flowRdn, boolean suspend) throws Exception {
        EFlowMgr.getInstance().terminateFlow(flowRdn, suspend);
    }

    @Override
    public void terminateEFlowNodes(String flowRdn, Collection<String> nodes, long timeOut) throws Exception {
        EFlowMgr.getInstance().terminateNodes(flowRdn, nodes, timeOut);
    }

    @Override
    public SshAgentIntf getSshAgentIntf(String agentRdn) {
        return SshAgentCache.getInstance().getAgentIntf(agentRdn);
    }

    @Override
    public ManagedData getPsmByGUID(String sGUID) throws Exception {
        return getPSMByGUID(sGUID);
    }

    @Override
    public MdaEntity getEntityFromPSM(ManagedData psm, String sAttrName) throws Exception {
        return EntityClassMgr.getInstance().getEntityFromPsm(psm, sAttrName);
    }

    @Override
    public MdaEntity getEntityByGUID(String guid, String sAttrName) throws Exception {
        return EntityClassMgr.getInstance().getEntityByGUID(guid, sAttrName);
    }

    @Override
    public String createEntity(MdaEntity entity, EnvMO env, Map<String, String> vars) throws Exception {
        return EntityUtil.createEntity(entity, env, vars, EntityClassMgr.getInstance());
    }

    @Override
    public String getDBEntityCreateDDL(DBEntity entity, EnvMO env, Map<String, String> vars) throws Exception {
        // The table creator is chosen for the entity and environment, then asked for the DDL using
        // the same environment and the caller's variables.
        DBTableCreater creater = DBEntityUtil.getTableCreater(entity, env, getInstance());
        return creater.generateTableSQL(vars, env, getInstance());
    }

    @Override
    public String getEntityRealName(MdaEntity entity, Map<String, String> mapVars) throws Exception {
        return EntityUtil.calcRealEntityName(entity, mapVars, EntityClassMgr.getInstance());
    }

    @Override
    public String getEntityRealName(MdaEntity entity, EnvMO envMo, Map<String, String> mapVars) throws Exception {
        return EntityUtil.calcRealEntityName(entity, mapVars, EntityClassMgr.getInstance());
    }

    @Override
    public void createAlarm(String code, String source, String comment) throws RemoteException, Exception {
        // The alarm is created through the model manager by class name rather than constructed
        // directly; the cast fails if that class is not MDAlarm.
        MDAlarm alarm = MDAlarm.class.cast(MDMgr.getInstance().newMOInstanceByClassName(MDAlarm.CLASS_NAME));
        alarm.setCode(code);
        alarm.setSource(source);
        alarm.setComment(comment);
        AlarmMgr.create(alarm);
    }

    @Override
    public void switchEFlowPeriodic(String flowRdn, long optime) throws Exception {
        // The cast fails if the RDN does not name a flow. This overload forces a switch to the
        // given optime, while the EFlowSwitchInfo overload goes through trySwitchPeriodic.
        EFlowMgr.getInstance().forceSwitchPeriodic((EFlowMo) this.getMo(flowRdn), optime);
    }

    @Override
    public void switchEFlowPeriodic(String flowRdn, EFlowSwitchInfo switchInfo) throws Exception {
        EFlowMgr.getInstance().trySwitchPeriodic(flowRdn, switchInfo);
    }


    @Override
    public long getEFlowOptime(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().getFlowOptime(flowRdn);
    }

    @Override
    public long getEFlowAppOptime(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().getFlowAppOptime(flowRdn);
    }

    // 获取node logs
    @Override
    public String getEFlowNodeTrace(String nodeRdn) throws Exception {
        // The cast fails if the RDN does not name a flow node. The flow's RDN is taken from the
        // node's parent DN, so a node must sit directly under its flow.
        EFlowNodeMo node = (EFlowNodeMo) getMo(nodeRdn);
        return EFlowMgr.getInstance().getTrace(DNParser.getRDN(node.getPDN()), node.getRDN());
    }

    @Override
    public ManagedData getMo_WithError(String srdn) throws java.rmi.RemoteException, com.telrito.model.exception.McValidationException, com.telrito.model.exception.McException {
        ManagedData mo = BaseMgr.getInstance().getMo_WithError(srdn);
        // Models get their user properties set before being returned; other managed data is
        // returned as loaded.
        if (mo instanceof Model)
            mdaMgr.getInstance().setModelUserProp((Model) mo);
        return mo;
    }

    @Override
    public MultiPageResult<HistoryRow> queryEFlowHistory(String flowRdn, Collection<String> nodeRdns, int startPos, int count) throws Exception {
        return EFlowMgr.getInstance().queryHistoryRows(flowRdn, nodeRdns, startPos, count);
    }

    @Override
    public Map<String, HistoryRow> queryEFlowHistoryRowMap(String flowRdn, Collection<String> nodeRdns, long hisOptime, long absNodeTime) throws Exception {
        return EFlowMgr.getInstance().queryHistoryRowMap(flowRdn, nodeRdns, hisOptime, absNodeTime);
    }

    @Override
    public List<FlowAndNode> getFlowAndNodeOfPsm(String sRDN) throws McValidationException, McException {
        return FlowMgr.getInstance().getFlowAndNodeOfPsm(sRDN);
    }

    @Override
    public List<FlowAndNode> getFlowAndNodeOfPsm(String sRDN, int threadPriority) throws Exception {
        // The priority applies to the calling thread and is not reset before return.
        // Thread.setPriority rejects values outside Thread.MIN_PRIORITY to Thread.MAX_PRIORITY (1
        // to 10) with IllegalArgumentException.
        Thread.currentThread().setPriority(threadPriority);
        return FlowMgr.getInstance().getFlowAndNodeOfPsm(sRDN);
    }

    @Override
    public Set<PsmMirror> getMirrorPsm(String srcPsm) throws McValidationException, McException {
        return mdaMgr.getInstance().getMirrorPsm(srcPsm);
    }

    @Override
    public Set<String> getMirrorFlowNode(String srcPsm) throws McValidationException, McException {
        return mdaMgr.getInstance().getMirrorFlowNode(srcPsm);
    }

    @Override
    public void fireTriggerMirrorNodes(Set<String> mirrorNodes) throws RemoteException {
        EFlowMgr.getInstance().fireTriggerMirrorNodes(mirrorNodes);
    }

    @Override
    public Set<String> unsafe_queryEFlowLastLayer(String flowRdn, String dstNode) throws Exception {
        return EFlowMgr.getInstance().unsafe_queryEFlowLastLayer(flowRdn, dstNode);
    }

    @Override
    public boolean isServerProcess(String agentRdn) throws RemoteException {
        return SshMasterMgr.getInstance().isServerProcess(agentRdn);
    }

    @Override
    public SshAgentMO updateSshFlowCenterConfig(SshAgentMO agtGui) throws Exception {
        return SshMasterMgr.getInstance().updateSshFlowCenterConfig(agtGui);
    }

    @Override
    public ServerProcessAgentMO getServerProcessAgent() throws RemoteException {
        // The instance is fetched and dropped so that any set-up getInstance performs is done
        // before the static getter runs.
        SshMasterMgr.getInstance();
        return SshMasterMgr.getServerProcessAgent();
    }

    @Override
    public EFlowMo saveEFlowContext(String flowRDN, JsonMap fc) throws Exception {
        return EFlowMgr.getInstance().updateEFlow_Context(flowRDN, fc);
    }

    @Override
    public EFlowMo saveEFlowContext(String flowRDN, JsonMap fc, CmpIOConf ioConf) throws Exception {
        return EFlowMgr.getInstance().updateEFlow_Context(flowRDN, fc, ioConf);
    }

    @Override
    public EFlowMo saveEFlowContext(String flowRDN, String key, String value) throws Exception {
        return EFlowMgr.getInstance().updateEFlow_Context(flowRDN, key, value);
    }

    @Override
    public EFlowMo removeEFlowContext(String flowRDN, String key) throws Exception {
        return EFlowMgr.getInstance().removeEFlow_Context(flowRDN, key);
    }

    @Override
    public SrvProgressIntf<List<EFlowLinkInfo>> getAllEFlowRelation(EFlowMo flowMo) throws Exception {
        EFlowCache cache = EFlowMgr.getInstance().getFlowCache(flowMo.getRDN());
        // Null is returned when the flow has no cache loaded, so callers must check before
        // polling.
        if (cache != null)
            return cache.getAllRelation();
        return null;
    }

    @Override
    public void resetAllEFlowNodes(String flowRdn, String msg, boolean onlyFailed) throws Exception {
        EFlowMgr.getInstance().resetAllNodes(flowRdn, msg, onlyFailed);
    }

    @Override
    public void resetEFlowNodes(String flowRdn, Collection<String> nodes, String msg) throws Exception {
        EFlowMgr.getInstance().resetNodes(flowRdn, nodes, msg);
    }

    @Override
    public void ignoreEFlowNode(String flowRdn, String nodeRdn, String msg) throws Exception {
        EFlowMgr.getInstance().ignoreNode(flowRdn, nodeRdn, msg);
    }

    @Override
    public void suspendEFlowNodes(String flowRdn, Collection<String> nodes, String msg) throws Exception {
        EFlowMgr.getInstance().suspendNodes(flowRdn, nodes, msg);
    }

    @Override
    public void deleteEFlowNodes(String flowRdn, Collection<String> nodes) throws Exception {
        EFlowMgr.getInstance().deleteNodes(flowRdn, nodes);
    }

    @Override
    public Set<String> unsafe_getAllNodes(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().unsafe_getAllNodes(flowRdn);
    }

    @Override
    public Map<String, String> unsafe_getAllNodeQueues(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().unsafe_getAllNodeQueues(flowRdn);
    }

    @Override
    public boolean unsafe_isNodeExist(String flowRdn, String nodeRdn) throws Exception {
        return EFlowMgr.getInstance().unsafe_isNodeExist(flowRdn, nodeRdn);
    }

    @Override
    public MultiPageResult<EFlowStastic> queryAllEFlowStastic(String nameFilter, int pos, int pageSize) throws Exception {
        return EFlowMgr.getInstance().queryAllStastic(nameFilter, pos, pageSize);
    }

    @Override
    public List<EFlowStastic> queryEFlowStastic(List<String> flowRdns, boolean ignoreError) throws Exception {
        return EFlowMgr.getInstance().queryStastic(flowRdns, ignoreError);
    }

    @Override
    public ServerRPCIntf getRpcByUUID(String agtRdn, String rmtUuid) throws Exception {
        // A missing pair means the agent is no longer registered; a pair without an interface
        // means it is still known but not reachable. The two cases get different messages.
        SshAgentCache.SshAgentPair agtPair = SshAgentCache.getInstance().getAgentPair(agtRdn);
        if (agtPair == null) throw new Exception(SrvRes.getString("Agent was removed") + " : " + agtRdn);
        if (agtPair.getAgentIntf() == null)
            throw new Exception(SrvRes.getString("Agent is disconnected or invalid") + " : " + agtRdn);
        return agtPair.getAgentIntf().getRpcByUUID(rmtUuid);
    }

    @Override
    public void changeENodeAgent(String sRDN, String agentName) throws Exception {
        EFlowMgr.getInstance().updateNode_Agent(sRDN, agentName);
    }

    @Override
    public void changeENodeAgent(String sRDN, List<String> agentNames) throws Exception {
        // The list is joined into one agent string and handled by the single-string overload, so
        // both forms follow the same path.
        changeENodeAgent(sRDN, SshAgentMO.combinDstAgentString(agentNames));
    }

    @Override
    public SrvProgressIntf changeWholeEFlowAgent(String flowRdn, List<String> agentNames) throws Exception {
        // Joins the agent names into one string and delegates, so both overloads share the same
        // background update.
        return changeWholeEFlowAgent(flowRdn, SshAgentMO.combinDstAgentString(agentNames));
    }

    @Override
    public SrvProgressIntf changeWholeEFlowAgent(String flowRdn, String agentName) throws Exception {
        SrvProgressImpl prog = new SrvProgressImpl();
        // Runs the whole-flow agent change on another thread by method name; the argument order
        // must match updateAllNodeAgent.
        ToolUtilities.AnsyncCallThread thread = ToolUtilities.asynCallFunction(EFlowMgr.getInstance(), "updateAllNodeAgent", new Object[]{prog, flowRdn, agentName});
        // The thread is checked once, right after it starts; an exception it reports at that
        // moment is rethrown instead of returning the progress, and anything later is seen only
        // through the progress.
        if (thread.isResultException())
            ToolUtilities.throwException(thread.getException());

        return prog;
    }

    @Override
    public EFlowFolder saveEFlowFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
        return EFlowMgr.getInstance().saveFlowFolder(folderName, pdn, ignoreVersion);
    }

    @Override
    public boolean isAllEFlowSuspend() throws RemoteException, McException {
        return EFlowMgr.getInstance().isAllSuspend();
    }

    @Override
    public SrvProgressIntf<byte[]> exportEFlowStatus(String flowRDN) throws RemoteException {
        SrvProgressIntf<byte[]> srvProg = new SrvProgressImpl();
        // Returns at once; the exported bytes or the failure arrive later through srvProg, filled
        // in by doExportEFlowStatus on another thread.
        ToolUtilities.asynCallFunction(this, "doExportEFlowStatus", new Object[]{srvProg, flowRDN});
        return srvProg;
    }

    /**
     * Public because it is invoked by name through asynCallFunction from exportEFlowStatus, not
     * from the interface. Failures are stored on the progress instead of thrown, and the finally
     * block always marks the progress not alive, so a client polling it stops even after an error.
     */
    public void doExportEFlowStatus(SrvProgressImpl<byte[]> srvProg, String flowRDN) {
        try {
            byte[] result = EFlowMgr.getInstance().exportOneFlowStatus(srvProg, flowRDN);
            srvProg.setResult(result);
        } catch (Throwable err) {
            srvProg.setException(err);
        } finally {
            srvProg.setIsAlive(false);
        }
    }

    @Override
    public EFlowMo importEFlow(EFlowMo flow) throws Exception {
        return EFlowMgr.getInstance().importFlow(flow, false);
    }

    @Override
    public DCoreCacheNode getEFlowCacheNode(String sRDN) throws Exception {
        return EFlowMgr.getInstance().getDCoreCacheNode(sRDN);
    }

    @Override
    public int getEFlowTotalNodes(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().getTotalCount(flowRdn);
    }

    @Override
    public EFlowPureCache queryENodeFlow(String flowRdn, String focuseNode, boolean allLayer) throws Exception {
        return EFlowMgr.getInstance().queryNodeFlow(flowRdn, focuseNode, allLayer);
    }

    @Override
    public EFlowPureCache queryENodeFlow(String flowRdn, Collection<String> expSrcs, Collection<String> expDsts) throws Exception {
        return EFlowMgr.getInstance().queryNodeFlow(flowRdn, expSrcs, expDsts);
    }

    @Override
    public ServerRPCIntf getEFlowNodeRpc(String nodeRdn) throws Exception {
        // The flow RDN is taken from the node's parent DN, as in getEFlowNodeTrace.
        return EFlowMgr.getInstance().getRpc(DNParser.getRDN(getPDN(nodeRdn)), nodeRdn);
    }


}
