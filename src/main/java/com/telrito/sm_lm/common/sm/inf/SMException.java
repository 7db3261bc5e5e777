package com.telrito.sm_lm.common.sm.inf;

/**
 * Log-on or session failure: unknown user, wrong password, invalid session.
 */
public class SMException extends Exception {
	private static final long serialVersionUID = -2398741290367351273L;

	public SMException(String msg) {
		super(msg);
	}

	public SMException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
