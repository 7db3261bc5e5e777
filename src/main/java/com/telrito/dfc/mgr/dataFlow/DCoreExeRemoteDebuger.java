package com.telrito.dfc.mgr.dataFlow;

import com.telrito.dfc.mgr.env.FunctionWrapper;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.TRuntimeContext;

public class DCoreExeRemoteDebuger {

	// Executes the processor in debug mode; a thrown error is returned as the result
	public static Object realExecuteOneT(DataProcessorIntf exe, TRuntimeContext RC) {
		// A null context is replaced by a new one, so callers may pass null.
		if (RC == null) RC = new TRuntimeContext();
		Object returnData = null;
		
		// Global parameters are swapped for a debug-prepared set before the processor runs.
		RC.setGlobalParams(FunctionWrapper.prepareDebug(RC.getGlobalParams()));
		
		try {
			
			
			returnData = exe.excute(RC);
			
			return returnData;
		} catch (final Throwable exp) {
			returnData = exp;
		}
		
		return returnData;
	}
}
