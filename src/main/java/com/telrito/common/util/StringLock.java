package com.telrito.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Locks by name (a DN, a GUID...): one thread at a time holds the lock of a name, the same
 * thread may take it again (it then unlocks as often). A thread that cannot get the lock within
 * the time-out gets a {@link TimeoutException}.
 */
public class StringLock {
	/** Time-out of the no-argument constructor: 5 minutes. */
	public static final long DEFAULT_TIMEOUT = 5 * 60 * 1000L;

	private final long _timeout;
	private final Map<String, LockObject> _locks = new HashMap<String, LockObject>();

	/** The lock of one name, held by one thread. */
	public class LockObject {
		private final String _key;
		private final String _msg;
		private final long _time = System.currentTimeMillis();
		private Thread _owner;
		private int _count;

		LockObject(String key, String msg) {
			_key = key;
			_msg = msg;
			_owner = Thread.currentThread();
		}

		public String getKey() {
			return _key;
		}

		/** What the holder said it locks for. */
		public String getMessage() {
			return _msg;
		}

		StringLock owner() {
			return StringLock.this;
		}

		public void unlock() {
			StringLock.this.release(this);
		}

		/** Unlocks when this lock is still held; no effect otherwise. */
		public void unlockIfExist() {
			synchronized (StringLock.this) {
				if (_locks.get(_key) == this)
					StringLock.this.release(this);
			}
		}

		public String toString() {
			return _key + " (" + (_owner == null ? "" : _owner.getName()) + ", since " + ToolUtilities.time2String(_time)
					+ (_msg == null ? "" : ", " + _msg) + ")";
		}
	}

	public StringLock() {
		this(DEFAULT_TIMEOUT);
	}

	/** @param timeout milliseconds a lockDN waits at most */
	public StringLock(long timeout) {
		_timeout = timeout;
	}

	public LockObject lockDN(String key) throws TimeoutException {
		return lockDN(key, null, _timeout);
	}

	public LockObject lockDN(String key, long timeout) throws TimeoutException {
		return lockDN(key, null, timeout);
	}

	public LockObject lockDN(String key, String msg) throws TimeoutException {
		return lockDN(key, msg, _timeout);
	}

	/** Takes the lock of the name, waiting at most timeout ms. */
	public synchronized LockObject lockDN(String key, String msg, long timeout) throws TimeoutException {
		long end = System.currentTimeMillis() + timeout;
		Thread me = Thread.currentThread();
		while (true) {
			LockObject lock = _locks.get(key);
			if (lock == null) {
				lock = new LockObject(key, msg);
				lock._count = 1;
				_locks.put(key, lock);
				return lock;
			}
			if (lock._owner == me) {
				lock._count++;
				return lock;
			}
			long rest = end - System.currentTimeMillis();
			if (rest <= 0)
				throw new TimeoutException("Timeout(" + timeout + "ms) to lock " + key + ", it is locked by " + lock);
			try {
				wait(rest);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new TimeoutException("Interrupted while waiting for the lock of " + key);
			}
		}
	}

	/** Releases the lock once; the name is free when every lockDN of the holder is undone. */
	public static void unlock(LockObject lock) {
		if (lock != null)
			lock.owner().release(lock);
	}

	private synchronized void release(LockObject lock) {
		if (_locks.get(lock._key) != lock)
			return;
		if (--lock._count <= 0) {
			_locks.remove(lock._key);
			notifyAll();
		}
	}

	/** Releases the lock of the name if it is held (by any thread). */
	public synchronized void unlockIfExist(String key) {
		LockObject lock = _locks.get(key);
		if (lock != null)
			release(lock);
	}

	public synchronized LockObject getLock(String key) {
		return _locks.get(key);
	}

	public synchronized boolean isLocked(String key) {
		return _locks.containsKey(key);
	}

	/** Any name locked. */
	public synchronized boolean hasLock() {
		return !_locks.isEmpty();
	}

	/** Drops every lock. */
	public synchronized void clear() {
		_locks.clear();
		notifyAll();
	}
}
