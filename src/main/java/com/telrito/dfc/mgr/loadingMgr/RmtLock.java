/*
 * Remote lock holder that exposes a lock name and a validity check.
 */
package com.telrito.dfc.mgr.loadingMgr;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RmtLock extends Remote {
	public String getLockName() throws RemoteException;

	public boolean checkValid() throws RemoteException;

}
