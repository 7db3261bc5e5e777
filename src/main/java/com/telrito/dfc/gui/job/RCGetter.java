/*
 * Supplies a runtime context; the boolean overload asks for a fresh load.
 */
package com.telrito.dfc.gui.job;

import com.telrito.dfc.mgr.etl.TRuntimeContext;

public interface RCGetter
{
	public TRuntimeContext getRC();

	public TRuntimeContext getRC(boolean blReload);
}
