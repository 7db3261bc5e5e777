package com.telrito.common.util;

/** A wait (lock, call, task) did not end in time. */
public class TimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public TimeoutException() {
	}

	public TimeoutException(String msg) {
		super(msg);
	}

	public TimeoutException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
