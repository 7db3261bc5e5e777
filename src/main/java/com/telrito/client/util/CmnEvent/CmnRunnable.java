package com.telrito.client.util.CmnEvent;

/**
 * A task for a {@link CmnThreadPool}: a key (the pools find, kill and remove tasks by key),
 * optional parameters and a priority from {@link #MIN_PRIORITY} to {@link #MAX_PRIORITY}; a
 * higher priority leaves the waiting list first.
 */
public abstract class CmnRunnable implements Runnable {
	public static final int MIN_PRIORITY = 1;
	public static final int NORM_PRIORITY = 50;
	public static final int MAX_PRIORITY = 100;

	private final String _key;
	private final Object[] _params;
	private volatile int _priority = NORM_PRIORITY;
	volatile CmnThreadPool _pool;

	public CmnRunnable() {
		this(null);
	}

	public CmnRunnable(String key) {
		this(key, new Object[0]);
	}

	public CmnRunnable(String key, Object[] params) {
		_key = key;
		_params = params == null ? new Object[0] : params;
	}

	/** @throws IllegalArgumentException when the priority is out of range */
	public static void verifyPriority(int priority) {
		if (priority < MIN_PRIORITY || priority > MAX_PRIORITY)
			throw new IllegalArgumentException("Priority must be between " + MIN_PRIORITY + " and " + MAX_PRIORITY + " : " + priority);
	}

	public String getKey() {
		return _key;
	}

	public Object getParam(int idx) {
		return idx >= 0 && idx < _params.length ? _params[idx] : null;
	}

	public long getLong(int idx) {
		Object o = getParam(idx);
		return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
	}

	public int getPriority() {
		return _priority;
	}

	public void setPriority(int priority) {
		_priority = priority;
	}

	/** The state of the pool that holds this task (null when it is in none). */
	public CmnThreadPoolInfo getPoolInfo() {
		CmnThreadPool pool = _pool;
		return pool == null ? null : pool.getInfo(this);
	}

	public String toString() {
		return getClass().getSimpleName() + "(" + _key + ")";
	}
}
