package com.telrito.common.util;

import java.util.concurrent.atomic.AtomicInteger;

/** A thread-safe counter. */
public class IntCounter {
	private final AtomicInteger _count = new AtomicInteger();

	public int increase() {
		return _count.incrementAndGet();
	}

	public int decrease() {
		return _count.decrementAndGet();
	}

	public int getCount() {
		return _count.get();
	}

	/** Sets the count to 0 and returns the count it had. */
	public int reset() {
		return _count.getAndSet(0);
	}
}
