/*
 * Declares the remote view a caller holds on one running job: queries of name, timing and run
 * state, control calls to pause, resume, terminate and unexport it, and access to its result, run
 * log, environment and threads. Every method throws RemoteException, and non-remote return values
 * arrive as serialized copies, so a returned RunLog or map is a snapshot, not a live view.
 */
package com.telrito.common.util.ServerRPC;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

import com.telrito.client.util.CmnEvent.CmnThreadPoolInfo;

/** Remote control of one running job: its state, run log, result, threads and lifecycle. */
public interface ServerRPCIntf extends Remote {

	String getName() throws RemoteException;

	String getClassName() throws RemoteException;

	boolean isSystem() throws RemoteException;

	long getStartTime() throws RemoteException;

	long getEndTime() throws RemoteException;

	long getStartExecuteTime() throws RemoteException;

	long getEndExecuteTime() throws RemoteException;

	boolean isRunning() throws RemoteException;

	boolean isPrepareRunning() throws RemoteException;

	boolean isPause() throws RemoteException;

	boolean isTerminated() throws RemoteException;

	boolean isKillDelayTimeOut() throws RemoteException;

	void pause() throws RemoteException;

	void resume() throws RemoteException;

	void terminate() throws RemoteException;

	void destroyThis(boolean force) throws RemoteException;

	Object getResult() throws RemoteException;

	void setResult(Object obj) throws RemoteException;

	String getResourceUuid() throws RemoteException;

	/**
	 * The RunLog's text depends on the formatter installed in the receiving JVM, because the
	 * formatter is a static field and does not travel with the log.
	 */
	RunLog getRunningExeClone() throws RemoteException;

	Serializable getRunningDpiAndClone() throws RemoteException;

	String getCurrentLine() throws RemoteException;

	RpcEnvInfo getEnvInfo() throws RemoteException;

	CmnThreadPoolInfo getThreadPoolInfo() throws RemoteException;

	Set<Long> getThreadIds() throws RemoteException;

	ThreadStackInfo getThreadStackInfo(long threadId) throws RemoteException;

	Map<Long, ThreadStackInfo> getThreadStacks() throws RemoteException;

	boolean isRuntimeDataDirty() throws RemoteException;

	void clearRuntimeDirtyFlag() throws RemoteException;

	/**
	 * The waiter is a remote object, so it is passed as a stub and the job's notifySignal calls
	 * reach the caller's exported waiter rather than a copy.
	 */
	void setWaiter(RPCWaiterIntf waiterRmi) throws RemoteException;

	void setExtendInfo(String key, String text) throws RemoteException;

	void addExtendInfo(String key, String text) throws RemoteException;

	Map<String, String> getExtendInfo() throws RemoteException;

	Object gui_getFinalRC(String key) throws RemoteException;

	Set<String> gui_getFinalRcKeys() throws RemoteException;
}
