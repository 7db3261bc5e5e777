package com.telrito.sm_lm.common.sm.inf;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Set;

/**
 * Log-on and sessions; the clients reach it over RMI as SMAPIUtils.SERVICE_NAME.
 */
public interface SessionOperatorMgr extends Remote {

	/** Returns the new session key; wrong user or password throws. */
	String login(String user, String password, String ip) throws RemoteException, SMException;

	void logout(String sessionKey) throws RemoteException, SMException;

	/** True while the session exists and has not been idle longer than its expire time; refreshes it. */
	boolean isValid(String sessionKey) throws RemoteException, SMException;

	UserSession findSession(String sessionKey) throws RemoteException, SMException;

	UserInfo readUserInfo(String sessionKey, String userID) throws RemoteException, SMException;

	Set<String> listPrivilege(String sessionKey) throws RemoteException, SMException;

	boolean isAdministrator(String sessionKey) throws RemoteException, SMException;

	/** True while the user of the session still has the password it was created with. */
	boolean isFirstLoginWithNoPasswordChanged(String sessionKey) throws RemoteException, SMException;

	void changeUserPassword(String sessionKey, String oldPassword, String newPassword) throws RemoteException, SMException;
}
