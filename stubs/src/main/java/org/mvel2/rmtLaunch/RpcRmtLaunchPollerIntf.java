// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.rmtLaunch;

import java.rmi.RemoteException;
import java.util.Set;

/** Handle of a job launched on an agent: also reaches the job's final runtime context. */
public interface RpcRmtLaunchPollerIntf extends RmtLaunchPollerIntf {

	/** A value of the job's final runtime context, null before the job is attached. */
	Object gui_getFinalRC(String key) throws RemoteException;

	Set<String> gui_getFinalRcKeys() throws RemoteException;

	/** Releases the job's remote object. */
	void gui_destroyRpc(boolean force) throws RemoteException;
}
