/*
 * Runs the server's log-on and sessions over SMStore. login checks the salted hash and stores a
 * row under a new UUID key. Every call that takes a session key goes through liveSession, which
 * deletes a session idle longer than expireTime and otherwise refreshes its last access. Calls
 * that need the user reload its row each time, so admin and privilege changes in the database
 * apply on the next call.
 */
package com.telrito.sm_lm.common.sm.impl;

import com.telrito.sm_lm.common.sm.inf.SMException;
import com.telrito.sm_lm.common.sm.inf.SessionOperatorMgr;
import com.telrito.sm_lm.common.sm.inf.UserInfo;
import com.telrito.sm_lm.common.sm.inf.UserSession;
import com.telrito.sm_lm.common.sm.inf.Users;

import com.telrito.dfc.gui.smConst;

import java.lang.reflect.Field;
import java.rmi.server.RemoteObject;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The session manager of the server, also its users API (getUsersMgrAPI().getUser).
 */
public class SessionMgrImpl extends RemoteObject implements SessionOperatorMgr {
	private static final long serialVersionUID = 8245730917452118655L;

	/**
	 * Transient, so the store is not serialized with this remote object.
	 */
	private final transient SMStore store;
	private final long expireTime;

	/**
	 * @param expireTime idle time (ms) after which a session is no longer valid
	 */
	public SessionMgrImpl(SMStore store, long expireTime) {
		this.store = store;
		this.expireTime = expireTime;
	}

	public String login(String user, String password, String ip) throws SMException {
		SMStore.UserRow u = user == null ? null : store.readUser(user);
		// A null user, an unknown user and a wrong password all end in the same SMException.
		if (u == null || !SMStore.hash(u.salt, password).equals(u.pwdHash))
			throw new SMException("Wrong user name or password : " + user);
		String id = UUID.randomUUID().toString();
		// The session records the name from the row, not the string the caller passed.
		store.insertSession(id, u.name, ip, System.currentTimeMillis());
		return id;
	}

	public void logout(String sessionKey) throws SMException {
		if (sessionKey != null)
			store.deleteSession(sessionKey);
	}

	private Map<String, Object> liveSession(String sessionKey) throws SMException {
		if (sessionKey == null)
			return null;
		Map<String, Object> s = store.readSession(sessionKey);
		if (s == null)
			return null;
		long now = System.currentTimeMillis();
		// With 30 minutes (1,800,000 ms) and a last access at 10:00:00, a call at 10:30:01 is
		// 1,801,000 ms idle: the session is deleted and null is returned. An idle time of exactly
		// the limit is still valid.
		if (now - (Long) s.get("LAST_ACCESS") > expireTime) {
			store.deleteSession(sessionKey);
			return null;
		}
		// Because of this touch, every successful session call, isValid included, extends the
		// session.
		store.touchSession(sessionKey, now);
		return s;
	}

	private SMStore.UserRow sessionUser(String sessionKey) throws SMException {
		Map<String, Object> s = liveSession(sessionKey);
		if (s == null)
			throw new SMException("Session is invalid or expired, please log on again");
		SMStore.UserRow u = store.readUser((String) s.get("USER_NAME"));
		if (u == null)
			throw new SMException("User of the session no longer exists : " + s.get("USER_NAME"));
		return u;
	}

	public boolean isValid(String sessionKey) throws SMException {
		return liveSession(sessionKey) != null;
	}

	public UserSession findSession(String sessionKey) throws SMException {
		Map<String, Object> s = liveSession(sessionKey);
		if (s == null)
			return null;
		// The map was read before the touch, so the returned last-access time is the one before
		// this call.
		return new UserSession(sessionKey, (String) s.get("USER_NAME"), (String) s.get("CLIENT_IP"), (Long) s.get("LOGIN_TIME"),
				(Long) s.get("LAST_ACCESS"));
	}

	public UserInfo readUserInfo(String sessionKey, String userID) throws SMException {
		SMStore.UserRow u = sessionUser(sessionKey);
		// A non-administrator may read only their own user, and a null userID means the session's
		// own user.
		if (userID != null && !userID.equals(u.name) && !u.admin)
			throw new SMException("No permission to read user : " + userID);
		// An unknown userID ends in an unchecked IllegalArgumentException from getUser rather than
		// an SMException.
		return new UserInfo(getUser(userID == null ? u.name : userID), expireTime);
	}

	/** An administrator holds every privilege the clients check (the names of smConst). */
	public Set<String> listPrivilege(String sessionKey) throws SMException {
		SMStore.UserRow u = sessionUser(sessionKey);
		if (!u.admin)
			return u.privileges;
		// An administrator gets every public field name of smConst, inherited ones included,
		// instead of the stored set.
		Set<String> all = new TreeSet<String>();
		for (Field f : smConst.class.getFields())
			all.add(f.getName());
		return all;
	}

	public boolean isAdministrator(String sessionKey) throws SMException {
		return sessionUser(sessionKey).admin;
	}

	public boolean isFirstLoginWithNoPasswordChanged(String sessionKey) throws SMException {
		return !sessionUser(sessionKey).pwdChanged;
	}

	public void changeUserPassword(String sessionKey, String oldPassword, String newPassword) throws SMException {
		SMStore.UserRow u = sessionUser(sessionKey);
		// The old password is checked before the new one, and a null old password hashes as the
		// empty string.
		if (!SMStore.hash(u.salt, oldPassword).equals(u.pwdHash))
			throw new SMException("Old password is wrong");
		if (newPassword == null || newPassword.isEmpty())
			throw new SMException("New password is empty");
		store.updatePassword(u.name, newPassword);
	}

	public SessionMgrImpl getUsersMgrAPI() {
		return this;
	}

	/** The user of the given name; an unknown name throws IllegalArgumentException. */
	public Users getUser(String name) {
		SMStore.UserRow u;
		try {
			u = store.readUser(name);
		} catch (SMException exp) {
			// The store's checked exception is wrapped because this method declares none.
			throw new IllegalStateException(exp.getMessage(), exp);
		}
		if (u == null)
			throw new IllegalArgumentException("Unknown user : " + name);
		return new Users(u.name, u.fullName, u.admin, u.privileges);
	}
}
