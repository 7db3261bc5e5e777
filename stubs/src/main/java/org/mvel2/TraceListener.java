// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Receives the trace lines of a running script; may be a remote object. */
public interface TraceListener extends Remote {

	void trace(String sMsg) throws RemoteException;
}
