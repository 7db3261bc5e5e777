package com.telrito.common.util.ProgressCtrl;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A server-side operation as the client polls it: alive while it runs, then its result or the
 * exception that ended it.
 */
public interface SrvProgressIntf<T> extends Remote {

	String getKey() throws RemoteException;

	boolean isAlive() throws RemoteException;

	/** Position in percent (0..100). */
	int getPercent() throws RemoteException;

	String getLastLineMessage() throws RemoteException;

	boolean isResultOK() throws RemoteException;

	Throwable getException() throws RemoteException;

	T getResult() throws RemoteException;

	void setCancel(boolean blCancel) throws RemoteException;
}
