/*
 * Master-side singleton that agents reach over RMI: the constructor exports it through RmiFactory.
 * Each call answers from local configuration in MppContext or delegates to SshMasterMgr,
 * SshAgentCache or dfcImpl. Agents use getFtpPort as a reachability probe, hasSlave to learn
 * whether they are still managed, and pingByAgent to report status and receive the master's ID.
 */
package com.telrito.sshAgent;

import com.telrito.common.intf.ServiceObjectFactoryImpl;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ReleaseInfoParser;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.gardian.AgentSysInfo;
import com.telrito.jmxfw.util.rmi.RmiFactory;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

public class SshMasterImpl extends RemoteObject implements SshMasterIntf {

	private static final long serialVersionUID = -8962052081044847334L;

	private static SshMasterImpl instance = null;

	/**
	 * Synchronized so the object is created and exported once, even when several threads ask for
	 * it first at the same time.
	 */
	public static synchronized SshMasterImpl getInstance() throws RemoteException {
		if (instance == null)
			instance = new SshMasterImpl();
		return instance;
	}

	private SshMasterImpl() throws RemoteException {
		RmiFactory.getInstance().UnicastRemoteObject(this);
	}

	@Override
	public Remote getService(String serviceName) throws RemoteException {
		return ServiceObjectFactoryImpl.getInstance().getService(serviceName);
	}

	@Override
	public String getMachineKey() {
		return SshMasterMgr.getInstance().getMachineKey();
	}

	@Override
	public boolean hasSlave(String slaveID) throws RemoteException {
		// Any lookup exception counts as not managed; an agent that gets false from its ping check
		// exits, and a registering agent lets the new master take over.
		try {
			return SshMasterMgr.getInstance().getAgentMO(slaveID) != null;
		} catch (Exception exp) {
			return false;
		}
	}

	@Override
	public String getFtpDownloadPath() throws RemoteException {
		return MppContext.getString("com.project.FTPServer.path");
	}

	@Override
	public String getFtpPwd() throws RemoteException {
		return MppContext.getString("com.project.FTPServer.password");
	}

	@Override
	public String getFtpUser() throws RemoteException {
		return MppContext.getString("com.project.FTPServer.user");
	}

	@Override
	public int getFtpPort() throws RemoteException {
		// Returns -1 when no FTP port is configured; for the agent's reachability probe only the
		// call's success matters.
		return MppContext.getInt("com.project.FTPServer.port", -1);
	}

	@Override
	public String getVersion() throws RemoteException {
		return ReleaseInfoParser.getInstance().getServerVersion();
	}

	@Override
	public Serializable synchronizeResource() throws Exception {
		// Returns null, so callers receive no resource payload.
		return null;
	}

	@Override
	public String getServerConfig(String key) throws RemoteException {
		return MppContext.getProperty(key);
	}

	@Override
	public int getRmiPort() {
		return MppContext.getRmiPort();
	}

	@Override
	public String pingByAgent(String agentRDN, SshAgentIntf agtIntf, AgentSysInfo agtSys) throws RemoteException {
		return SshAgentCache.getInstance().pingByAgent(agentRDN, agtIntf,agtSys);
	}

	@Override
	public dfcIntf getServiceIntf() throws RemoteException {
		return dfcImpl.getInstance();
	}

}
