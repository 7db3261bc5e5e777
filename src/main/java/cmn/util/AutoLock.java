package cmn.util;

import java.util.concurrent.locks.Lock;

/** A held lock that try-with-resources releases: try (AutoLock l = AutoLock.lock(lock)) {...}. */
public class AutoLock implements AutoCloseable {
	private final Lock _lock;

	private AutoLock(Lock lock) {
		_lock = lock;
	}

	public static AutoLock lock(Lock lock) {
		lock.lock();
		return new AutoLock(lock);
	}

	public void close() {
		_lock.unlock();
	}
}
