/*
 * Default strategy that AsyncJobWorker uses to execute a job and record its outcome. realExecute
 * runs the rpc's running dpi through DFlowEngine. handleResult passes the return value to the rpc
 * and saves a final status when a flow exists. handleException passes the exception to the rpc and
 * saves a failed status.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCorePeriodic;

public class DCoreHandler {
	
	public static final String		LOG			= "DCoreHandler";
	
	public Object realExecute(AsyncJobWorker worker) {
		return DFlowEngine.executeOneETL(worker.getFlow() != null ? worker.getFlow().getPeriodic() : DCorePeriodic.PERIODIC_NONE, worker.getRPC(), worker.getRPC().getRunningDpi(), worker.getRC());
	}
	
	public void handleResult(Object objReturn, AsyncJobWorker worker) {
		
		worker.setResult2RPC(objReturn);
		
		try {
			
			// record the final status of the local run
			if (worker.getFlow() != null) {
				// A Throwable returned rather than thrown still counts as a failure; a null result
				// is saved as finished.
				if (objReturn != null && objReturn instanceof Throwable)
					DFlowDB.getInstance().saveFailedStatus(worker.getFlow(), worker.getRPC(), worker.getRC());
				else
					DFlowDB.getInstance().saveFinishStatus(worker.getFlow(), worker.getRPC(), worker.getRC());
			}
			
		} catch (Throwable exp) {
			ToolUtilities.error(LOG, "Failed to save local run log : ", exp);
		}
	}
	
	public void handleException(Throwable exp, AsyncJobWorker worker) {
		worker.setResult2RPC(exp);
		try {
			
			// Unlike handleResult, this save depends on the rpc being present rather than the
			// flow.
			if (worker.getRPC() != null) {
				DFlowDB.getInstance().saveFailedStatus(worker.getFlow(), worker.getRPC(), worker.getRC());
			}
			
		} catch (Throwable exp2) {
			// As in the worker, failures caused by an interrupt are not logged.
			if (!ToolUtilities.isCausedBy(exp2, InterruptedException.class))
				ToolUtilities.error(LOG, "Execute One Job Error : ", exp2);
		}
		
	}
	
}
