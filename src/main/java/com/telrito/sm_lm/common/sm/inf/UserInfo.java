package com.telrito.sm_lm.common.sm.inf;

import java.io.Serializable;

/**
 * A user as seen from one of its sessions.
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1838217446430066307L;

	private final Users user;
	private final long userExpireSessionTime;

	public UserInfo(Users user, long userExpireSessionTime) {
		this.user = user;
		this.userExpireSessionTime = userExpireSessionTime;
	}

	public Users getUser() {
		return user;
	}

	/** Idle time (ms) after which a session of the user is no longer valid. */
	public long getUserExpireSessionTime() {
		return userExpireSessionTime;
	}
}
