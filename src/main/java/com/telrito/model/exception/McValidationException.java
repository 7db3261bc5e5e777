package com.telrito.model.exception;

/**
 * A value or an object does not satisfy its model (type, range, required value, uniqueness).
 */
public class McValidationException extends McException {
	private static final long serialVersionUID = 1L;

	public McValidationException() {
		super();
	}

	public McValidationException(String msg) {
		super(msg);
	}

	public McValidationException(Throwable cause) {
		super(cause);
	}

	public McValidationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
