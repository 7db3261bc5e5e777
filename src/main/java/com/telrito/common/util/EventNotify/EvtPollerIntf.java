package com.telrito.common.util.EventNotify;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/** Notifications queued on the server for one client, which fetches them by polling. */
public interface EvtPollerIntf extends Remote {

	/** The queued notifications, oldest first, each {key, Object[] args}; the queue is emptied. */
	List<Object[]> poll() throws RemoteException;
}
