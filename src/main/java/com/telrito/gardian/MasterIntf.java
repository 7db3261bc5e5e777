/*
 * Remote contract that guardians and workers call on the master: it hands out named services, FTP
 * download settings, the master's version and machine key, server configuration values and the
 * worker ports of an agent.
 */
package com.telrito.gardian;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Set;

/**
 * The server side seen by guardians and workers.
 */
public interface MasterIntf extends Remote {
	Remote getService(String serviceName) throws RemoteException;

	String getMachineKey() throws RemoteException;

	boolean hasSlave(String slaveMachineKey) throws RemoteException;

	String getFtpDownloadPath() throws RemoteException;

	String getFtpPwd() throws RemoteException;

	String getFtpUser() throws RemoteException;

	int getFtpPort() throws RemoteException;

	String getVersion() throws RemoteException;

	/**
	 * Declared with Exception, so callers must handle more than RemoteException.
	 */
	Serializable synchronizeResource() throws Exception;

	Set<Integer> getWorkerPorts(String aentRDN) throws RemoteException;

	String getServerConfig(String key) throws RemoteException;

	int getRmiPort() throws RemoteException;
}
