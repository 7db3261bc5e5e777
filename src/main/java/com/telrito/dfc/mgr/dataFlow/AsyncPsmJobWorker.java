/*
 * Runs a job that must first be loaded by name from the PSM model held in the runtime context. run
 * registers the current thread with the rpc and calls prepareJob, then continues into the base
 * worker's run only if preparation succeeded. A preparation exception is sent to the rpc as the
 * result instead. Whatever happens, run then unregisters the thread, destroys the rpc and drops
 * its references to the rpc and context.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.env.EnvAgentMgr;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_Java;
import com.telrito.model.inf.ManagedData;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class AsyncPsmJobWorker extends AsyncJobWorker {
	
	String				_jobName		= "";
	ETLRpcImpl.RunningExe	_LoadJobExe	= null;
	
	
	public AsyncPsmJobWorker(DCoreRoot flow, ETLRpcImpl rpc, String sJobName, TRuntimeContext RC) {
		super(flow, rpc, RC);
		_jobName = sJobName;
	}
	
	public String getJobName() {
		return this._jobName;
	}
	
	public void prepareJob() throws Exception {
		// This T_Java only gives the loading step a named entry in the rpc's running list, where
		// its traces appear.
		T_Java empty = new T_Java();
		empty.setName(SrvRes.getString("Load job from PSM") + " : " + this._jobName);
		_LoadJobExe = new ETLRpcImpl.RunningExe(empty);
		_LoadJobExe.setRunning(true);
		_rpc.addRunningExe(_LoadJobExe);
		
		// read the job from PSMModel
		try {
			// get the PSMModel
			ManagedData psm = PIMBase.getPSMFromRC(_rc);
			// Without a PSM there is nothing to load, so preparation aborts and run reports this
			// exception as the result.
			if (psm == null) throw new Exception(SrvRes.getString("Null PSM is found in RC"));
			
			// get the Job
			_LoadJobExe.addTrace(System.currentTimeMillis(), SrvRes.getString("Analyse job XML"));
			
			TJob dpi = PIMBase.getJobFromRC(_rc, _jobName, true);
			// set the pool ID back to the job
			String sPoolDN = (String) _rc.getGlobalParam("$POOL_DN$");
			String sPoolName = (String) _rc.getGlobalParam("$POOL_NAME$");
			// The job is stamped with the pool DN and name from the global params before it
			// becomes the rpc's main dpi.
			PIMBase.setJobPoolRDN(dpi, sPoolDN, sPoolName);
			
			_rpc.setMainDpi(dpi);
			_LoadJobExe.addTrace(System.currentTimeMillis(), SrvRes.getString("Finish load job from PSM"));
			
			// load the environment variables
			_LoadJobExe.addTrace(System.currentTimeMillis(), SrvRes.getString("Begin load environment variables for PSM"));
			
			// In debug mode the cached env tag ID and the one stored with the PSM are traced side
			// by side for comparison.
			if (ToolUtilities.isDebug()) {
				_LoadJobExe.addTrace(System.currentTimeMillis(), "Current Env ID =" + EnvAgentMgr.getInstance().getCachedTagID());
				_LoadJobExe.addTrace(System.currentTimeMillis(), "Env ID With PSM =" + _rc.getGlobalParam("$ENV_TAG_ID$"));
			}
			
			EnvAgentMgr.getInstance().prepareBasicParams(PIMBase.getEnv(psm), this.getRC().getGlobalParams());
			
			_LoadJobExe.addTrace(System.currentTimeMillis(), SrvRes.getString("Finish load environment"));
			
		} finally {
			// The loading entry is marked not running even when preparation throws.
			_LoadJobExe.setRunning(false);
		}
	}
	
	@Override
	public void run() {
		_rpc.putCurrentThread();
		try {
			try {
				prepareJob();
			} catch (Exception exp) {
				this.setResult2RPC(exp);
				// Returning here skips the base run, so no start status is saved and no handler is
				// called.
				return;
			}
			
			super.run();
		} finally {
			// Each cleanup step has its own catch, so a failure to unregister the thread still
			// lets the rpc be destroyed.
			try {
				if (_rpc != null) _rpc.quitCurrentThread();
			} catch (final Throwable err) {
				ToolUtilities.error(LOG, err);
			}
			
			try {
				if (_rpc != null) _rpc.destroyThis(true);
			} catch (final Throwable err) {
				ToolUtilities.error(LOG, err);
			}
			
			// Both references are cleared after cleanup, so the worker holds neither once run
			// returns.
			_rc = null;
			_rpc = null;
			
		}
	}
	
	@Override
	public Object realExecuteJob() {
		Object obj = super.realExecuteJob();
		// Clears the loading entry's running flag again once the job itself has finished
		// executing.
		_LoadJobExe.setRunning(false);
		return obj;
	}
	
}
