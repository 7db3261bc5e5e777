// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): failure while turning parsed SQL back into text.
package com.telrito.jsqlparser;

public class SqlVisitException extends Exception {

	private static final long serialVersionUID = 1L;

	public SqlVisitException(String message) {
		super(message);
	}

	public SqlVisitException(String message, Throwable cause) {
		super(message, cause);
	}

	public SqlVisitException(Throwable cause) {
		super(cause);
	}
}
