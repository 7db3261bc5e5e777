package com.telrito.client.util.CmnEvent;

/** The work was stopped because its owner is terminating. */
public class TerminatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TerminatException() {
		super("Terminated");
	}
}
