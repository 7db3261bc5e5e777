/*
 * Acts as the single RMI-facing object of an agent or master process. It answers liveness,
 * version, system-info and console-output queries, and it starts, finds and kills flow jobs. Most
 * calls go straight to process-wide singletons such as the data-flow engine, the flow center and
 * the agent manager. remoteCallFunction hands a function name and arguments to
 * ToolUtilities.callFunction. Each FUNC_ constant equals the name of the public method declared
 * right after it, and none of those methods is in SshAgentIntf. The only shared state is the
 * cached deploy time and a replaceable load calculator. Instances come only from getInstance,
 * because the constructor is private.
 */
package com.telrito.sshAgent;

import com.telrito.common.intf.ServiceObjectFactoryImpl;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.ServerRPC.RPCWaiterIntf;
import com.telrito.common.util.ServerRPC.RpcEnvInfo;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.EFlow.EFlowCenter;
import com.telrito.dfc.mgr.EFlow.EFlowCenterIntf;
import com.telrito.dfc.mgr.EFlow.EFlowHistory;
import com.telrito.dfc.mgr.EFlow.EFlowPersistent;
import com.telrito.dfc.mgr.EFlow.EFlowPlugin;
import com.telrito.dfc.mgr.dataFlow.DFlowDB;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.mgr.dataFlow.DFlowRunRecord;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.LvLJava;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dfc.mgr.javaDev.JavaDebugPkg;
import com.telrito.dfc.mgr.javaDev.JavaDebugRmtImpl;
import com.telrito.dfc.mgr.resource.DfcResStatus;
import com.telrito.dfc.mgr.resource.DfcResourceMgr;
import com.telrito.dfc.microService.MicroServicePlugin;
import com.telrito.dfc.microService.MsMemberConf;
import com.telrito.dfc.microService.track.MsTrackCenter;
import com.telrito.gardian.AgentInfoGetter;
import com.telrito.gardian.AgentSysInfo;
import com.telrito.jmxfw.util.rmi.RmiFactory;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.Collection;
import java.util.List;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

import org.mvel2.rmtLaunch.RmtLaunchPackage;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

public class SshAgentImpl extends RemoteObject implements SshAgentIntf {
	/**
	 * Log tag for every message this class writes, except terminate, which logs under "RMI".
	 */
	public static final String		LOG							= "Guardian Impl";

	private static final long		serialVersionUID			= -3036177248336800726L;

	/**
	 * Created on first use and guarded by the class lock in getInstance.
	 */
	private static SshAgentImpl		instance					= null;

	/**
	 * Synchronized, so concurrent first calls create only one instance. If the constructor throws,
	 * instance stays null and a later call tries again.
	 */
	public static synchronized SshAgentImpl getInstance() throws RemoteException {
		if (instance == null)
			instance = new SshAgentImpl();
		return instance;
	}

	private SshAgentImpl() throws RemoteException {
		// Hands this object to RmiFactory during construction, so a RemoteException here comes out
		// of getInstance.
		RmiFactory.getInstance().UnicastRemoteObject(this);
	}

	@Override
	public String ping() throws RemoteException {
		// Both branches answer with a master-side identifier: the stored master machine ID in
		// agent mode, or this master's own machine key.
		if (SshAgentMgr.isRunInAgent())
			// Agent 运行模式
			return SshAgentMgr.getMasterMachineID();
		else
			// Master运行模式
			return SshMasterMgr.getInstance().getMachineKey();
	}

	public static String getRMIClientHost() {
		// Falls back to "localhost" and swallows any Throwable from the lookup, so callers such as
		// terminate can always log a host.
		String sClientHost = "localhost";
		try {
			sClientHost = RmiFactory.getInstance().getClientHost();
		} catch (Throwable err) {}
		return sClientHost;
	}

	@Override
	public String getAgentVersion() throws RemoteException {
		return SshAgentMgr.getAgentVersion();
	}

	@Override
	public String getAgentID() throws RemoteException {
		return SshAgentMgr.getAgentID();
	}

	@Override
	public AgentSysInfo getAgentSysInfo() throws RemoteException {
		// Takes base system info from AgentInfoGetter with the RMI port and a 5000 argument, then
		// overlays version, plugin tag, load and deploy time.
		AgentSysInfo agtSysinfo = AgentInfoGetter.getSysInfo(MppContext.getRmiPort(), 5000L);
		agtSysinfo.setVersion(getAgentVersion());
		// Concatenating with an empty string turns the peeked tag ID into its string form.
		agtSysinfo.setPluginVersion("" + JPluginAgentMgr.safePeekCurrentTagID());
		agtSysinfo.setLoading(getLoading());
		// Micro-service figures are added only when micro services are enabled. A failure there is
		// logged at info level and does not stop the fields that follow.
		if (MsMemberConf.isEnableMicroService()) {
			try {
				agtSysinfo.setMsSysLoading(MicroServicePlugin.getPlugin().getSysLoading());

				agtSysinfo.setIsTrackLeader(MsTrackCenter.isLeader());
			} catch (Throwable err) {
				ToolUtilities.info(LOG, "Failed to get agent system info about micro service\n" + ToolUtilities.getExceptionStatck(err));
			}
		}
		// The three flow-center counts share one try block, so a failure skips the rest of that
		// block, but deploy time is still set and the info is still returned.
		try {
			agtSysinfo.setCenterDbLoading(EFlowPersistent.getInstance().getRunningCount());
			agtSysinfo.setCenterHisLoading(EFlowHistory.getInstance().getRunningCount());
			agtSysinfo.setCenterExeCount(EFlowCenter.getInstance().getExecutingCount());
		} catch (Throwable err) {
			ToolUtilities.info(LOG, "Failed to get agent system info about flow center\n" + ToolUtilities.getExceptionStatck(err));
		}
		agtSysinfo.setDeployTime(getDeployTime());
		return agtSysinfo;
	}

	/**
	 * Cached deploy time: null means not read yet, and -1 is stored after a failed read.
	 */
	Long _deployTime = null;

	/**
	 * Reads DeployTime.txt at most once under this object's lock. Because a failed read caches -1
	 * rather than leaving null, the file is never read again.
	 */
	public synchronized long getDeployTime() {
		if (_deployTime == null) {
			try {
				String s = ToolUtilities.readFile("DeployTime.txt", "UTF-8");
				_deployTime = ToolUtilities.getLong(s, -1L);
			} catch (IOException exp) {
				_deployTime = -1L;
				ToolUtilities.error(LOG, "Failed to read deploy time : DeployTime.txt");
			}
		}
		return _deployTime;
	}

	/**
	 * Monitor object that orders reads and replacements of _loadingCalc.
	 */
	Long				_lockCalc		= 0l;
	/**
	 * Default calculator. setLoadingCalc can swap in a subclass that overrides getLoading.
	 */
	LoadingCalculator	_loadingCalc	= new LoadingCalculator();

	public LoadingCalculator getLoadingCalc() {
		synchronized (_lockCalc) {
			return _loadingCalc;
		}
	}

	public void setLoadingCalc(LoadingCalculator loadingCalc) {
		synchronized (_lockCalc) {
			_loadingCalc	= loadingCalc;
		}
	}

	@Override
	public long getLoading() {
		// Load is computed anew on each call by the current calculator. The lock is held only
		// while fetching the calculator, not during the sum.
		return getLoadingCalc().getLoading();
	}

	@Override
	public MultiPageResult<String> readLastOutput(int startLine, int lastLineCount) {
		return SshAgentMgr.readLastOutput(startLine, lastLineCount);
	}

	@Override
	public Object remoteCallFunction(String sFuncName, Object... params) throws Exception {
		// Passes this object, the name and the arguments to ToolUtilities.callFunction. The FUNC_
		// constants below supply names for the public methods that SshAgentIntf does not declare.
		return ToolUtilities.callFunction(this, sFuncName, params);
	}

	public static final String FUNC_ExecutePSMJob	= "executePSMJob";

	/**
	 * Starts the named PSM job asynchronously, attaches environment info built from RC's global
	 * params, and returns the RPC handle. RC must be non-null because getGlobalParams is called on
	 * it.
	 */
	public ServerRPCIntf executePSMJob(DCoreRoot flow, TRuntimeContext RC, String jobName) throws Exception {
		ETLRpcImpl rpc = DFlowEngine.getInstance().asyncExecutePsmJob(flow, jobName, RC);
		rpc.setEnvInfo(RpcEnvInfo.getRpcEnvInfo(RC.getGlobalParams()));
		return rpc;
	}

	public static final String FUNC_ExecuteJob	= "executeJob";

	/**
	 * Same steps as executePSMJob, but it runs the given processor instead of a named job.
	 */
	public ServerRPCIntf executeJob(DCoreRoot flow, DataProcessorIntf dpi, TRuntimeContext RC) throws Exception {
		ETLRpcImpl rpc = DFlowEngine.getInstance().asyncExecuteJob(flow, dpi, RC);
		rpc.setEnvInfo(RpcEnvInfo.getRpcEnvInfo(RC.getGlobalParams()));
		return rpc;
	}

	public static final String FUNC_ExecuteJobSync	= "executeJobSync";

	/**
	 * Unlike executeJob, this returns executeOneETL's result directly rather than an RPC handle,
	 * and it passes null as the second argument.
	 */
	public Object executeJobSync(DCorePeriodic period, DataProcessorIntf dpi, TRuntimeContext RC) throws Exception {
		return DFlowEngine.getInstance().executeOneETL(period, null, dpi, RC);
	}

	public static final String FUNC_GetCurrentSysStatus = "getCurrentSysStatus";

	public DfcResStatus getCurrentSysStatus() throws Exception {
		return DfcResourceMgr.getCurrentStatus();
	}

	public static final String FUNC_QueryLastRecord	= "queryLastRecord";
	public List<DFlowRunRecord> queryLastRecord(Collection<String> pools, long opTime) throws Exception {
		return DFlowDB.getInstance().queryLastRecord(pools, opTime);
	}

	public static final String FUNC_ExecuteRemoteLauncher	= "executeRemoteLauncher";
	public RmtLaunchPollerIntf executeRemoteLauncher(RmtLaunchPackage rmtPakg) throws RemoteException {
		return LvLJava.executeRemoteLauncher(rmtPakg);
	}

	@Override
	public Remote getRmiInterface(String serviceName) throws RemoteException {
		// Looks up any service by name in the shared factory, so one connection to this object can
		// reach other remote services.
		return ServiceObjectFactoryImpl.getInstance().getService(serviceName);
	}

	public static final String FUNC_GetAllThreadStacks	= "getAllThreadStacks";
	public String getAllThreadStacks(boolean isOnlyBlocked) {
		// Builds the dump as thread stacks, then a banner, then the flow-center listing. If that
		// listing throws, its stack trace is appended instead, so a text is always returned.
		String s = ToolUtilities.printThreadStacks(isOnlyBlocked);
		s = s + "\n\n\n=========================================================";
		s = s + "\n===================== Flow Center Info =========================";
		s = s + "\n=========================================================\n";
		try {
			s = s + EFlowCenter.printAll();
		} catch (Throwable err) {
			s = s + ToolUtilities.getExceptionStatck(err);
		}

		return s;
	}

	public static final String FUNC_DebugJavaLocalMode	= "debugJava_LocalMode";
	public JavaDebugRmtImpl debugJava_LocalMode(JavaDebugPkg dbgPkg) throws Exception {
		return JavaDebugRmtImpl.startDebug_LocalMode(dbgPkg);
	}

	@Override
	public void terminate() {
		// Logs the caller's host, raises this thread to maximum priority, then hands System.exit
		// with status 0 to ToolUtilities.asynCallFunction rather than calling it directly.
		ToolUtilities.info("RMI", "Terminate through rmi called by:  " + getRMIClientHost());
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		ToolUtilities.asynCallFunction(System.class, "exit", 0);
	}

	// DFC部分
	@Override
	public EFlowCenterIntf getEFlowCenter() throws RemoteException {
		return EFlowCenter.getInstance();
	}

	@Deprecated
	@Override
	public String prepareAndExecutePSMJob_org(EFlowNodeMo flowNode, EFlowMo flowMo, AgentRuntimeInfo agtMoInfo, RPCWaiterIntf waiter) throws Exception {
		// Builds a pool runtime context, stores the caller's agent info under "$AgentInfo$", and
		// starts the node's dependent job. Only the String key of the returned pair goes back to
		// the caller.
		TRuntimeContext RC = EFlowPlugin.getPlugin().preparePoolRC(flowNode, flowMo);
		RC.putGlobalParam("$AgentInfo$", agtMoInfo);
		Pair<String, ETLRpcImpl> pair = DFlowEngine.getInstance().asyncExecutePsmJob(flowMo, flowNode.getDependJob(), RC, waiter);
		return pair.getKey();
	}

	@Override
	public String prepareAndExecutePSMJob(EFlowNodeMo flowNode, EFlowMo flowMo, AgentRuntimeInfo agtMoInfo, RPCWaiterIntf waiter) throws Exception {
		// Leaves context preparation to asyncExecuteEFlowJob and returns only the pair's String
		// key, dropping the ETLRpcImpl half.
		Pair<String, ETLRpcImpl> pair = DFlowEngine.getInstance().asyncExecuteEFlowJob(flowNode, flowMo, agtMoInfo, waiter);
		return pair.getKey();
	}

	@Override
	public ServerRPCIntf getRpcByUUID(String uuid) throws RemoteException {
		// This lookup, and the existence check and kill below, each raise the serving thread to
		// maximum priority before delegating to the data-flow engine.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		return DFlowEngine.getInstance().getRpcByUUID(uuid);
	}

	@Override
	public boolean isExistedByUUID(String uuid) {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		return DFlowEngine.getInstance().isExistedByUUID(uuid);
	}

	@Override
	public boolean killJobByUUID(String uuid) throws RemoteException {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		return DFlowEngine.getInstance().killByUUID(uuid);
	}

	@Override
	public void setEFlowCenterEnable(boolean enable) throws RemoteException {
		EFlowCenter.getInstance().setEnable(enable);
	}

}
