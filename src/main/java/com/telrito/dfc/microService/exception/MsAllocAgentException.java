/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.telrito.dfc.microService.exception;

public class MsAllocAgentException extends Exception
{
	private static final long serialVersionUID = 2678208751466656446L;

	public MsAllocAgentException(String err)
	{
		super(err);
	}

}
