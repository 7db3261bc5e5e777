package com.telrito.dfc.mgr.loadingMgr;

import com.telrito.common.util.ToolUtilities;

import java.rmi.RemoteException;
import java.util.Hashtable;

public class DBLockMgr {
	public static final String LOG = "DB Lock Mgr";

	public static DBLockMgr _mgr = null;

	public static synchronized DBLockMgr getInstance() {
		if (_mgr == null) {
			_mgr = new DBLockMgr();
		}
		return _mgr;
	}

	/**
	 * Lock name(string)-->lock holder
	 */
	private Hashtable<String, RmtLock> _lock = new Hashtable<>();
	private ClearLockThread _clearThread = new ClearLockThread();

	public DBLockMgr() {
		_clearThread.start();
	}

	/**
	 * Lock the object while it's not locked.
	 * 
	 * @param rmtLock
	 *            the lock holder
	 * @param timeOut
	 *            time to wait for the lock, in milliseconds
	 * @return true if the lock was taken
	 * @throws RemoteException
	 */
	public boolean lockDBObject(RmtLock rmtLock, long timeOut) throws RemoteException {
		if (ToolUtilities.isStringEmpty(rmtLock.getLockName())) {
			throw new RuntimeException("Can not lock a 'NULL' name");
		}
		
		// an invalid lock holder can not lock
		if (!rmtLock.checkValid()) {
			return false;
		}

		boolean blLocked = false;
		long lStartTime = System.currentTimeMillis();
		// Retries until the name is free or timeOut milliseconds have passed; a name already held,
		// even by the same holder, is never re-entered.
		while (System.currentTimeMillis() <= lStartTime + timeOut) {
			synchronized (_lock) {// lock mgr

				String sLockName = rmtLock.getLockName();
				if (_lock.containsKey(sLockName)) {
					// locked by other. wait and loop!
					continue;
				}
				_lock.put(sLockName, rmtLock);// lock
				blLocked = true;
				break;
			}

		}
		return blLocked;
	}

	/**
	 * Unlock, to make the locked object available
	 * 
	 * @param lockName
	 *            name of the lock to release
	 */
	public void unlockDBObject(String lockName) {
		// Unlocking an unknown name does nothing, and any caller can release a name whatever
		// holder took it.
		synchronized (_lock) {
			if (_lock.containsKey(lockName)) {
				_lock.remove(lockName);
			}
		}
	}

	// ////////Inner class: Clear Thread///////////////
	class ClearLockThread extends Thread {

		public ClearLockThread() {
			super("Check Remote SQL Lock Watcher");
		}

		@Override
		public void run() {
			while (true) {
				try {
					// Every 2 seconds the watcher releases locks whose holders are no longer
					// valid; an interrupt ends the thread.
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}

				// Holders are checked on a copy so the remote checkValid calls never run while the
				// map is locked.
				Hashtable<String, RmtLock> lockSnapshot = new Hashtable<>();
				synchronized (_lock) {// lock mgr
					lockSnapshot.putAll(_lock);
				}

				if (ToolUtilities.isMapEmpty(lockSnapshot)) {
					continue;
				}

				for (String lockName : lockSnapshot.keySet()) {
					RmtLock rmt = lockSnapshot.get(lockName);
					boolean isValid = false;
					try {
						isValid = rmt.checkValid();
					} catch (RemoteException exp) {
						isValid = false;
						// unreachable holder => allow free
					}
					if (!isValid) {
						synchronized (_lock) {// only release if still held by the checked holder
							if (_lock.get(lockName) == rmt) {
								_lock.remove(lockName);
							}
						}
					}

					ToolUtilities.sleep(100);// wait 100ms for releasing lock
				}
			}
		}

	}

}
