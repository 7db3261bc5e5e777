/*
 * A serializable snapshot of one session row as findSession builds it: key, user name, client
 * address, and login and last-access times in epoch milliseconds, all fixed when it is
 * constructed.
 */
package com.telrito.sm_lm.common.sm.inf;

import java.io.Serializable;

/**
 * One log-on of a user.
 */
public class UserSession implements Serializable {
	private static final long serialVersionUID = -3524101932440983384L;

	private final String sessionID;
	private final String userID;
	private final String ip;
	private final long loginTime;
	private final long lastAccessTime;

	public UserSession(String sessionID, String userID, String ip, long loginTime, long lastAccessTime) {
		this.sessionID = sessionID;
		this.userID = userID;
		this.ip = ip;
		this.loginTime = loginTime;
		this.lastAccessTime = lastAccessTime;
	}

	public String getSessionID() {
		return sessionID;
	}

	/** The user name. */
	public String getUserID() {
		return userID;
	}

	public String getIP() {
		return ip;
	}

	public long getLoginTime() {
		return loginTime;
	}

	/**
	 * When built by findSession, this is the access time from before the call that built it
	 * refreshed the session.
	 */
	public long getLastAccessTime() {
		return lastAccessTime;
	}
}
