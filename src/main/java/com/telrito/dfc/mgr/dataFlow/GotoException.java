/*
 * Checked exception used as a jump signal. Each static throwGoto helper mirrors one of the four
 * constructors and always throws, so callers must declare or catch GotoException.
 */
package com.telrito.dfc.mgr.dataFlow;

public class GotoException extends Exception {

	public GotoException() {
		super();
	}

	public GotoException(String msg) {
		super(msg);
	}

	public GotoException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public GotoException(Throwable cause) {
		super(cause);
	}

	public static void throwGoto() throws GotoException {
		throw new GotoException();
	}

	public static void throwGoto(String msg) throws GotoException {
		throw new GotoException(msg);
	}

	public static void throwGoto(String msg, Throwable err) throws GotoException {
		throw new GotoException(msg, err);
	}

	public static void throwGoto(Throwable err) throws GotoException {
		throw new GotoException(err);
	}
}
