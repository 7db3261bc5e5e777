/*
 * Holds one fixed runtime context and returns it from both getters, ignoring any reload request.
 */
package com.telrito.dfc.gui.job;

import com.telrito.dfc.mgr.etl.TRuntimeContext;

public class RCStaticGetter implements RCGetter
{
	TRuntimeContext _rc;

	public RCStaticGetter(TRuntimeContext rc)
	{
		_rc = rc;
	}

	@Override
	public TRuntimeContext getRC()
	{
		return _rc;
	}

	@Override
	public TRuntimeContext getRC(boolean blReload)
	{
		return _rc;
	}
}
