/*
 * Manages SSH-deployed agent processes for the server. At startup it loads their managed objects
 * into SshAgentCache. It applies create, delete, rebuild and setting changes to both the stored
 * object (through BaseMgr) and the cache, and it picks a connected agent to run a job by remote
 * call. The set and reset methods share one order: refuse the server's own in-process agent, look
 * the agent up in the cache, persist an edited clone, then refresh the cache. Allocation filters
 * the cached statuses, orders candidates by reported plus virtual loading, pings them in turn and
 * marks the chosen agent busy through _lock around the remote call.
 */
package com.telrito.sshAgent;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.dataFlow.DFlowDB;
import com.telrito.dfc.mgr.dataFlow.DFlowRunRecord;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.gardian.GUDConst;
import com.telrito.lc.LcMgrEx;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.telrito.sshAgent.SshAgentCache.SshAgentPair;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.physical.ServerProcessAgentMO;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

/**
 * Singleton reached through getInstance. Its only instance state is _lock and the lazily built
 * machine key; agent data lives in SshAgentCache, and the server-process object lives in the
 * static _serverAgent.
 */
public class SshMasterMgr
{
    public static final String LOG = "Master Mgr";
    private static SshMasterMgr instance = null;
    /**
     * Creates the single instance lazily under the class lock, so concurrent first callers share
     * one object. A checked exception from the constructor is rethrown wrapped in a
     * RuntimeException, and instance stays null, so a later call tries again.
     */
    public synchronized static SshMasterMgr getInstance()
    {
        if (instance == null)
        {
            try
            {
                instance = new SshMasterMgr();
            }
            catch (Exception exp)
            {
                throw new RuntimeException(exp);
            }
        }
        return instance;
    }
    /**
     * Returns SshMasterImpl's singleton as the remote-facing master interface.
     */
    public static SshMasterIntf getMaster() throws RemoteException
    {
        return SshMasterImpl.getInstance();
    }
    /**
     * A worker process returns before initData, so its instance holds no cached agents; any other
     * process loads them at construction.
     */
    private SshMasterMgr() throws Exception
    {
        if (MppContext.isWorker())
            return;
        initData();
    }
    /**
     * On a standby server the stored agents are switched first, and only then is the cache filled.
     */
    private void initData() throws Exception
    {
        if (MppContext.isStandyBy())
        {
            switchAll2Standby();
        }
        //load and init all local agent
        getServerProcessAgent();
        // The getServerProcessAgent call above makes sure the server-process object exists,
        // creating and committing it if absent. It is then appended to the queried list, so the
        // cache also holds the in-process agent.
        List<ManagedData> allAgentMos = mdaMgr.getInstance().getMOList(MDUtil.getClassNameForMo(SshAgentMO.class), null, null, true);
        allAgentMos.add(getServerProcessAgent());
        // The server-process object passes through the same cast, so SshAgentCache handles it as
        // one more agent.
        for (ManagedData agent : allAgentMos)
            SshAgentCache.getInstance().add((SshAgentMO) agent);
    }
    /**
     * Redeploys and restarts every enabled, SSH-deployed agent in parallel on a CmnThreadPool,
     * then blocks until the pool reports no running task. A failure for one agent is logged and
     * neither stops the others nor makes this method throw.
     */
    protected void switchAll2Standby() throws Exception
    {
        CmnThreadPool thrPool = new CmnThreadPool("Switch Agent Standby", 0, 10);
        List<ManagedData> allAgentMos = mdaMgr.getInstance().getMOList(MDUtil.getClassNameForMo(SshAgentMO.class), null, null, true);
        for (ManagedData agt : allAgentMos)
        {
            SshAgentMO agtMo = (SshAgentMO) agt;
            // Disabled agents and agents not deployed by SSH are left untouched.
            if (agtMo.isDisabled() || !agtMo.isDeployBySsh())
                continue;
            // The agent object is passed as parameter 0 and read back with getParam(0) inside run,
            // instead of being captured from the loop variable.
            CmnRunnable runna = new CmnRunnable(agtMo.getRDN(), new Object[] { agtMo })
            {
                @Override
                public void run()
                {
                    SshAgentMO agtMo = (SshAgentMO) getParam(0);
                    String sName = agtMo.getNameText();
                    try
                    {
                        System.out.println("Begin switch agent : " + sName);
                        // The steps run in order: push the SSH custom file, stop the old process
                        // (waiting up to 10 000 ms), then start it again. An exception at any step
                        // skips the remaining steps for this agent only.
                        AgentDeployTool.deploySshCustomFile(agtMo);
                        System.out.println("Terminate agent : " + sName);
                        AgentDeployTool.stopAgent(agtMo, 10 * 1000);
                        System.out.println("Start agent : " + sName);
                        AgentDeployTool.startAgent(agtMo, false);
                        System.out.println("Finish switch agent to standby server: " + sName);
                    }
                    catch (Throwable err)
                    {
                        ToolUtilities.error("Failed to switch agent to standby : " + sName, err);
                    }
                }
            };
            thrPool.run(runna);
        }
        //wait for switch progress finished
        do
        {
            // Polls once a second. The do-while body runs at least once, so there is a wait of
            // about one second even when no task was queued.
            ToolUtilities.sleep(1000);
        }
        while (thrPool.isRunning());
    }
    /**
     * Empties the cache before reloading, so agents deleted from storage drop out. On a standby
     * server this also repeats the switch done in initData.
     */
    public void reloadAllDeamon() throws Exception
    {
        SshAgentCache.getInstance().clearCache();
        initData();
    }
    public List<SshAgentMO> getAllDeamons() throws Exception
    {
        return SshAgentCache.getInstance().getAgentMos();
    }
    public List<SshAgentMO> getVisibleDeamons() throws Exception
    {
        return SshAgentCache.getInstance().getVisibleAgentMo();
    }
    /**
     * Maps each cached agent's RDN to its name; a repeated RDN keeps the last entry seen.
     */
    public Map<String, String> getAllAgentNames()
    {
        HashMap<String, String> mapRet = new HashMap<String, String>();
        List<SshAgentMO> lstAgts = SshAgentCache.getInstance().getAgentMos();
        for (SshAgentMO mo : lstAgts)
        {
            mapRet.put(mo.getRDN(), mo.getName());
        }
        return mapRet;
    }
    public SshAgentMO getAgentMO(String id)
    {
        return SshAgentCache.getInstance().getAgentMO(id);
    }
    /**
     * A null or empty name returns null without consulting the cache.
     */
    public SshAgentMO getAgentMOByName(String name)
    {
        if (ToolUtilities.isStringEmpty(name))
            return null;
        return SshAgentCache.getInstance().getAgentByName(name);
    }
    public SshAgentIntf getAgentIntf(String rdn)
    {
        return SshAgentCache.getInstance().getAgentIntf(rdn);
    }
    /**
     * Validation, the duplicate-name check and the agent-count check all run before createMo, so a
     * rejected agent is never persisted. The object returned by createMo replaces the argument and
     * is what the cache and the rebuild queue receive. Deployment itself is not done here; it is
     * queued through rebuildAgentLater with a message naming the agent.
     */
    public SshAgentMO createAgent(SshAgentMO agtMo) throws Exception
    {
        SshAgentMO.validatAgentMo(agtMo);
        if (getAgentMOByName(agtMo.getName()) != null)
            throw new Exception(SrvRes.getString("Agent name is duplicated"));
        LcMgrEx.checkAgentCount(SshAgentCache.getInstance().getUserAgentCount());
        agtMo = (SshAgentMO) BaseMgr.getInstance().createMo(agtMo);
        // refresh agent status
        SshAgentPair pair = SshAgentCache.getInstance().add(agtMo).clone();
        // The pair returned by add is cloned, the copy's ping time is refreshed, and the copy is
        // written back through update instead of editing the cached pair in place.
        pair.updatePingByAgentTime();
        SshAgentCache.getInstance().update(pair);
        rebuildAgentLater(agtMo, SrvRes.getString("Create new agent") + " : " + agtMo.getNameText());
        return agtMo;
    }
    /**
     * Accepts a full DN or an RDN, normalised with DNParser, and returns silently for an unknown
     * agent. The deployment is stopped and removed before the stored object and cache entry are
     * deleted, so if stopAndRemove throws, both stay in place.
     */
    public void deleteAgent(String agentRDN) throws Exception
    {
        agentRDN = DNParser.getRDN(agentRDN);
        if (this.isServerProcess(agentRDN))
            throw new Exception(SrvRes.getString("Can not delete server process"));
        SshAgentMO agent = getAgentMO(agentRDN);
        if (agent == null)
            return;
        AgentDeployTool.stopAndRemove(agent);
        BaseMgr.getInstance().deleteMo(agentRDN);
        SshAgentCache.getInstance().remove(agentRDN);
    }
    /**
     * Queues the agent in the cache's rebuild pool and returns at once; rebuildAgent below does
     * the work in the caller's thread.
     */
    public void rebuildAgentLater(SshAgentMO agtMo, String rebuildMsg)
    {
        SshAgentCache.getInstance().add2RebuildPool(agtMo, rebuildMsg);
    }
    /**
     * Overload with the default cause message and clearFailTime set to true.
     */
    public SshAgentMO rebuildAgent(SshAgentMO agtMo, long timeout) throws TimeoutException, Exception
    {
        return rebuildAgent(agtMo, timeout, SrvRes.getString("Rebuilding agent"), true);
    }
    /**
     * Prints an empty line to standard output, then logs the text under LOG.
     */
    public static void info(String s)
    {
        System.out.println();
        ToolUtilities.info(LOG, s);
    }
    /**
     * Redeploys one agent while holding its install lock from SshAgentCache. If the lock is
     * already held, it throws at once instead of waiting, and once taken the lock is released in
     * finally. timeout bounds only the stop of the old agent. With clearFailTime false, the new
     * pair keeps the previous ping-fail time, so a rebuild does not reset it.
     */
    public SshAgentMO rebuildAgent(SshAgentMO agtMo, long timeout, String rebuildCause, boolean clearFailTime) throws TimeoutException, Exception
    {
        if (this.isServerProcess(agtMo.getRDN()))
            throw new Exception(SrvRes.getString("Can not delete server process"));
        if (!SshAgentCache.getInstance().tryLockForInstall(agtMo.getRDN()))
            throw new Exception(SrvRes.getString("Failed to lock rebuilding agent"));
        try
        {
            // stop and remove old agent
            info("Begin stop and remove agent : " + agtMo.getName());
            // The old pair is read before stopAndRemoveAgent so its ping-fail time can still be
            // copied afterwards. It may be null, which the copy step checks.
            SshAgentPair orgPair = SshAgentCache.getInstance().getAgentPair(agtMo.getRDN());
            try
            {
                // Errors here are logged and swallowed, so the MO update and reinstall go ahead
                // even if the old process could not be stopped.
                SshAgentCache.getInstance().stopAndRemoveAgent(agtMo.getRDN(), timeout);
            }
            catch (Throwable err)
            {
                ToolUtilities.error(LOG, "Failed to stop and remove old agent : " + agtMo.getName(), err);
            }
            // update agent MO
            info("Update agent MO : " + agtMo.getName());
            agtMo = (SshAgentMO) BaseMgr.getInstance().updateMo(agtMo);
            // refresh agent status
            SshAgentPair pair = SshAgentCache.getInstance().add(agtMo).clone();
            if (!(clearFailTime) && (orgPair != null))
            {
                pair.setPingFailTime(orgPair.getPingFailTime());
            }
            // rebuildCause is recorded as the pair's error before the cache is updated and the
            // install starts.
            pair.setError(new Exception(rebuildCause));
            SshAgentCache.getInstance().update(pair);
            // If installAndStartup throws, the exception leaves this method after the cached pair
            // was already updated, and the ping refresh below is skipped.
            SshAgentCache.getInstance().installAndStartup(agtMo, clearFailTime);
            pair.updatePingByAgentTime();
            return agtMo;
        }
        finally
        {
            SshAgentCache.getInstance().unlockInstall(agtMo.getRDN());
        }
    }
    /**
     * Persists the disabled flag and refreshes the cached object, status and ping time. Asking for
     * the current value returns the cached object without persisting anything. A change from
     * disabled to enabled on an agent that is not connected triggers tryRestart on the cache.
     * Separately, a connected agent has its flow center set to the opposite of isDisabled.
     */
    public SshAgentMO setAgentDisable(String agentRDN, boolean isDisabled) throws TimeoutException, Exception
    {
        if (this.isServerProcess(agentRDN))
            throw new Exception(SrvRes.getString("Can not modify server process"));
        SshAgentMO agentMo = getAgentMO(agentRDN);
        if (agentMo == null)
            throw new Exception(SrvRes.getString("Agent was deleted"));
        if (agentMo.isDisabled() == isDisabled)
            return agentMo;
        // The old flag is kept so the disabled-to-enabled change can be detected after agentMo is
        // replaced by the updated object.
        boolean orgValue = agentMo.isDisabled();
        // A clone is edited so the cached object changes only after updateMo succeeds; if updateMo
        // throws, the cache still holds the old flag.
        agentMo = (SshAgentMO) agentMo.clone();
        agentMo.setDisabled(isDisabled);
        agentMo = (SshAgentMO) BaseMgr.getInstance().updateMo(agentMo);
        SshAgentCache.getInstance().updateCachedMo(agentMo);
        SshAgentStatus orgStatus = SshAgentCache.getInstance().getCachedStatus(agentMo.getRDN());
        orgStatus.setAgent(agentMo);
        SshAgentCache.getInstance().add(agentMo);
        SshAgentCache.getInstance().updateAgentStatus(orgStatus);
        SshAgentCache.getInstance().updatePingByAgentTime(agentMo.getRDN());
        // re-enabled but not connected: restart it asynchronously
        if (orgValue && !isDisabled && !SshAgentCache.getInstance().isConnected(agentMo.getRDN()))
        {
            // tryRestart is named as a string and passed with agentMo, so renaming that cache
            // method breaks this call without any compile error.
            ToolUtilities.asynCallFunction(SshAgentCache.getInstance(), "tryRestart", new Object[] { agentMo });
        }
        // try set flow center enable/disable
        if (SshAgentCache.getInstance().isConnected(agentMo.getRDN()))
            getAgentIntf(agentMo.getRDN()).setEFlowCenterEnable(!isDisabled);
        return agentMo;
    }
    /**
     * Follows the same steps as setAgentDisable for the online flag, without a restart or
     * flow-center call.
     */
    public SshAgentMO setAgentOnline(String agentRDN, boolean isOnline) throws Exception
    {
        if (this.isServerProcess(agentRDN))
            throw new Exception(SrvRes.getString("Can not modify server process"));
        SshAgentMO agentMo = getAgentMO(agentRDN);
        if (agentMo == null)
            throw new Exception(SrvRes.getString("Agent was deleted"));
        if (agentMo.isOnline() == isOnline)
            return agentMo;
        agentMo.isDisabled();
        agentMo = (SshAgentMO) agentMo.clone();
        agentMo.setOnline(isOnline);
        agentMo = (SshAgentMO) BaseMgr.getInstance().updateMo(agentMo);
        SshAgentCache.getInstance().updateCachedMo(agentMo);
        SshAgentStatus orgStatus = SshAgentCache.getInstance().getCachedStatus(agentMo.getRDN());
        orgStatus.setAgent(agentMo);
        SshAgentCache.getInstance().add(agentMo);
        SshAgentCache.getInstance().updateAgentStatus(orgStatus);
        SshAgentCache.getInstance().updatePingByAgentTime(agentMo.getRDN());
        return agentMo;
    }
    /**
     * Changes only the stored object and its cached copy; status, ping time and the running agent
     * are left alone. isStringEqual decides whether anything changed, so an unchanged type returns
     * the cached object.
     */
    public SshAgentMO setAgentApplicationType(String agentRDN, String appType) throws Exception
    {
        if (this.isServerProcess(agentRDN))
            throw new Exception(SrvRes.getString("Can not modify server process"));
        SshAgentMO agentMo = getAgentMO(agentRDN);
        if (agentMo == null)
            throw new Exception(SrvRes.getString("Agent was deleted"));
        if (ToolUtilities.isStringEqual(agentMo.getApplication(), appType))
            return agentMo;
        agentMo = (SshAgentMO) agentMo.clone();
        agentMo.setApplication(appType);
        agentMo = (SshAgentMO) BaseMgr.getInstance().updateMo(agentMo);
        SshAgentCache.getInstance().updateCachedMo(agentMo);
        return agentMo;
    }
    /**
     * Changes debug settings and restarts the agent with timeOut. The early return needs both flag
     * and port to match, but when isDebug is false the port argument is not stored. For example, a
     * stored state of debug false and port 5005, called with false and 6006, still persists and
     * restarts, and port 5005 is kept.
     */
    public SshAgentMO resetAgentDebug(String agentRDN, boolean isDebug, int debugPort, long timeOut) throws Exception
    {
        if (this.isServerProcess(agentRDN))
            throw new Exception(SrvRes.getString("Can not modify server process"));
        SshAgentMO agentMo = getAgentMO(agentRDN);
        if (agentMo == null)
            throw new Exception(SrvRes.getString("Agent was deleted"));
        if (agentMo.isDebug() == isDebug && agentMo.getDebugPort() == debugPort)
            return agentMo;
        agentMo.isDebug();
        agentMo = (SshAgentMO) agentMo.clone();
        agentMo.setIsDebug(isDebug);
        if (isDebug)
            agentMo.setDebugPort(debugPort);
        agentMo = (SshAgentMO) BaseMgr.getInstance().updateMo(agentMo);
        SshAgentCache.getInstance().updateCachedMo(agentMo);
        SshAgentCache.getInstance().restartAgent(agentMo.getRDN(), timeOut);
        return agentMo;
    }
    /**
     * Copies only the database settings (use-other-DB flag, driver, URL, user, password, pool
     * minimum and maximum) from agtGui onto a clone of the cached object, so other fields of
     * agtGui are ignored. The server-process agent is accepted here: its static cached object is
     * replaced and nothing restarts. Any other agent is restarted with a 10 000 ms timeout. There
     * is no unchanged check, so every call persists the object.
     */
    public SshAgentMO updateSshFlowCenterConfig(SshAgentMO agtGui) throws Exception
    {
        SshAgentMO agentMo = getAgentMO(agtGui.getRDN());
        if (agentMo == null)
            throw new Exception(SrvRes.getString("Agent was deleted"));
        agentMo = (SshAgentMO) agentMo.clone();
        agentMo.setUseOtherDB(agtGui.isUseOtherDB());
        agentMo.setDbDriver(agtGui.getDbDriver());
        agentMo.setDbUrl(agtGui.getDbUrl());
        agentMo.setDbUser(agtGui.getDbUser());
        agentMo.setDbPassword(agtGui.getDbPassword());
        agentMo.setDbPoolMin(agtGui.getDbPoolMin());
        agentMo.setDbPoolMax(agtGui.getDbPoolMax());
        agentMo = (SshAgentMO) BaseMgr.getInstance().updateMo(agentMo);
        SshAgentCache.getInstance().updateCachedMo(agentMo);
        if (this.isServerProcess(agentMo.getRDN()))
        {
            this.setServerProcessAgentMO((ServerProcessAgentMO) agentMo);
        }
        else
        {
            SshAgentCache.getInstance().restartAgent(agentMo.getRDN(), 10 * 1000);
        }
        return agentMo;
    }
    /**
     * Refreshes only the cached object; nothing is persisted or restarted.
     */
    public void OnUpdateAgentMO(SshAgentMO newAgent)
    {
        SshAgentCache.getInstance().updateCachedMo(newAgent);
    }
    /**
     * A null pair yields AgentRuntimeInfo's internal-process worker info. Otherwise the info is
     * built from the pair's RDN, name and IP and the agent's RMI port.
     */
    public static AgentRuntimeInfo getAgentInfo(SshAgentPair caller)
    {
        if (caller == null)
            return AgentRuntimeInfo.getInternalProcessWorkerInfo();
        AgentRuntimeInfo info = new AgentRuntimeInfo();
        info.setAgentRDN(caller.getAgentRDN());
        info.setAgentName(caller.getAgentName());
        info.setIP(caller.getAgentIP());
        info.setRmiPort(caller.getAgent().getRmiPort());
        return info;
    }
    /**
     * Shared by all allocations: startRunning marks an agent busy around a remote call and can
     * throw, and isShutdowning keeps an agent out of allocation.
     */
    SshAgentLock _lock = new SshAgentLock();
    /**
     * Retries only when RemoteException appears in the failure's cause chain, sleeping
     * RMI_FAIL_RETRY_INTERVAL between tries; any other error is logged and rethrown at once. The
     * counter is tested before it is decremented. With networkFailTime 2 the call is tried three
     * times: failures leave 1, then 0, and the third failure throws.
     */
    public ServerRPCIntf allocAgentExecutePSMJob(DCorePool corePool, DCoreRoot flow, TRuntimeContext RC, int networkFailTime) throws Exception
    {
        while (true)
        {
            try
            {
                return allocAgentExecutePSMJob(corePool, flow, RC);
            }
            catch (Exception networkExp)
            {
                String sMsg = "Dest Agent=" + corePool.getAgent() + ", Node=" + corePool.getName()
                        + "(" + corePool.getRDN() + "), Flow=" + flow.getName() + "\n" + ToolUtilities.getExceptionStatck(networkExp);
                // The inner overload wraps remote-call failures in a new Exception, so the cause
                // chain must be searched rather than the top-level type.
                if (ToolUtilities.isCausedBy(networkExp, RemoteException.class))
                {
                    ToolUtilities.warning(LOG, "Retry allocate job to agent after error, will retry  : " + (networkFailTime - 1)
                            + " Times : " + sMsg);
                    if (networkFailTime-- <= 0)
                    {
                        ToolUtilities.error(LOG, "Failed to allocate job to agent after retry several times : " + sMsg);
                        throw networkExp;
                    }
                    ToolUtilities.sleep(GUDConst.RMI_FAIL_RETRY_INTERVAL);
                }
                else
                {
                    ToolUtilities.error(LOG, "Failed to allocate job to agent : " + sMsg);
                    throw networkExp;
                }
            }
        }
    }
    /**
     * Reads the flow job from RC to get its flow type, allocates an agent and calls executePSMJob
     * on it remotely. If startRunning refuses the chosen agent, allocation is repeated. An empty
     * agent setting with no candidate makes allocAgent return null, and so this method returns
     * null; a named agent with no candidate makes allocAgent throw.
     */
    public ServerRPCIntf allocAgentExecutePSMJob(DCorePool corePool, DCoreRoot flow, TRuntimeContext RC) throws Exception
    {
        TJob_Flow job = PIMBase.getJobFromRC(RC, corePool.getDependJob(), true);
        String agtType = PIMBase.getFlowType_ForJob(job);
        SshAgentPair caller = allocAgent(corePool.getAgent(), agtType);
        while (caller != null)
        {
            String sAgentRDN = caller.getAgentRDN();
            try
            {
                _lock.startRunning(sAgentRDN);
            }
            catch (Exception exp)
            {
                caller = allocAgent(corePool.getAgent(), agtType);
                continue;
            }
            try
            {
                // The chosen agent's identity is stored in RC as global parameter $AgentInfo$
                // before the context is sent.
                RC.putGlobalParam("$AgentInfo$", SshMasterMgr.getAgentInfo(caller));
                return (ServerRPCIntf) caller.getAgentIntf().remoteCallFunction("executePSMJob", flow, RC, corePool.getDependJob());
            }
            catch (Throwable exp)
            {
                // Any failure of the remote call is wrapped with the agent's name, keeping the
                // original as the cause.
                throw new Exception(SrvRes.getString("Failed to allocate agent to run PSM job") + " : " + caller.getAgentName(), exp);
            }
            finally
            {
                // endRunning runs whether the call returned or threw, pairing with the successful
                // startRunning above.
                _lock.endRunning(sAgentRDN);
            }
        }
        return null;
    }
    public SshAgentPair allocAgent(String sAgent) throws Exception
    {
        return allocAgent(sAgent, null);
    }
    /**
     * Chooses a connected agent that answers a ping, trying the lowest loading (reported plus
     * virtual) first. A non-empty sAgent names an agent or a group expanded by
     * SshAgentMO.getDstAgentList; finding none that answers throws, and only this branch raises
     * the chosen agent's virtual loading. An empty sAgent picks among agents whose streaming
     * setting matches flowType and returns null when none qualifies.
     */
    public SshAgentPair allocAgent(String sAgent, String flowType) throws Exception
    {
        SshAgentPair agentPair = null;
        if (!ToolUtilities.isStringEmpty(sAgent))
        // a specific agent or agent group is requested
        {
            long minLoading = Long.MAX_VALUE;
            List<String> lstAgents = SshAgentMO.getDstAgentList(sAgent);
            List<SshAgentStatus> lstAgt = SshAgentCache.getInstance().getAllAgentStatus_Random();
            if (ToolUtilities.isObjectEmpty(lstAgt))
                return null;
            List<SshAgentPair> sortPairs = new ArrayList<SshAgentPair>();
            for (SshAgentStatus as : lstAgt)
            {
                // a disabled agent is only used when it is the single target
                if (as.getAgent().isDisabled() && lstAgents.size() > 1)
                    continue;
                if (!as.isConnected())
                    continue;
                // The server's own process is matched by the literal target name Server Internal
                // Process, not by its agent name.
                if (as.getAgent().isServerProcess() ? !lstAgents.contains("Server Internal Process")
                        : !lstAgents.contains(as.getAgent().getName()))
                    continue;
                if (_lock.isShutdowning(as.getAgent().getRDN()))
                    continue;
                SshAgentPair tmpPair = SshAgentCache.getInstance().getAgentPair(as.getAgent().getRDN()).clone(false);
                if (tmpPair == null || tmpPair.getAgentIntf() == null)
                    continue;
                // Candidates are ordered by insertion: one that sets a new minimum goes to the
                // front, any other goes to the back. With loadings 5, 3, 4, 1 the list becomes [1,
                // 3, 5, 4], so the first element has the lowest loading and the rest are only
                // partly ordered.
                long loading = as.getLoading() + as.getVirtualLoading();
                if (loading < minLoading)
                {
                    minLoading = loading;
                    sortPairs.add(0, tmpPair);
                }
                else
                {
                    sortPairs.add(tmpPair);
                }
            }
            // Candidates are pinged in list order. The first that answers is chosen and the loop
            // breaks; a failed ping is logged and the next candidate is tried.
            for (SshAgentPair pair : sortPairs)
            {
                try
                {
                    pair.getAgentIntf().ping();
                    agentPair = pair;
                }
                catch (Throwable err)
                {
                    ToolUtilities.warning(LOG, "Allocated agent is actually disconnected : " + pair.getAgentName() + "\n"
                            + ToolUtilities.getExceptionStatck(err));
                    continue;
                }
                break;
            }
            if (agentPair == null)
            {
                throw new Exception(SrvRes.getString("Allocated agent is invalid") + " : " + SshAgentMO.getAgentText(sAgent));
            }
            // Virtual loading is added to reported loading when candidates are ranked, so raising
            // it here counts against this agent in later allocations.
            SshAgentCache.getInstance().increaseVirutalLoading(agentPair.getAgentRDN());
            return agentPair;
        }
        else
        // no specific agent requested
        {
            long minLoading = Long.MAX_VALUE;
            List<SshAgentStatus> lstAgt = SshAgentCache.getInstance().getAllAgentStatus_Random();
            if (!ToolUtilities.isObjectEmpty(lstAgt))
            {
                List<SshAgentPair> sortPairs = new ArrayList<SshAgentPair>();
                for (SshAgentStatus as : lstAgt)
                {
                    // Without a named target, disabled agents and the server's own process are
                    // never chosen, and offline agents are skipped next. A named target never
                    // checks the online flag, and checks the disabled flag only when more than one
                    // name is listed.
                    if (as.getAgent().isDisabled() || as.getAgent().isServerProcess())
                        continue;
                    if (!as.isConnected() || !as.getAgent().isOnline())
                        continue;
                    // check conditions
                    if (DCoreRoot.isStreamFlow(flowType) != as.getAgent().isAppStreaming())
                        continue;
                    if (_lock.isShutdowning(as.getAgent().getRDN()))
                        continue;
                    SshAgentPair tmpPair = SshAgentCache.getInstance().getAgentPair(as.getAgent().getRDN()).clone(false);
                    if (tmpPair == null || tmpPair.getAgentIntf() == null)
                        continue;
                    long loading = as.getLoading() + as.getVirtualLoading();
                    if (loading < minLoading)
                    {
                        minLoading = loading;
                        sortPairs.add(0, tmpPair);
                    }
                    else
                    {
                        sortPairs.add(tmpPair);
                    }
                }
                for (SshAgentPair pair : sortPairs)
                {
                    try
                    {
                        pair.getAgentIntf().ping();
                        agentPair = pair;
                        break;
                    }
                    catch (Throwable err)
                    {
                        ToolUtilities.warning(LOG, "Allocated agent is actually disconnected : " + pair.getAgentName() + "\n"
                                + ToolUtilities.getExceptionStatck(err));
                        continue;
                    }
                }
            }
            if (agentPair != null)
                return agentPair;
            return null;
        }
    }
    /**
     * Unlike the PSM variant, only a top-level RemoteException triggers a retry; anything else
     * propagates at once without logging. The same counting applies: a networkFailTime n of zero
     * or more allows n + 1 attempts.
     */
    public ServerRPCIntf allocAgentExecute(String sAgent, DCoreRoot flow, TJob job, TRuntimeContext RC, int networkFailTime) throws Exception
    {
        while (true)
        {
            try
            {
                return allocAgentExecute(sAgent, flow, job, RC);
            }
            catch (RemoteException networkExp)
            {
                if (networkFailTime-- <= 0)
                {
                    throw networkExp;
                }
                ToolUtilities.sleep(GUDConst.RMI_FAIL_RETRY_INTERVAL);
            }
        }
    }
    /**
     * Same allocate, mark-running and remote-call steps as the PSM variant, but it calls
     * executeJob with the given job and does not wrap failures, so a RemoteException reaches the
     * retry overload unchanged.
     */
    public ServerRPCIntf allocAgentExecute(String sAgent, DCoreRoot flow, TJob job, TRuntimeContext RC) throws Exception
    {
        String agtType = PIMBase.getFlowType_ForJob(job);
        SshAgentPair caller = allocAgent(sAgent, agtType);
        while (caller != null)
        {
            String sAgentRDN = caller.getAgentRDN();
            try
            {
                _lock.startRunning(sAgentRDN);
            }
            catch (Exception exp)
            {
                caller = allocAgent(sAgent, agtType);
                continue;
            }
            try
            {
                RC.putGlobalParam("$AgentInfo$", SshMasterMgr.getAgentInfo(caller));
                ServerRPCIntf rpc = (ServerRPCIntf) caller.getAgentIntf().remoteCallFunction("executeJob", flow, job, RC);
                return rpc;
            }
            finally
            {
                _lock.endRunning(sAgentRDN);
            }
        }
        return null;
    }
    /**
     * Gathers the latest run record per pool from every connected agent that answers a ping and
     * from the local DFlowDB, keyed and sorted by pool RDN. Agents that fail the ping are skipped
     * silently. Other query failures are collected and thrown only if no record at all was
     * gathered.
     */
    public Map<String, DFlowRunRecord> queryRunLogFromAgent(Collection<String> pools, long opTime) throws Exception
    {
        Map<String, DFlowRunRecord> mapRet = new TreeMap<String, DFlowRunRecord>();
        List<DFlowRunRecord> lstTotal = new ArrayList<DFlowRunRecord>();
        List<SshAgentPair> lstAgts = SshAgentCache.getInstance().getAgentPair();
        if (ToolUtilities.isObjectEmpty(lstAgts))
            return mapRet;
        //get from agent first
        String sMsg = SrvRes.getString("Failed to query run log from agent");
        MultipleException exp = new MultipleException(sMsg);
        for (SshAgentPair pair : lstAgts)
        {
            if (pair.isConnected() && pair.getAgentIntf() != null)
            {
                try
                {
                    pair.getAgentIntf().ping();
                }
                catch (RemoteException rmtExp)
                {
                    continue;
                }
                try
                {
                    // Each agent's records are stamped with the agent name and, as worker, its RMI
                    // port before merging, so every merged record shows its source.
                    List<DFlowRunRecord> oneList = (List<DFlowRunRecord>) pair.getAgentIntf().remoteCallFunction("queryLastRecord", pools, opTime);
                    if (oneList != null)
                    {
                        for (DFlowRunRecord rcd : oneList)
                        {
                            rcd.setAgent(pair.getAgentName());
                            rcd.setWorker(pair.getAgentMO().getRmiPort() + "");
                        }
                        lstTotal.addAll(oneList);
                    }
                }
                catch (Throwable err)
                {
                    exp.addException(new Exception(sMsg + " : " + pair.getAgentName(), err));
                }
            }
        }
        //then get from local
        try
        {
            List<DFlowRunRecord> localList = DFlowDB.getInstance().queryLastRecord(pools, opTime);
            if (localList != null)
                lstTotal.addAll(localList);
        }
        catch (Throwable err)
        {
            exp.addException(new Exception(sMsg + " : " + "localhost", err));
        }
        // Partial failures are tolerated: if any records were gathered, the collected errors are
        // dropped.
        if (exp.hasChildException() && ToolUtilities.isObjectEmpty(lstTotal))
            throw exp;
        //keep only the latest record per pool, in case one was run at two agents
        for (DFlowRunRecord rcd : lstTotal)
        {
            // For each pool the record with the larger createTime wins. On a tie the entry seen
            // first stays, and agent records are added before local ones.
            if (!mapRet.containsKey(rcd.getPoolRDN()))
                mapRet.put(rcd.getPoolRDN(), rcd);
            else
            {
                DFlowRunRecord orgRcd = mapRet.get(rcd.getPoolRDN());
                if (rcd.getCreateTime() > orgRcd.getCreateTime())
                    mapRet.put(rcd.getPoolRDN(), rcd);
            }
        }
        return mapRet;
    }
    /**
     * Cached server-process object shared by all instances. It is set by setServerProcessAgentMO
     * or loaded by getServerProcessAgent, both under the class lock.
     */
    static ServerProcessAgentMO _serverAgent = null;
    protected synchronized static void setServerProcessAgentMO(ServerProcessAgentMO newMo)
    {
        _serverAgent = newMo;
    }
    /**
     * Returns the cached object or loads it. When none is stored, one is created; when several are
     * stored, all but the last in the list are deleted. The change is committed, and the MDMgrConn
     * is released in finally. Any failure is logged as fatal and rethrown as a RuntimeException.
     */
    public synchronized static ServerProcessAgentMO getServerProcessAgent()
    {
        if (_serverAgent != null)
            return _serverAgent;
        try
        {
            MDMgrConn moMgr = BaseMgr.getInstance().getMoMgr();
            try
            {
                List lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(ServerProcessAgentMO.class));
                if (lstRoot == null || lstRoot.isEmpty())
                {
                    _serverAgent = new ServerProcessAgentMO();
                    _serverAgent = (ServerProcessAgentMO) moMgr.createMO(_serverAgent);
                }
                else
                {
                    // Removing index 0 until one entry remains keeps the last element; with three
                    // stored objects, the first two are deleted.
                    while (lstRoot.size() > 1)
                    {
                        ServerProcessAgentMO dirtyRoot = (ServerProcessAgentMO) lstRoot.remove(0);
                        moMgr.deleteMO(dirtyRoot);
                    }
                    _serverAgent = (ServerProcessAgentMO) lstRoot.get(0);
                }
                moMgr.commit();
            }
            finally
            {
                BaseMgr.getInstance().releaseMoMgr(moMgr);
            }
            return _serverAgent;
        }
        catch (Throwable err)
        {
            ToolUtilities.fatal(LOG, err);
            throw new RuntimeException(err);
        }
    }
    /**
     * rdn is normalised with DNParser before comparing, so a full DN of the server-process agent
     * also matches. Calling this may load the server-process object.
     */
    public boolean isServerProcess(String rdn)
    {
        return ToolUtilities.isStringEqual(getServerProcessAgent().getRDN(), DNParser.getRDN(rdn));
    }
    /**
     * Asks the agent for its thread stacks through remoteCallFunction. It returns null when the
     * agent is not cached or has no interface.
     */
    public String getAgentStack(String agentRDN, boolean isOnlyBlocked) throws Exception
    {
        SshAgentPair agtPair = SshAgentCache.getInstance().getAgentPair(agentRDN);
        if (agtPair == null)
            return null;
        // invoke remote call to get stacks
        SshAgentIntf agentIntf = agtPair.getAgentIntf();
        if (agentIntf == null)
            return null;
        return (String) agentIntf.remoteCallFunction("getAllThreadStacks", isOnlyBlocked);
    }
    private String sMachineKey = null;
    /**
     * Built once per instance from the host name, IP, this process's RMI port and the value of
     * ToolUtilities.allockUUID(), then reused, so the key stays the same for the life of this
     * instance.
     */
    public synchronized String getMachineKey()
    {
        if (sMachineKey == null)
        {
            sMachineKey = "" + ToolUtilities.getCurrentHostName() + "_" + ToolUtilities.getCurrentIP() + ":" + MppContext.getRmiPort()
                    + "(UUID:" + ToolUtilities.allockUUID() + ")";
        }
        return sMachineKey;
    }
}
