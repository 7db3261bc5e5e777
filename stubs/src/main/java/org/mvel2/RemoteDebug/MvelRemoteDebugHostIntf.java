// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.RemoteDebug;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What debug clients call on a {@link MvelRemoteDebugHost}. */
public interface MvelRemoteDebugHostIntf extends Remote {
	void startGlobalDebug(String clientID) throws RemoteException;

	void stopGlobalDebug(String clientID) throws RemoteException;

	/** The events since the last poll of this client, oldest first. */
	List<DebugEvent> popEvents(String clientID) throws RemoteException;

	Map<String, Set<Integer>> getGlobalBreakpoints() throws RemoteException;

	void addGlobalBreakpoint(String source, int line) throws RemoteException;

	void removeGlobalBreakpoint(String source, int line) throws RemoteException;

	void clearAllGlobalBreakpoints() throws RemoteException;

	boolean isGlobalBreaking() throws RemoteException;

	/** ON_BREAK event (source, line) of the stopped script, or null. */
	DebugEvent getGlobalBreakInfo() throws RemoteException;

	/** 0: go on; 1: stop again at the thread's next line. */
	void resumeGlobal(int mode) throws RemoteException;
}
