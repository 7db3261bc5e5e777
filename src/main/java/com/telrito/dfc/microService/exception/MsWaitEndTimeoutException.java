/*
 * Checked exception created from a message only; its constructor sets no cause.
 */
package com.telrito.dfc.microService.exception;

public class MsWaitEndTimeoutException extends Exception
{
	private static final long serialVersionUID = 2678208751466656446L;

	public MsWaitEndTimeoutException(String err)
	{
		super(err);
	}

}
