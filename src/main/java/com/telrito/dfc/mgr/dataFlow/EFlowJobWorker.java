/*
 * Runs the job an EFlow node depends on as a PSM job. It first checks out the node's resources,
 * then builds the node's runtime context, and only then hands off to the inherited run. A failure
 * in either preparation step is recorded on the rpc and the job body is skipped. Whatever the
 * outcome, the rpc is destroyed and the context and rpc references are cleared, so an instance
 * cannot be run a second time.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.ServerRPC.RpcEnvInfo;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.EFlow.EFlowPlugin;
import com.telrito.dfc.mgr.EFlow.EFlowRCFactory;
import com.telrito.dfc.mgr.EFlow.EFlowResAgent;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.res.ResInfo;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;

public class EFlowJobWorker extends AsyncPsmJobWorker {
	EFlowNodeMo _node = null;
	AgentRuntimeInfo _agtInfo = null;

	public EFlowJobWorker(ETLRpcImpl rpc, 
		final EFlowNodeMo flowNode, final EFlowMo flowMo, 
		final AgentRuntimeInfo	agtMoInfo					  ) {
		// The context is passed as null because prepareRC builds it when the worker runs.
		super(flowMo, rpc, flowNode.getDependJob(), null);
		_node = flowNode;
		_agtInfo = agtMoInfo;
	}

	public void prepareRC() throws Exception {
		try {
			_rc = EFlowRCFactory.syncPrepareRC(this._node, (EFlowMo)this._flow);
		} catch(Throwable err) {
			// A failed factory call leaves an empty context so the finally block can still attach
			// the agent info before the error is rethrown.
			_rc = new TRuntimeContext();
			ToolUtilities.throwException(err);
		} finally {
			_rc.putGlobalParam("$AgentInfo$", this._agtInfo);
		}
		// Reached only when the context was built successfully.
		getRPC().setEnvInfo(RpcEnvInfo.getRpcEnvInfo(_rc.getGlobalParams())); 
	}
	
	public void applyResource() throws Exception {
		if (_node.hasResourceIDs()) {
			ResInfo info = new ResInfo();
			info.setRmtUuid(this.getKey());
			info.setFlowRdn(this._flow.getRDN());
			info.setPoolRdn(this._node.getRDN());
			info.setPoolName(this._node.getName());
			info.setResIDs(this._node.getResourceIDs());
			
			// A pending time of zero or less is raised to 1 second. The checkout call blocks, and
			// its uuid is stored on the rpc.
			int pendSec = Math.max(this._node.getResourcePendingSec(), 1);
			String rsUuid = EFlowResAgent.syncCheckoutResource(info, 
				EFlowPlugin.getPlugin().getResRetryInterval(), 
				EFlowPlugin.getPlugin().getResTimeout(), 
				pendSec);
			this.getRPC().setResourceUuid(rsUuid);
		}
	}
	
	public void run() {
		// The start time is stamped before resource checkout, so time spent waiting for resources
		// counts as part of execution.
		getRPC().setStartExecuteTime(System.currentTimeMillis());
		try {
			try {		
				this.applyResource();
			} catch(Exception exp) {
				this.setResult2RPC(exp);
				return;
			}
			
			try {
				this.prepareRC();
			} catch(Exception exp) {
				this.setResult2RPC(exp);
				return;
			}
			
			ToolUtilities.sleep(0);
			super.run();
		}
		finally {
			try {
				if(_rpc!=null) 
					_rpc.destroyThis(true);
				
			} catch (Throwable err) {
				ToolUtilities.error("AsyncJobWorker", err);
			}
			_rc = null;
			_rpc = null;
		}
	}

}
