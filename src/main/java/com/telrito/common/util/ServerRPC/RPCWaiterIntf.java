package com.telrito.common.util.ServerRPC;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Told by a running job of each status change (e.g. "STATUS_STOPPED") and its result. */
public interface RPCWaiterIntf extends Remote {

	void notifySignal(String sStatus, RpcResult result) throws RemoteException;

	/** The last status signalled, null before the first. */
	String getStatus() throws RemoteException;

	void destroyThis(boolean force) throws RemoteException;
}
