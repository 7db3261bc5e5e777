/*
 * Acts as the master's RMI-exported endpoint that slaves call. It hands out named services,
 * reports whether a slave key is registered and which worker ports an agent has, and passes
 * through FTP settings, server properties, version and RMI port from MppContext, ReleaseInfoParser
 * and MasterMgr. The single instance is created lazily and exported in its constructor, so the
 * first getInstance call is what makes the master reachable. The machine key built here is what
 * slaves return from ping, and AgentCache compares against it to tell whether a slave belongs to
 * this master.
 */
package com.telrito.gardian;

import com.telrito.common.intf.ServiceObjectFactoryImpl;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ReleaseInfoParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.gardian.mgr.MasterMgr;
import com.telrito.jmxfw.util.rmi.RmiFactory;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.Set;

public class MasterImpl extends RemoteObject implements MasterIntf {
	private static final long serialVersionUID = -8962052081044847334L;
	private static MasterImpl instance = null;

	/**
	 * If the export in the constructor throws, instance stays null and the next call tries again.
	 */
	public synchronized static MasterImpl getInstance() throws RemoteException {
		if (instance == null)
			instance = new MasterImpl();
		return instance;
	}

	private MasterImpl() throws RemoteException {
		// 注册远程对象
		RmiFactory.getInstance().UnicastRemoteObject(this);
	}

	public Remote getService(String serviceName) throws RemoteException {
		return ServiceObjectFactoryImpl.getInstance().getService(serviceName);
	}

	private String sMachineKey = null;

	public String getMachineKey() {
		// Built once and then cached, so the key stays equal to what slaves were given even if
		// host or IP later change; it has the shape host_ip:port(UUID:...).
		if (sMachineKey == null)
			sMachineKey = "" + ToolUtilities.getCurrentHostName() + "_" + ToolUtilities.getCurrentIP() + ":"
					+ MppContext.getRmiPort() + "(UUID:" + ToolUtilities.allockUUID() + ")";
		return sMachineKey;
	}

	public boolean hasSlave(String slaveMachineKey) throws RemoteException {
		try {
			// Any failure in the lookup is logged and reported as false, so callers cannot tell an
			// error from an unknown slave.
			return MasterMgr.getInstance().getAgentMO(slaveMachineKey) != null;
		} catch (Exception exp) {
			ToolUtilities.error("Failed to check slave validate : " + slaveMachineKey + "\n"
					+ ToolUtilities.getExceptionStatck(exp, true));
		}
		return false;
	}

	public String getFtpDownloadPath() throws RemoteException {
		return MppContext.getString("com.project.FTPServer.path");
	}

	public String getFtpPwd() throws RemoteException {
		return MppContext.getString("com.project.FTPServer.password");
	}

	public String getFtpUser() throws RemoteException {
		return MppContext.getString("com.project.FTPServer.user");
	}

	public int getFtpPort() throws RemoteException {
		// Yields -1 when the port property is absent.
		return MppContext.getInt("com.project.FTPServer.port", -1);
	}
	
	public String getVersion() throws RemoteException {
		 return ReleaseInfoParser.getInstance().getServerVersion();
	}

	public Serializable synchronizeResource() throws Exception {
		return null;
	}

	public Set<Integer> getWorkerPorts(String aentRDN) throws RemoteException {
		return MasterMgr.getInstance().getWorkers(aentRDN);
	}

	@Override
	public String getServerConfig(String key) throws RemoteException {
		return MppContext.getProperty(key);
	}

	public int getRmiPort() {
		return MppContext.getRmiPort();
	}
}
