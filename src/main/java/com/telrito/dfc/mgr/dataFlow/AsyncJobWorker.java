/*
 * Runs one ETL job on a worker thread. It loads a DCoreHandler through the plugin manager, or
 * falls back to a plain one, and records a start status in DFlowDB when a flow is set. It then has
 * the handler execute the job and handle the returned value. Any throwable from execution or
 * result handling goes to the handler's handleException instead. The flow, rpc and runtime context
 * given to the constructor reach the handler through the getters, and setResult2RPC writes the
 * outcome back to the rpc.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;

import java.rmi.NoSuchObjectException;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class AsyncJobWorker extends CmnRunnable {
	public static final String	LOG					= "AsyncJobWorker";
	
	public AsyncJobWorker(DCoreRoot flow, ETLRpcImpl rpc, TRuntimeContext RC) {
		_flow = flow;
		_rpc = rpc;
		_rc = RC;
		
	}
	
	volatile DCoreRoot		_flow	= null;
	volatile ETLRpcImpl		_rpc	= null;
	volatile TRuntimeContext	_rc		= null;
	
	public void run() {
		DCoreHandler handler = null;
		
		try {
			handler = SysPluginMgr.newInstance(DCoreHandler.class);
			
		} catch (Throwable exp1) {
			// The fallback handler lets the job still run when the plugin lookup fails; the
			// failure is only logged.
			handler = new DCoreHandler();
			ToolUtilities.error(LOG, "Failed to load  DCoreHandler : ", exp1);
		}
		
		// Saving the start status has its own catch, so a failed log write never stops the job
		// from executing.
		try {
			try {
				// record the start of a local run
				if (this._flow != null) {
					DFlowDB.getInstance().saveStartStatus(_flow, _rpc, _rc);
				}
				
			} catch (Throwable exp) {
				ToolUtilities.error(LOG, "Failed to save local run log : ", exp);
			}
			
			Object objReturn = handler.realExecute(this);
			
			// save the result
			handler.handleResult(objReturn, this);
			
		} catch (Throwable exp) {
			
			// Throwables caused by an InterruptedException skip the error log, but every throwable
			// still reaches handleException.
			if (!ToolUtilities.isCausedBy(exp, InterruptedException.class))
				ToolUtilities.error(LOG, "Execute One Job Error : ", exp);
			handler.handleException(exp, this);
		}
	}
	
	public Object realExecuteJob() {
		// A worker without a flow runs with PERIODIC_NONE as its periodic setting.
		return DFlowEngine.executeOneETL(this._flow != null ? this._flow.getPeriodic() : DCorePeriodic.PERIODIC_NONE, this._rpc, this.getDPI(), this._rc);
	}
	
	public DataProcessorIntf getDPI() {
		return this._rpc.getRunningDpi();
	}
	
	public void setResourceUuid(String rsUuid) {
		try {
			this._rpc.setResourceUuid(rsUuid);
		} catch (Throwable err) {
			// A NoSuchObjectException means the remote rpc object is gone, so it is logged at info
			// level with its stack rather than as an error.
			if (ToolUtilities.isCausedBy(err, NoSuchObjectException.class)) {
				ToolUtilities.info(LOG, "Set resource UUID to rpc failed, maybe it is terminated : " + rsUuid + " \n" + ToolUtilities.getExceptionStatck(err));
			}
			else
				ToolUtilities.error(LOG, "Failed to set resource UUID to rpc :  " + rsUuid, err);
		}
	}
	
	public void setResult2RPC(Object obj) {
		try {
			
			// The rpc receives the final context first, then the end time, then the result; a
			// failure at any step skips the later ones.
			_rpc.setFinalRC(this.getRC());
			
			_rpc.setEndExecuteTime(System.currentTimeMillis());
			_rpc.setResult(obj);
		} catch (Throwable err) {
			// The job description falls back in steps: the dpi name plus the running exe, or else
			// "poolName(poolDN)" from the global params.
			String s = "Unkonw job";
			try {
				s = this._rpc.getRunningDpi().getName();
				s += "\n" + this._rpc.getRunningExe().format();
			} catch (Throwable err2) {
				String sPoolDN = (String) _rc.getGlobalParam("$POOL_DN$");
				String sPoolName = (String) _rc.getGlobalParam("$POOL_NAME$");
				s = sPoolName + "(" + sPoolDN + ")";
			}
			if (ToolUtilities.isCausedBy(err, NoSuchObjectException.class)) {
				ToolUtilities.info(LOG, "Set result back to rpc failed, maybe it is terminated :  " + s + "\n" + ToolUtilities.getExceptionStatck(err));
			}
			else
				ToolUtilities.error(LOG, "Failed to set result back to rpc :  " + s, err);
		}
		
	}
	
	//Getters
	
	public DCoreRoot getFlow() {
		return _flow;
	}
	
	public ETLRpcImpl getRPC() {
		return _rpc;
	}
	
	public TRuntimeContext getRC() {
		return _rc;
	}
	
}
