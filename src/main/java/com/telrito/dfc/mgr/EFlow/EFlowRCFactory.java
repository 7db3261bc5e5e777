/*
 * Builds a pool node's runtime context on a shared thread pool while the calling thread waits with
 * a time limit. The caller polls volatile fields on the task until it finishes or the timeout
 * passes, then rethrows any failure or returns the result.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.EThreadPool;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.TRuntimeContext;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;

public class EFlowRCFactory {
	protected static EThreadPool _RCPool = new EThreadPool("Prepare RC Thread Pool",
			0,50,false);

	static class RCPrepareRunn extends CmnRunnable{
		EFlowMo    _flow;
		EFlowNodeMo _node;
		/**
		 * Volatile so the waiting thread sees what the pool thread wrote. _result and _error are
		 * set before _finish.
		 */
		volatile Throwable _error=null;
		volatile TRuntimeContext _result=null;
		volatile boolean _finish=false;

		public RCPrepareRunn(EFlowNodeMo tmpNode,EFlowMo tmpFlow){
			_flow=tmpFlow;
			_node=tmpNode;
		}

		public void run()  {
			try{
				_result = EFlowPlugin.getPlugin().preparePoolRC(_node, _flow);
			}catch(Throwable err){
				_error=err;
			}finally{
				// Set in finally, so the waiting caller stops polling whether preparation
				// succeeded or threw.
				_finish=true;
			}
		}
	}

    public static TRuntimeContext syncPrepareRC(EFlowNodeMo tmpNode,EFlowMo tmpFlow) throws Exception{
		RCPrepareRunn tmpRunn=new RCPrepareRunn(tmpNode,tmpFlow);
		_RCPool.run(tmpRunn);

		//等待处理完成或超时
		long time=System.currentTimeMillis();
		// Polls every 10 ms. A timeout only ends the wait; this method does not cancel the task.
		while(!tmpRunn._finish){
			if (System.currentTimeMillis()-time > getRcPrepareTimeout()){
				throw new Exception(SrvRes.getString("Time out to prepare RC from center server"));
			}
			ToolUtilities.sleep(10);
		}
		// A failure on the pool thread is rethrown to the caller instead of returning a null
		// result.
		if (tmpRunn._error!=null){
			ToolUtilities.throwException(tmpRunn._error);
		}
		return tmpRunn._result;
    }
    public static long getRcPrepareTimeout(){
    	// Read from the "EFlow.Prepare.RC.Timeout" setting, defaulting to 60000 ms.
    	return MppContext.getLong("EFlow.Prepare.RC.Timeout",60000);
    }

	public static EThreadPool _getThreadPool(){
		return _RCPool;
	}

}
