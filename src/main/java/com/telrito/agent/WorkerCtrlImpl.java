/*
 * A remote control object a worker registers with its guardian. It answers pings, reports uptime,
 * port and system info, and shuts the JVM down on request. It runs ETL and PSM jobs
 * asynchronously, or one ETL synchronously, through DFlowEngine. remoteCallFunction passes a
 * method name and arguments to ToolUtilities.callFunction with this object as target, and the
 * FUNC_ constants hold names of its public methods for that use.
 */
package com.telrito.agent;

import com.telrito.common.intf.ServiceObjectFactory;
import com.telrito.common.intf.ServiceObjectFactoryImpl;
import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.ServerRPC.RpcEnvInfo;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.EFlow.EFlowCenter;
import com.telrito.dfc.mgr.dataFlow.DFlowDB;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.mgr.dataFlow.DFlowRunRecord;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.LvLJava;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.resource.DfcResStatus;
import com.telrito.dfc.mgr.resource.DfcResourceMgr;
import com.telrito.dfc.mgr.resource.ResConf;
import com.telrito.gardian.AgentInfoGetter;
import com.telrito.gardian.AgentSysInfo;
import com.telrito.gardian.MasterIntf;
import com.telrito.gardian.WorkerCtrlIntf;
import com.telrito.jmxfw.util.rmi.RmiFactory;

import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

import org.mvel2.rmtLaunch.RemoteLaunchHost;
import org.mvel2.rmtLaunch.RmtLaunchPackage;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

public class WorkerCtrlImpl extends RemoteObject implements WorkerCtrlIntf {

	private static final long serialVersionUID = -3036177248336800726L;
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static WorkerCtrlImpl instance = null;

	public static WorkerCtrlImpl getInstance() throws RemoteException {
		if (instance == null)
			instance = new WorkerCtrlImpl();
		return instance;
	}

	private WorkerCtrlImpl() throws RemoteException {
		RmiFactory.getInstance().UnicastRemoteObject(this);
		startLoadingThread();
	}

	@Override
	public String ping() throws RemoteException {
		// The content does not matter; WorkerMgr.pingWorker only needs the remote call to return
		// without an exception.
		return "";
	}

	public void stopWorker() throws RemoteException {
		System.out.println("Guardian is killing worker, now.");
		try {
			// 无论 exit 是否返回, 最终都以 halt 强制结束进程
			Runtime.getRuntime().exit(0);
		} finally {
			Runtime.getRuntime().halt(0);
		}
	}

	public long getAgentStartTime() {
		// Returns the JVM's uptime in milliseconds, not an absolute start time.
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}

	public ServiceObjectFactory getWorkerServiceFactory() throws RemoteException {
		return ServiceObjectFactoryImpl.getInstance();
	}

	public void notifyServerConfigChange(int iconfType) throws RemoteException {
		try {
			// Returns quietly when the guardian reports no master; otherwise it logs the current
			// real pool status.
			MasterIntf master = WorkerMgr.getGuardianRMI().getMasterRMI();
			if (master == null)
				return;
			ToolUtilities.warning("Agent RMI Server", "Notify Server Config Change : \n" + ResConf.getInstance().printRealPoolStatus());
		} catch (Exception exp) {
			// Any failure reaching the guardian or master is logged, not thrown back to the
			// caller.
			ToolUtilities.error("AgentCtrlImpl", exp);
		}
	}

	ThreadCalLoading _threadCalLoading = null;
	/**
	 * Rolling window of loading samples, locked on itself; the sampling thread keeps only the 30
	 * newest.
	 */
	Vector<Integer> _loading = new Vector<Integer>();

	public static final String FUNC_ExecutePSMJob = "executePSMJob";
	public static final String FUNC_ExecuteJob = "executeJob";
	public static final String FUNC_ExecuteJobSync = "executeJobSync";
	public static final String FUNC_GetCurrentSysStatus = "getCurrentSysStatus";
	public static final String FUNC_QueryLastRecord = "queryLastRecord";
	public static final String FUNC_ExecuteRemoteLauncher = "executeRemoteLauncher";
	public static final String FUNC_GetAllThreadStacks = "getAllThreadStacks";

	public synchronized void startLoadingThread() {
	}

	public long getLoading() {
		// Loading counts running engine work plus running remote launches, so 2 ETL jobs and 1
		// launch give 3.
		return DFlowEngine.getLoading() + RemoteLaunchHost.getRunningCount();
	}

	class ThreadCalLoading extends Thread {

		@Override
		public void run() {
			while (true) {
				try {
					synchronized (_loading) {
						_loading.add(DFlowEngine.getLoading() + RemoteLaunchHost.getRunningCount());
						// One sample every 500 ms with 30 kept spans about the last 15 seconds.
						while (_loading.size() > 30)
							_loading.remove(0);
					}
				} catch (Exception exp) {
				}
				// Sampling errors are ignored so the loop keeps running after a bad read.
				ToolUtilities.sleep(500L);
			}
		}
	}

	public AgentSysInfo getWorkerInfo() {
		return AgentInfoGetter.getSysInfo(WorkerMgr.getRmiPort());
	}

	public int getPort() throws RemoteException {
		return WorkerMgr.getRmiPort();
	}

	@Override
	public Object remoteCallFunction(String sFuncName, Object... params) throws Exception {
		return ToolUtilities.callFunction(this, sFuncName, params);
	}

	/**
	 * 产生同步执行的 ：环境适配信息
	 * 
	 */
	public RpcEnvInfo getRpcEnvInfo(Map<String, Object> rcParams) {
		RpcEnvInfo envInfo = new RpcEnvInfo();
		try {
			// A null map or missing $AgentInfo$ key leaves agent info unset. A value of another
			// type throws ClassCastException, which is caught and logged like the host lookups, so
			// the rest of the info stays empty.
			AgentRuntimeInfo agtInfo = (AgentRuntimeInfo) (rcParams == null ? null : rcParams.get("$AgentInfo$"));
			if (agtInfo != null) {
				envInfo.setAgentInfo(agtInfo);
			}
			envInfo.setHostName(ToolUtilities.getCurrentHostName());
			envInfo.setIP(ToolUtilities.getCurrentIP());
			envInfo.setWorkerPort(WorkerMgr.getRmiPort());
			envInfo.setWorkPath(ToolUtilities.getCurrentDirectory());
		} catch (Throwable err) {
			ToolUtilities.error(err);
		}
		return envInfo;
	}

	public ServerRPCIntf executePSMJob(DCoreRoot flow, TRuntimeContext RC, String jobName) throws Exception {
		ETLRpcImpl rpc = DFlowEngine.getInstance().asyncExecutePsmJob(flow, jobName, RC);
		// RC must not be null, because its global params are read after the job has been started.
		rpc.setEnvInfo(getRpcEnvInfo(RC.getGlobalParams()));
		return rpc;
	}

	public ServerRPCIntf executeJob(DCoreRoot flow, DataProcessorIntf dpi, TRuntimeContext RC)
			throws Exception {

		ETLRpcImpl rpc = DFlowEngine.getInstance().asyncExecuteJob(flow, dpi, RC);
		rpc.setEnvInfo(getRpcEnvInfo(RC.getGlobalParams()));
		return rpc;
	}

	public Object executeJobSync(DCorePeriodic period, DataProcessorIntf dpi, TRuntimeContext RC)
			throws Exception {

		// Called for its side effect of making sure the engine instance exists before the static
		// executeOneETL runs.
		DFlowEngine.getInstance();
		// Runs the ETL on the calling thread and returns its result directly, with null for the
		// second argument.
		return DFlowEngine.executeOneETL(period, null, dpi, RC);
	}

	public DfcResStatus getCurrentSysStatus() throws Exception {
		return DfcResourceMgr.getCurrentStatus();
	}

	public List<DFlowRunRecord> queryLastRecord(Collection<String> urnsofDspool, long pretime) throws Exception {
		return DFlowDB.getInstance().queryLastRecord(urnsofDspool, pretime);
	}

	public RmtLaunchPollerIntf executeRemoteLauncher(RmtLaunchPackage rmtPakg) throws RemoteException {
		return LvLJava.executeRemoteLauncher(rmtPakg);
	}

	public String getAllThreadStacks(boolean isOnlyBlocked) {
		// Thread stacks come first, only blocked threads when isOnlyBlocked is true, then a banner
		// and the EFlowCenter state.
		String s = ToolUtilities.printThreadStacks(isOnlyBlocked);
		
		s += "\n\n\n=========================================================";
		s += "\n===================== Flow Center Info =========================";
		s += "\n=========================================================\n";
		
		try {
			s += EFlowCenter.printAll();
		}catch(Throwable err) {
			// If printing the flow center state fails, its stack trace is appended instead, so the
			// caller still gets the thread dump.
			s += ToolUtilities.getExceptionStatck(err);
		}
		
		return s;
	}
}
