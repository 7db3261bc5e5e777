package com.telrito.common.util;

/** RMI sockets of the framework. */
public class MppFwkRmiSocketFactory {
	/** The restrict port value that means: export objects on any free port. */
	public static final int UN_RISTRICT_PORT = 0;
}
