package com.telrito.common.util.EventNotify;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** A client's listener that the server calls back (reverse RMI) with each notification. */
public interface RmtEventListener extends Remote {

	String getGUID() throws RemoteException;

	void handleNotification(String key, Object[] args) throws RemoteException;
}
