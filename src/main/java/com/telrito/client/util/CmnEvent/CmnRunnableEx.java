package com.telrito.client.util.CmnEvent;

/**
 * A task whose {@code run()} only starts work that goes on elsewhere: in a
 * {@link CmnThreadPoolEx} it keeps its place among the running tasks after {@code run()} has
 * returned, until it is removed from the pool ({@code removeRunnable}). If {@code run()} throws,
 * the place is freed at once.
 */
public abstract class CmnRunnableEx extends CmnRunnable {
	volatile boolean _released = false;

	public CmnRunnableEx(String key) {
		super(key);
	}
}
