package com.telrito.model.exception;

/**
 * Error of the model layer (database access, missing model, bad request).
 */
public class McException extends Exception {
	private static final long serialVersionUID = 1L;

	public McException() {
		super();
	}

	public McException(String msg) {
		super(msg);
	}

	public McException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public McException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
