package com.telrito.common.util;

/** Measures the time from creation to end(); print() reports it. */
public class TimeTicks {
	private final String _msg;
	private final long _start = System.currentTimeMillis();

	public TimeTicks(String msg) {
		_msg = msg;
	}

	/** Reports the time since creation. */
	public long end() {
		long end = System.currentTimeMillis();
		print(_start, end);
		return end - _start;
	}

	public void print(long start, long end) {
		System.out.println(_msg + " (" + (end - start) + "ms)");
	}
}
