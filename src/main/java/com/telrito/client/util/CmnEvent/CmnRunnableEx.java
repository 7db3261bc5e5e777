package com.telrito.client.util.CmnEvent;

/**
 * A task whose {@code run()} only starts work that goes on elsewhere: in a
 * {@link CmnThreadPoolEx} it keeps its place among the running tasks after {@code run()} has
 * returned, until {@link #checkAndProcessOver} reports its end processed or it is removed from the
 * pool ({@code removeRunnable}). If {@code run()} throws, the place is freed once the error was
 * passed to {@link #checkAndProcessOver}.
 */
public abstract class CmnRunnableEx extends CmnRunnable {
	volatile boolean _released = false;

	public CmnRunnableEx(String key) {
		super(key);
	}

	/**
	 * Polled by the pool while the task holds its place, with null, or called once with the error
	 * {@code run()} threw: true when the task's end was processed.
	 */
	public boolean checkAndProcessOver(Throwable executeError) {
		return false;
	}
}
