package com.telrito.gardian;

import com.telrito.common.intf.ServiceObjectFactory;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Control interface of one worker process, as its guardian and the master call it.
 */
public interface WorkerCtrlIntf extends Remote {
	String ping() throws RemoteException;

	void stopWorker() throws RemoteException;

	long getAgentStartTime() throws RemoteException;

	ServiceObjectFactory getWorkerServiceFactory() throws RemoteException;

	void notifyServerConfigChange(int iconfType) throws RemoteException;

	long getLoading() throws RemoteException;

	AgentSysInfo getWorkerInfo() throws RemoteException;

	int getPort() throws RemoteException;

	/** Calls a public method of the worker control by name. */
	Object remoteCallFunction(String sFuncName, Object... params) throws Exception;
}
