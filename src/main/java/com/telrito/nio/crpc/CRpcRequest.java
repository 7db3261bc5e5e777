/*
 * A serializable description of one remote call. Its ID comes from a counter shared by all
 * instances in the JVM, and the client uses it as the key that matches the answer to the call.
 */
package com.telrito.nio.crpc;

import java.io.Serializable;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One remote call: the service (interface class name), the method and its arguments.
 */
public class CRpcRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * nextLong >>> 20 keeps 44 non-negative bits, and << 16 moves them up. The start is below 2^60
	 * with its low 16 bits zero, which leaves more than 2^62 increments before the ID turns
	 * negative.
	 */
	private static final AtomicLong _seq = new AtomicLong((ThreadLocalRandom.current().nextLong() >>> 20) << 16);

	private final long reqID;

	private final String className;

	private final String function;

	private final Object[] params;

	public CRpcRequest(String className, String function, Object... params) {
		this.reqID = _seq.incrementAndGet();
		this.className = className;
		this.function = function;
		// An explicit null array becomes empty, so the server can compare args.length without a
		// null check.
		this.params = params == null ? new Object[0] : params;
	}

	public long getReqID() {
		return reqID;
	}

	public String getClassName() {
		return className;
	}

	public String getFunction() {
		return function;
	}

	public Object[] getParams() {
		return params;
	}

	@Override
	public String toString() {
		return className + "." + function + " #" + reqID;
	}
}
