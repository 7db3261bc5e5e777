package com.telrito.nio.crpc;

/**
 * No answer to a remote call came within the time-out of the proxy.
 */
public class CRpcTimeoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public CRpcTimeoutException(String msg) {
		super(msg);
	}
}
