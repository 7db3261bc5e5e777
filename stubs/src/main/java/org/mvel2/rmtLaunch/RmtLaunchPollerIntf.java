// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.rmtLaunch;

import com.telrito.client.util.CmnEvent.CmnEvent;
import com.telrito.gardian.AgentSysInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Handle of a launch running elsewhere, polled by the client. Events, oldest first: EVT_ON_RUNNING,
 * EVT_ON_BEGIN_RUNNING, EVT_TRACE(text), EVT_RETURN_RESULT(result), EVT_ON_STOP.
 */
public interface RmtLaunchPollerIntf extends Remote {

	boolean gui_isAlive() throws RemoteException;

	/** The events queued since the last call; the queue is emptied. */
	List<CmnEvent> gui_popAllEvents() throws RemoteException;

	/** The final result (or the Throwable the run failed with), null while running. */
	Object gui_getResult() throws RemoteException;

	/** Asks the run to stop. */
	void gui_tryTerminate() throws RemoteException;

	/** Stops the run even if it ignores the request. */
	void gui_tryForceTerminate() throws RemoteException;

	/** Where the run takes place; null in the local process. */
	AgentSysInfo gui_getRunEnvInfo() throws RemoteException;

	void setRunEnvInfo(AgentSysInfo info) throws RemoteException;
}
