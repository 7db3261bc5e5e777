package com.telrito.gardian;

import com.telrito.common.util.MultiPage.MultiPageResult;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The guardian of one agent machine (service SERVICE_GUARDIAN): starts, watches and stops the
 * worker processes of that machine, answers the pings of its master and of its workers.
 */
public interface GuardianIntf extends Remote {

	/** Returns the machine key of the master that registered this guardian, or "" if none did. */
	String ping() throws RemoteException;

	void setMaster(MasterIntf master, String agentRDN) throws RemoteException;

	MasterIntf getMasterRMI() throws RemoteException;

	AgentSysInfo getGuardianWorkInfo() throws RemoteException;

	// ---- called by the workers ----
	void registWorker(WorkerCtrlIntf worker) throws RemoteException;

	void unregistWorker(int port) throws RemoteException;

	void pingByWorker(int port) throws RemoteException;

	WorkerCtrlIntf getWorkerByWorker(int port) throws RemoteException;

	// ---- called by the master ----
	boolean isWorkerAlive(int port) throws RemoteException;

	Throwable getWorkerError(int port) throws RemoteException;

	long getWorkerLoading(int port) throws RemoteException;

	AgentSysInfo getWorkerSysInfo(int port) throws RemoteException;

	WorkerCtrlIntf prepareCallWorker(int port) throws Exception;

	void installNewWorker(int port) throws Exception;

	void uninstallWorker(int port) throws Exception;

	void restartWorkerAndWait(int port, long waitStartTimeout) throws Exception;

	void asyncStartAllWorkers(long waitStartTimeout) throws RemoteException;

	MultiPageResult<String> readWorkerLastOutput(int port, int startLine, int lastLineCount) throws Exception;

	/** True when the workers run another version than the master, i.e. need an upgrade. */
	boolean checkWorkerVersion() throws RemoteException;

	String getWorkerVersion() throws RemoteException;

	/** Restarts every worker on the current release and returns its version. */
	String forceUpgradeAll(boolean isForceIgnoreVersionCheck) throws Exception;
}
