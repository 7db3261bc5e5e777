/*
 * Gives server-side code the dfcIntf service and turns any checked exception from
 * dfcutil.getDfcIntf into an unchecked one.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;

/**
 * 针对服务端
 *
 */
public class BasicServerUtil
{
	public static dfcIntf getService()
	{
		try
		{
			return dfcutil.getDfcIntf();
		}
		catch (Exception exp)
		{
			ToolUtilities.throwRuntimeException(exp);
			return null;
		}
	}
}
