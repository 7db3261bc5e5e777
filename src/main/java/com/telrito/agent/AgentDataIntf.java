package com.telrito.agent;

import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.dfc.mgr.dataFlow.DFlowRunRecord;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.resource.DfcResStatus;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

import org.mvel2.rmtLaunch.RmtLaunchPackage;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

/**
 * 提供给任务调度中心（Master）调用的远程方法接口类
 */
public interface AgentDataIntf extends Remote {

	public final static String SERVICE_AGENT_DATA = "SERVICE_AGENT_DATA";

	/**
	 * 执行 ETL 任务 （异步）
	 * 
	 * @param RC      运行时参数表
	 * @return RPC 远程调用代理对象
	 * @throws Exception
	 */
	public ServerRPCIntf executeJob(DCoreRoot flow, TJob job, TRuntimeContext RC) throws Exception;

	/**
	 * 获取当前系统状态
	 * 
	 * @throws Exception
	 */
	public DfcResStatus getCurrentSysStatus() throws Exception;

	/**
	 * 查询某个数据源列表上的最近一次ETL任务的结果.
	 * 
	 * @param urnsofDspool jobDispatchPool所使用的datapool的列表.
	 * @param time         开始查询的时间.
	 * @return List<DFlowRunRecord> time以后的结果列表.
	 * @throws Exception
	 */
	public List<DFlowRunRecord> queryLastRecord(Collection<String> urnsofDspool, long time) throws Exception;
	
	/**
	 * 执行远程运行时
	 * @return 远程运行状态
	 * @throws RemoteException
	 */
	public RmtLaunchPollerIntf executeRemoteLauncher(RmtLaunchPackage rmtPakg) throws RemoteException;


}
