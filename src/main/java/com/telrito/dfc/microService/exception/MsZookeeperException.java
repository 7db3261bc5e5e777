/*
 * Checked exception with message-only and message-with-cause constructors, so a lower-level
 * failure can be wrapped.
 */
package com.telrito.dfc.microService.exception;

public class MsZookeeperException extends Exception
{

	private static final long serialVersionUID = 2678208751466656446L;

	public MsZookeeperException(String msg)
	{
		super(msg);
	}

	public MsZookeeperException(String msg, Throwable err)
	{
		super(msg, err);
	}

}
