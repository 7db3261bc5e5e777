/*
 * Starts a job for a remote client and returns a poller the client uses to follow and stop it.
 * remoteExecuteOnAgent registers the poller in the runtime context as the trace listener, then
 * passes poller, agent name, job and context to _doExecuteRmtLaunch through
 * ToolUtilities.asynCallFunction. _doExecuteRmtLaunch picks where the job runs from the agent name
 * and stores the job's RPC handle in the poller. It then checks the job every 100 ms, passing GUI
 * terminate requests on to the RPC, and finally stores the result or error in the poller and marks
 * it no longer alive.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.sshAgent.SshAgentCache;
import com.telrito.sshAgent.SshAgentStatus;
import com.telrito.sshAgent.SshMasterMgr;

import java.rmi.RemoteException;

import org.mvel2.rmtLaunch.RmtLaunchPackage;
import org.mvel2.rmtLaunch.RpcRmtLaunchPollerIntf;

/**
 * 远程启动Job的服务器 <br/>
 * 本程序运行在服务器侧 <br/>
 * 这个类将产生一个RPC对象 <br/>
 * 可以监听jvm内运行job产生的输出, 实现控制台内容的输出到客户端 <br/>
 * 这有助于实现在客户端在启动job时，监测job的输出, 紧急状态下还可以终止job <br/>
 */
public class RmtJobLaunchHost {

	final static String LOG = "DfcRmtLaunchHost";
	

	public RmtJobLaunchHost() {
	}
	


	/**
	 * 远程启动指定job
	 * 
	 * @param sAgent
	 * @param job
	 * @param RC
	 * @throws Exception
	 */
	public RpcRmtLaunchPollerIntf remoteExecuteOnAgent(String sAgent,
			TJob job, TRuntimeContext RC) throws Exception {
		// Uses destroyRPC true, so the job's RPC object is destroyed as soon as the job ends.
		return remoteExecuteOnAgent(sAgent, job, RC, true);
	}
	

	/**
	 * 远程启动指定job
	 * 
	 * @param sAgent
	 * @param job
	 * @param RC
	 * @param destroyRPC
	 * @throws Exception
	 */
	public RpcRmtLaunchPollerIntf remoteExecuteOnAgent(String sAgent,
			TJob job, TRuntimeContext RC, boolean destroyRPC) 
			throws Exception {
		
		RpcLaunchPollerImpl poller = new RpcLaunchPollerImpl();
		// The same poller is stored under these global and local keys; anything in the job that
		// looks a listener up under them gets this poller.
		RC.putGlobalParam("$GLOBAL_DEBUG_TRACE_LISTENER$", poller);
		RC.putParam("$TRACE_LISTENER$", poller);
		RC.putGlobalParam("$TRACE_LISTENER$", poller);
		// The target method is given by name with an argument array in its parameter order, so
		// changing the signature of _doExecuteRmtLaunch means changing this array too.
		ToolUtilities.asynCallFunction(this,"_doExecuteRmtLaunch",new Object[]{poller,sAgent,job,RC,destroyRPC});
		return poller;
	}
	
	public static void _doExecuteRmtLaunch(RpcLaunchPollerImpl poller,String sAgent,TJob job,TRuntimeContext RC,boolean destroyRPC){
		ServerRPCIntf realRpc = null;
		// Marked alive before an agent is picked, so the client sees the launch as in progress
		// during allocation; the finally block clears it on every path.
		poller.setAlive(true);
		try {
			// 虚拟Agent，在服务器端启动，不再使用真正的Agent
			if (RmtLaunchPackage.isLaunchInServer(sAgent)) {
				realRpc = DFlowEngine.getInstance().asyncExecuteJob(null,job,RC);
			} else if ( RmtLaunchPackage.isLaunchInRandomAgent(sAgent)) {
				// An empty name with the random flag lets the agent manager choose any agent; if
				// none is free the job falls back to running on the server.
				realRpc = SshMasterMgr.getInstance().allocAgentExecute("",null,job, RC,0);
				if ( realRpc == null) { // 没有可用agent
					// 若没有认证Agent，则采用服务器执行
					realRpc = DFlowEngine.getInstance().asyncExecuteJob(null,job,RC);
				}
			} else {
				// 指定工作Agent
				realRpc = SshMasterMgr.getInstance().allocAgentExecute(sAgent, null,job, RC, 0);
			}

			// Only a named agent that cannot be allocated can leave realRpc null here; the
			// exception is caught below and becomes the poller's result.
			if (realRpc == null) {
				throw new Exception("Can not allocate agent : " + sAgent);
			}
			
			// From here on the poller's gui_* methods forward to this RPC.
			poller.setRPC(realRpc);
			
			
			// Agent info is optional; it is only present when the context carries $AgentInfo$, and
			// a missing cached status just leaves the run environment unset.
			if(RC!=null && RC.containGlobalParam("$AgentInfo$") ){
				AgentRuntimeInfo ai = ( AgentRuntimeInfo ) RC.getGlobalParam("$AgentInfo$");
				SshAgentStatus as = SshAgentCache.getInstance().realGetAgentStatus( ai.getAgentRDN() );
				if( as != null){
					poller.setRunEnvInfo( as.getAgentSysInfo());
				}
			}
			
			// 触发客户的任务执行开始事件
			if( poller != null){
				poller.OnBeginRunning();
			}
			
			// 等待完成，或者手工中断
			while (realRpc.isRunning()) {

				// 有用户中断该操作
				if(poller.isGuiTryTerminate() || poller.isGuiForceTerminate()){
					// Terminate is requested again on each 100 ms pass until the job reports it is
					// no longer running.
					realRpc.terminate();
				}
				
				ToolUtilities.sleep(100);
			}

			// 作业完成了
			poller.setResult( realRpc.getResult());

		} catch ( Throwable err ) {
			// 异常中断
			poller.setResult( err);
		}finally{
			poller.setAlive(false);
			
			// With destroyRPC false the RPC survives the run, so the client can still read the
			// final context through the poller's gui_getFinalRC.
			if (realRpc != null && destroyRPC) {
				try {
					realRpc.destroyThis(true);
				} catch (RemoteException exp ) {
					// A failed destroy is only logged; the result already stored in the poller
					// stands.
					ToolUtilities.error(LOG, exp);
				}
			}
		}
	}

}
