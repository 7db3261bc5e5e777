package com.telrito.common.util;

/** A Runnable that carries the parameters given at construction. */
public abstract class UserRunnable extends ToolUtilities.USRunnable {

	public UserRunnable(Object... params) {
		super(params);
	}
}
