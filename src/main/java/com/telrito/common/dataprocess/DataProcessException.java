package com.telrito.common.dataprocess;

/**
 * Failure while reading or writing a data set, or while keeping the access-IO names.
 */
public class DataProcessException extends Exception {
	private static final long serialVersionUID = 3190461342286127140L;

	public DataProcessException(String msg) {
		super(msg);
	}

	public DataProcessException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
