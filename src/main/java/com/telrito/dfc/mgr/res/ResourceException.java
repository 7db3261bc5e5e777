package com.telrito.dfc.mgr.res;

/**
 * A resource could not be checked out (pool disabled or overloaded).
 */
public class ResourceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ResourceException(String msg) {
		super(msg);
	}
}
