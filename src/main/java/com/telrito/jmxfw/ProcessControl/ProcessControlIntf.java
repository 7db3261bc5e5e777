package com.telrito.jmxfw.ProcessControl;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote control of a server process (SERVICE_PROCESS_CONTROL).
 */
public interface ProcessControlIntf extends Remote {

	long getProcessID() throws RemoteException;

	/** Ends the process a second after the call returns. */
	void exitProcess(int status) throws RemoteException;
}
