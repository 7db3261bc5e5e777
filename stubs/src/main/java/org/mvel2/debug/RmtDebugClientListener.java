// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.debug;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The client side of a script launch: told when the run starts, begins its work, returns and stops. */
public interface RmtDebugClientListener extends Remote {

	void OnRunning() throws RemoteException;

	void OnBeginRunning() throws RemoteException;

	/** The script's return value, or the Throwable it failed with. */
	void returnResult(Object result) throws RemoteException;

	void OnStop() throws RemoteException;
}
