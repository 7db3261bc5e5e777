package com.telrito.common.nio;

/** The connection of an NIO (CRpc) client failed or was lost; the cause tells why. */
public class CNioConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public CNioConnectionException() {
		super("NIO connection failed");
	}
}
