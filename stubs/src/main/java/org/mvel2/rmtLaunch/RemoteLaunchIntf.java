// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.rmtLaunch;

import java.rmi.Remote;

import org.mvel2.debug.RmtDebugClientListener;

/** A host that runs scripts for remote clients. */
public interface RemoteLaunchIntf extends Remote {

	/** Runs the client's package here and now; the client hears the run through debugClient. Returns the script's value. */
	Object executeRemoteLauncher(RemoteLaunchClientIntf rmtClient, RmtDebugClientListener debugClient) throws Exception;

	/** Starts the package on a thread and returns at once the handle the client polls. */
	RmtLaunchPollerIntf executeRemoteLauncher(RmtLaunchPackage rmtPakg) throws Exception;
}
