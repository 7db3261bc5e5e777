/*
 * Lazily loads a TRuntimeContext through ToolUtilities.callFunction, using the stored object,
 * function name and parameters, and caches the result. The lock makes concurrent callers wait for
 * a single load. A reload request always calls again, and a null result is retried on the next
 * call.
 */
package com.telrito.dfc.gui.job;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.TRuntimeContext;

import java.util.concurrent.locks.ReentrantLock;

public class RCDynamicGetter implements RCGetter
{
	Object _obj = null;
	String _func = null;
	Object[] _params = null;

	TRuntimeContext _rc = null;
	ReentrantLock _lockLoadRC = new ReentrantLock();

	public RCDynamicGetter(Object obj, String func, Object... params)
	{
		_obj = obj;
		_func = func;
		_params = params;
	}

	@Override
	public TRuntimeContext getRC()
	{
		return getRC(false);
	}

	@Override
	public TRuntimeContext getRC(boolean blReload)
	{
		_lockLoadRC.lock();
		try
		{
			if (blReload || _rc == null)
			{
				try
				{
					_rc = (TRuntimeContext)ToolUtilities.callFunction(_obj, _func, _params);
				}
				catch (Exception exp)
				{
					throw new RuntimeException(exp);
				}
			}
			return _rc;
		}
		finally
		{
			_lockLoadRC.unlock();
		}
	}
}
