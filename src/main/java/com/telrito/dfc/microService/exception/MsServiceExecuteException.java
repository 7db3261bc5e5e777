/*
 * Checked exception built from a message alone, or from a message plus an underlying cause kept in
 * the exception chain.
 */
package com.telrito.dfc.microService.exception;

public class MsServiceExecuteException extends Exception
{

	private static final long serialVersionUID = 4195578509348425808L;

	public MsServiceExecuteException(String msg)
	{
		super(msg);
	}

	public MsServiceExecuteException(String msg, Throwable err)
	{
		super(msg, err);
	}

}
