package com.telrito.model.exception;

/**
 * The requested model object does not exist.
 */
public class McNotFoundException extends McException {
	private static final long serialVersionUID = 1L;

	public McNotFoundException(String msg) {
		super(msg);
	}
}
