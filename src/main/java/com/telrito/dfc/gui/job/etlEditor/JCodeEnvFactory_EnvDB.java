/*
 * Extends the PSM debug environment so that, after the parent's final cleanup, the database
 * connection stored under $DB$ in the variable map is released.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.ToolUtilities;

import java.util.Map;

public class JCodeEnvFactory_EnvDB
		extends JCodeEnvFactory_Psm
{
	private static final long serialVersionUID = -1127912868097225295L;

	@Override
	public void finalDebug(Map<String, Object> mapVars)
	{
		super.finalDebug(mapVars);

		// An empty map skips the release, but the parent cleanup has already run.
		if (ToolUtilities.isObjectEmpty(mapVars)) return;

		IConnectDB.release((IConnectDB) mapVars.get("$DB$"));
	}
}
