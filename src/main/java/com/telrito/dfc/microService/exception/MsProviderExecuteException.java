/*
 * Checked exception that can wrap a lower-level Throwable as its cause, or carry just a message.
 */
package com.telrito.dfc.microService.exception;

public class MsProviderExecuteException extends Exception
{

	private static final long serialVersionUID = -6737892885336247193L;

	public MsProviderExecuteException(String msg)
	{
		super(msg);
	}

	public MsProviderExecuteException(String msg, Throwable err)
	{
		super(msg, err);
	}

}
