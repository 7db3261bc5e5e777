/*
 * Checks StringLock, which locks by name. A holder blocks other threads on that name until a
 * time-out, and the same thread can lock a name again but must unlock it as often. Different names
 * do not block each other.
 */
package com.telrito.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class StringLockTest {

	/** A second thread waiting for a held name gets a TimeoutException after the time-out. */
	@Test
	public void otherThreadTimesOut() throws Exception {
		// The second thread gives no time-out of its own, so it waits these 200 ms before failing.
		// The timing check below allows for slack down to 150.
		final StringLock locks = new StringLock(200);
		StringLock.LockObject lock = locks.lockDN("dn=a", "test");
		final AtomicReference<Throwable> err = new AtomicReference<Throwable>();
		Thread t = new Thread(() -> {
			try {
				locks.lockDN("dn=a");
			} catch (Throwable e) {
				err.set(e);
			}
		});
		long start = System.currentTimeMillis();
		t.start();
		t.join(5000);
		assertTrue(err.get() instanceof TimeoutException);
		assertTrue(System.currentTimeMillis() - start >= 150);
		// The waiter's error includes the holder's text "test", given in the first lockDN.
		assertTrue(err.get().getMessage().contains("test"));
		StringLock.unlock(lock);
		assertFalse(locks.isLocked("dn=a"));
	}

	/** Same thread may lock again and must unlock as often; other names are independent. */
	@Test
	public void reentrantAndPerName() throws Exception {
		final StringLock locks = new StringLock(100);
		StringLock.LockObject l1 = locks.lockDN("x");
		StringLock.LockObject l2 = locks.lockDN("x");
		locks.lockDN("y").unlock();
		l1.unlock();
		// One of the two locks on x is still held, so x stays locked.
		assertTrue(locks.isLocked("x"));
		l2.unlock();
		assertFalse(locks.hasLock());
		final AtomicReference<Throwable> err = new AtomicReference<Throwable>();
		StringLock.LockObject held = locks.lockDN("z");
		Thread t = new Thread(() -> {
			try {
				locks.lockDN("z", 2000).unlock();
			} catch (Throwable e) {
				err.set(e);
			}
		});
		t.start();
		// Gives the waiter time to start waiting before the release; its 2000 ms time-out is far
		// longer than this pause.
		Thread.sleep(50);
		held.unlock();
		t.join(5000);
		if (err.get() != null)
			fail("waiter should get the lock once released: " + err.get());
	}
}
