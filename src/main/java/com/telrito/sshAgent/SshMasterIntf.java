/*
 * Remote contract an agent uses to talk to its master: identity and version, a liveness check, FTP
 * settings, configuration lookups, the dfc service interface and the periodic ping.
 */
package com.telrito.sshAgent;

import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.gardian.AgentSysInfo;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SshMasterIntf extends Remote {

	/**
	 * On registration the agent copies this into its RMI client settings and its stored master
	 * port.
	 */
	public int getRmiPort() throws RemoteException;

	/**
	 * 获取伯乐的版本
	 */
	public String getVersion() throws RemoteException;

	/**
	 * 返回master服务器的唯一标识
	 */
	public String getMachineKey() throws RemoteException;

	/**
	 * 获取一个Master上伯乐注册的服务对象
	 * 
	 * @param serviceName
	 */
	public Remote getService(String serviceName) throws RemoteException;

	/**
	 * 判断主服务器是否记录了指定ID的Agent
	 */
	public boolean hasSlave(String slaveID) throws RemoteException;

	// 同步代理执行节点的资源
	public Serializable synchronizeResource() throws Exception;

	/**
	 * 获取dfc的动作接口类
	 */
	public dfcIntf getServiceIntf() throws RemoteException;

	/**
	 * 中枢FTP服务信息
	 */
	public int getFtpPort() throws RemoteException;

	public String getFtpUser() throws RemoteException;

	public String getFtpPwd() throws RemoteException;

	public String getFtpDownloadPath() throws RemoteException;

	public String getServerConfig(String key) throws RemoteException;

	/**
	 * Returns the master's ID, which the agent compares with getMachineKey to decide whether to
	 * re-register or exit.
	 */
	public String pingByAgent(String agentRDN, SshAgentIntf agtIntf, AgentSysInfo agtSys) throws RemoteException;
}
