package com.telrito.nio.crpc.exception;

/**
 * A request or an answer could not be turned into bytes (e.g. a value that is not serializable).
 */
public class CRpcEncodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public CRpcEncodeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
