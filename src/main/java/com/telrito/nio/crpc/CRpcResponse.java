package com.telrito.nio.crpc;

import java.io.Serializable;

/**
 * The answer to a CRpcRequest: its result or the error the call threw.
 */
public class CRpcResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	final long reqID;

	final Object result;

	final Throwable error;

	CRpcResponse(long reqID, Object result, Throwable error) {
		this.reqID = reqID;
		this.result = result;
		this.error = error;
	}
}
