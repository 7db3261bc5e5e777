/*
 * Checked exception carrying only a message, with no wrapped cause.
 */
package com.telrito.dfc.microService;

public class MsZookeeperException extends Exception{

	private static final long serialVersionUID = 2678208751466656446L;

	public MsZookeeperException(String err) {
		super(err);
	}

}
