package com.telrito.common.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** One operation at a time; lock() names the operation so a waiter can tell who holds it. */
public class OpLock {
	private final ReentrantLock _lock = new ReentrantLock();
	private volatile String _msg;

	/** Takes the lock within timeout ms. */
	public void lock(String msg, long timeout) throws TimeoutException {
		try {
			if (!_lock.tryLock(timeout, TimeUnit.MILLISECONDS))
				throw new TimeoutException("Timeout(" + timeout + "ms) : " + msg + ", busy with " + _msg);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new TimeoutException("Interrupted : " + msg);
		}
		_msg = msg;
	}

	public void unlock() {
		if (_lock.isHeldByCurrentThread()) {
			if (_lock.getHoldCount() == 1)
				_msg = null;
			_lock.unlock();
		}
	}

	public String getLockMessage() {
		return _msg;
	}
}
