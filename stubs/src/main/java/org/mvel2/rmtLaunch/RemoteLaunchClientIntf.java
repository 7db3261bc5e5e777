// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.rmtLaunch;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** A client that asks a host to run a script synchronously: it hands over what to run. */
public interface RemoteLaunchClientIntf extends Remote {

	RmtLaunchPackage getLaunchPackage() throws RemoteException;
}
