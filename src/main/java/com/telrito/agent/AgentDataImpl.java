/*
 * A remote object that runs ETL jobs on this worker asynchronously through DFlowEngine. It stamps
 * each returned RPC handle with this host's name, IP, worker RMI port and working directory.
 * Status, last-run record queries and remote launcher requests go straight to DfcResourceMgr,
 * DFlowDB and LvLJava. One lazily created instance is exported over RMI from its constructor.
 */
package com.telrito.agent;

import com.telrito.common.util.ServerRPC.RpcEnvInfo;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.DFlowDB;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.mgr.dataFlow.DFlowRunRecord;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.LvLJava;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.resource.DfcResStatus;
import com.telrito.dfc.mgr.resource.DfcResourceMgr;
import com.telrito.jmxfw.util.rmi.RmiFactory;

import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.Collection;
import java.util.List;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

import org.mvel2.rmtLaunch.RmtLaunchPackage;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

public class AgentDataImpl extends RemoteObject implements AgentDataIntf {
	private static final long serialVersionUID = -3098268585858167714L;

	private static AgentDataImpl instance = null;

	public static AgentDataImpl getInstance() throws RemoteException {
		if (instance == null)
			instance = new AgentDataImpl();
		return instance;
	}

	private AgentDataImpl() throws RemoteException {
		// Exporting here means the instance can take remote calls as soon as getInstance returns
		// it.
		RmiFactory.getInstance().UnicastRemoteObject(this);
	}

	@Override
	public ServerRPCIntf executeJob(DCoreRoot flow, TJob job, TRuntimeContext RC) throws Exception {
		ETLRpcImpl rpc = DFlowEngine.getInstance().asyncExecuteJob(flow, job, RC);
		// The env info tells the caller which worker host, port and directory run the job.
		rpc.setEnvInfo(getRpcEnvInfo());
		return rpc;
	}
	
	public RpcEnvInfo getRpcEnvInfo() {
		RpcEnvInfo envInfo = new RpcEnvInfo();
		// Failures while reading host details are logged and swallowed, so a partly filled
		// RpcEnvInfo comes back instead of the job submission failing.
		try {
			envInfo.setHostName(ToolUtilities.getCurrentHostName());
			envInfo.setIP(ToolUtilities.getCurrentIP());
			envInfo.setWorkerPort(WorkerMgr.getRmiPort());
			envInfo.setWorkPath(ToolUtilities.getCurrentDirectory());
		} catch (Throwable err) {
			ToolUtilities.error(err);
		}
		return envInfo;
	}

	@Override
	public DfcResStatus getCurrentSysStatus() throws Exception {
		return DfcResourceMgr.getCurrentStatus();
	}

	@Override
	public List<DFlowRunRecord> queryLastRecord(Collection<String> pools, long opTime) throws Exception {
		// Returns the run records after opTime for the given pools.
		return DFlowDB.getInstance().queryLastRecord(pools, opTime);
	}

	@Override
	public RmtLaunchPollerIntf executeRemoteLauncher(RmtLaunchPackage rmtPakg) throws RemoteException {
		return LvLJava.executeRemoteLauncher(rmtPakg);
	}

}
