/*
 * Checked exception with a single message-only constructor and no cause.
 */
package com.telrito.dfc.microService.exception;

public class MsUnregistServiceException extends Exception
{
	private static final long serialVersionUID = 8029163078155621267L;

	public MsUnregistServiceException(String err)
	{
		super(err);
	}

}
