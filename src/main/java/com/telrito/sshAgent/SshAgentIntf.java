/*
 * Defines the remote contract of an agent: identity and ping, version and system info, load, paged
 * console output, a name-based function call, shutdown, and starting, finding and killing flow
 * jobs by UUID. getRmiInterface hands out other named remote services. Every method declares
 * RemoteException or Exception, as java.rmi.Remote interfaces require. SERVICE_SSH_AGENT holds a
 * fixed service name string.
 */
package com.telrito.sshAgent;

import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.ServerRPC.RPCWaiterIntf;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.dfc.mgr.EFlow.EFlowCenterIntf;
import com.telrito.gardian.AgentSysInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;

public interface SshAgentIntf extends Remote {
	public static String SERVICE_SSH_AGENT = "SERVICE_SSH_AGENT";

	String getAgentID() throws RemoteException;

	String ping() throws RemoteException;

	String getAgentVersion() throws RemoteException;

	AgentSysInfo getAgentSysInfo() throws RemoteException;

	MultiPageResult<String> readLastOutput(int startLine, int lastLineCount) throws RemoteException;

	long getLoading() throws RemoteException;

	/**
	 * RMI触发Agent执行对应的方法
	 * 
	 * @param funcName
	 * @param params
	 * @return
	 * @throws Exception
	 */
	Object remoteCallFunction(String funcName, Object... params) throws Exception;

	void terminate() throws RemoteException;

	EFlowCenterIntf getEFlowCenter() throws RemoteException;

	String prepareAndExecutePSMJob_org(EFlowNodeMo flowConf, EFlowMo flowMo, AgentRuntimeInfo agtRuntimeInfo, RPCWaiterIntf waiter) throws Exception;

	String prepareAndExecutePSMJob(EFlowNodeMo flowConf, EFlowMo flowMo, AgentRuntimeInfo agtRuntimeInfo, RPCWaiterIntf waiter) throws Exception;

	ServerRPCIntf getRpcByUUID(String uuid) throws RemoteException;

	boolean isExistedByUUID(String uuid) throws RemoteException;

	/**
	 * Returns the engine's boolean answer for the kill request on the given UUID.
	 */
	boolean killJobByUUID(String uuid) throws RemoteException;

	void setEFlowCenterEnable(boolean enable) throws RemoteException;

	Remote getRmiInterface(String serviceName) throws RemoteException;
}
