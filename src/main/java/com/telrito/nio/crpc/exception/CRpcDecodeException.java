package com.telrito.nio.crpc.exception;

/**
 * Received bytes could not be turned back into a request or an answer (e.g. a class missing here).
 */
public class CRpcDecodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public CRpcDecodeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
