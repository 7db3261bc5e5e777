/*
 * Runs the nodes of one data flow on the queue pools of a DCQueueCache and stops them again,
 * keeping each node's status in the owning DCoreCache. Nodes enter through addNode2RunPool, which
 * records the pool status and queues a DCoreWorkerAsync; that worker asks the core cache to start
 * the job and later learns the outcome by polling or by a pushed RpcResult, ending in
 * checkAndProcessOver. DCoreWorker runs a node synchronously through realRunOneNode instead.
 * startTerminateAll runs terminateAll on its own thread, which pauses intake, drops waiting
 * runnables, signals and waits for running RPCs, then reopens the queues. Two synchronized flags,
 * terminating and reject-new, gate new nodes and a second terminate-all.
 */
package com.telrito.dfc.mgr;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnRunnableEx;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.client.util.CmnEvent.CmnThreadPoolInfo;
import com.telrito.client.util.CmnEvent.TerminatException;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ServerRPC.RpcResult;
import com.telrito.common.util.ServerRPC.RpcWaiterImpl;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.mgr.etl.Exception.IgnoreAndWaitException;
import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;
import com.telrito.dfc.mgr.etl.RpcContainer;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.sshAgent.SshMasterMgr;

import java.io.Serializable;
import java.rmi.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCorePump;
import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.OpTime;

/**
 * One executor serves one DCoreCache; the constructor hands itself to its DCQueueCache, so the
 * executor and the queue cache refer to each other.
 */
public class DFlowExecutor implements Serializable {

	private static final long serialVersionUID = -4768733901468642547L;
	
	/**
	 * Retry budget passed to the RPC container calls for runs on a remote agent, read once at
	 * class load from the context setting, with 10 as the default. runOneETL and asyncRunCorePool
	 * use 0 instead when they fall back to the local engine.
	 */
	public static int Network_Retry_Times = MppContext.getInt("com.telrito.core.rmi.retry.times", 10); 
	public static String LOG = "Data Flow Executor";
		
	/**
	 * True for the whole of terminateAll; while set, ThrowTerminalException refuses another
	 * terminate-all and ThrowRejectNewException refuses new nodes.
	 */
	private boolean _blIsTerminating = false;
	/**
	 * Set by stopAcceptNew and cleared by resumeAcceptNew; it refuses new nodes even when no
	 * terminate-all is running, as after shutdown.
	 */
	private boolean _blRejectNewNode = false;

	/**
	 * Owning flow cache, set once by the constructor; every status update and result hand-off of
	 * this class goes through it.
	 */
	DCoreCache _CoreCache = null;
	
	public DCoreCache getCoreCache() {
		return _CoreCache;
	}
	
	DCQueueCache _QueueCache = new DCQueueCache();

	public DCQueueCache getQueueCache() {
		return _QueueCache;
	}
	
	public String getFlowName() {
		return getCoreCache().getName();
	}
	
	/**
	 * Both setMaxPoolSize and getMaxPoolSize lock the executor, so a size change and a read of the
	 * total do not interleave through these two methods.
	 */
	public synchronized void setMaxPoolSize(String queueRdn, int iSize) {
		getQueueCache().setMax(queueRdn, iSize);
	}
	
	public int getCurrentRunSize() {
		return getQueueCache().getCurrentRunSize();
	}
	
	public synchronized int getMaxPoolSize() { 
		return getQueueCache().getMaxPoolSize();
	}
	
	public boolean hasRunningObject() {
		return getQueueCache().hasRunningObject();
	}
	
	public boolean isCurrentRunning() {
		return getQueueCache().isCurrentRunning();
	}
	
	public boolean changePriority(String sRDN, int priority) {
		return getQueueCache().changePriority(sRDN, priority);
	}
	
	public void removeFrmPool(String nodeRdn) {
		getQueueCache().removeFrmPool(nodeRdn);
	}
	
	public boolean isNodeInPool(DCoreCacheNode node) {
		return getQueueCache().isNodeInPool(node);
	}
		
	public void terminateNode_WithoutWait(DCoreCacheNode node) throws RemoteException {
		getQueueCache().terminateNode_WithoutWait(node);
	}
	
	/**
	 * Stops one node through the queue cache, waiting up to lTimeOut, then passes its outcome to
	 * the core cache. A TimeoutException escapes unchanged. Any other error, including a Throwable
	 * the RPC returned as its result, becomes the error handed on; when nothing failed a
	 * TerminatException is handed on instead, so processAsyncResult always receives an error here.
	 * The node leaves the pool only when processAsyncResult returns true.
	 */
	public void terminateNode(DCoreCacheNode node, long lTimeOut) throws Exception {
		
		Throwable exp = null;
		RunLog runLog = null;
		Object result = null;
		try {
			ServerRPCIntf rpc = getQueueCache().terminateNode(node, lTimeOut);
			
			if(rpc != null) {
				runLog = rpc.getRunningExeClone();
				result = rpc.getResult();
				// A Throwable result is thrown so the catch below records it as the node's error,
				// with runLog and result already read.
				if(result != null && result instanceof Throwable) {
					throw (Throwable)result;
				}
			}
		}catch(TimeoutException timeout) {
			throw timeout;
		}catch(Throwable err) {
			exp = err;
		}
		
		if(exp == null) {
			exp = new TerminatException();
		}
		
		if( getCoreCache().processAsyncResult(node, result, runLog, exp) ) {
			removeFrmPool(node.getRDN());
		}
	}
	
	public ServerRPCIntf getRunnNodeRpc(String sNodeRDN) {
		return getQueueCache().getRunnNodeRpc_WithoutCheck(sNodeRDN);
	}
	
	public CmnThreadPoolInfo getRunnNodePoolInfo(String sNodeRDN) {
		return getQueueCache().getRunnNodePoolInfo(sNodeRDN);
	}
	
	Thread _termAllThread = null;
	/**
	 * Throws at once while a terminate-all is flagged, and returns without a new thread while the
	 * previous one is alive. Since setBeginTerminate runs only inside the new thread, the isAlive
	 * check, under the method's lock, is what stops a second call made before the flag is set.
	 * Errors from terminateAll are only logged, and the statistics are reloaded in every case.
	 */
	public synchronized void startTerminateAll() {
		ThrowTerminalException();
		if(_termAllThread != null && _termAllThread.isAlive()) {
			return;
		}
		
		_termAllThread = new Thread("Stop All running nodes") {
			public void run() {
				try {
					terminateAll();
				}catch(Throwable err) {
					ToolUtilities.info(LOG, ToolUtilities.getExceptionStatck(err, true));
				}finally {
					try {
						getCoreCache().reloadStasticInfo();
					}catch(Throwable err) {
						ToolUtilities.debug(LOG, ToolUtilities.getExceptionStatck(err, true));
					}
				}
			}
		};
		_termAllThread.start();
	}
	
	/**
	 * Order matters: the terminating and reject flags are set and the event, condition-check and
	 * queue pools paused before anything is stopped, so no new node is accepted meanwhile. Then
	 * come a first sweep, a shutdown, a short wait for the core cache to settle and, if needed,
	 * forced sweeps. The finally block clears both flags, resumes the queues and restarts the
	 * queue cache on every path, so the flow takes work again even after a failure.
	 */
	protected void terminateAll() {
		
		// Waits in 500 ms steps while another terminate-all is still flagged.
		while(isTerminating()) {
			ToolUtilities.sleep(500);
		}
		
		setBeginTerminate();
		stopAcceptNew();
		
		try {
						
			// First sweep, without forcing dirty statuses clear.
			terminateAll_internal(false);
			
			getQueueCache().shutdown();
			
			if(ToolUtilities.isObjectEmpty(getQueueCache().getAllRunnable())) {
			}else {
				ToolUtilities.warning("There are runnable in thread pool : \n" + ToolUtilities.logString(getQueueCache().getAllRunnable(), true));
			}
			
			try {
				// The old counter value is compared before each sleep: 3, 2 and 1 pass, 0 breaks,
				// so at most three one-second sleeps.
				int iTryTime = 3;
				while(getCoreCache().isCurrentRunning_ForceTerminate()) {
					if(iTryTime-- <= 0) {
						break;
					}
					ToolUtilities.sleep(1000);
				}
			}catch(Throwable exp) {
				ToolUtilities.error(LOG, "Error in terminate all : " + getFlowName(), exp);
			}
			
			try {
				// Trace: the first pass moves the counter from 2 to 1, so every pass here forces
				// clearing of dirty statuses; passes run with the counter leaving at 1, 0 and -1,
				// and the fourth check finds -1, logs and stops.
				int iTryTime = 2;
				while(getCoreCache().isCurrentRunning_ForceTerminate()) {
					
					// A destroyed core cache ends the retries; the outer catch logs and rethrows
					// after the finally block has reopened the flow.
					getCoreCache().assertNotDestroyed();
					
					if(iTryTime-- < 0) {
						ToolUtilities.fatal(LOG, "Failed to terminate all after retry 1 times.There are some garbage in." + getFlowName()+"\n"+getCoreCache().printString());
						break;
					}
					
					boolean forceClearDirtyPoolingAndRunning = iTryTime <= 1;
					
					terminateAll_internal(forceClearDirtyPoolingAndRunning);
					
					getQueueCache().shutdown();
					
					if(forceClearDirtyPoolingAndRunning) {
						ToolUtilities.fatal(LOG, "Terminate all is not completed ok, there are some garbage in." + getFlowName()+"\n"+getCoreCache().printString());
					}
				}
				// Last wait of up to 60000 ms for the queue pools to drain; a TimeoutException
				// from this block is logged here and does not reach the outer catch.
				getQueueCache().shutdownAndWait(60000L);
				
			}catch(TimeoutException exp) {
				ToolUtilities.fatal(LOG, "Timeout to terminate flow : " + getFlowName(), exp);
			}
			
		}catch(Throwable err) {
			// Any other failure is logged and rethrown unchecked, but only after the finally block
			// below has run.
			ToolUtilities.fatal(LOG, "Failed to terminate flow : " + getFlowName(), err);
			ToolUtilities.throwRuntimeException(err);
		}finally {
			setEndTerminate();
			resumeAcceptNew();
			// Restarts the queue cache stopped by the shutdowns above so later nodes can run.
			getQueueCache().start();
			EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DFENGINE_END_TERMINATE_ALL_WORKER);													
			ToolUtilities.warning(LOG, "End terminate all : " + getFlowName() + "\n" + ToolUtilities.getCurrentStack(1, true, true, true));
		}
	}
	
	/**
	 * Called by its name string on a helper thread from terminateAll_internal, so renaming it
	 * breaks that call. Marks each runnable removed from the waiting queue as terminated, firing a
	 * progress percentage per item; e.g. the 3rd of 8 gives 3*100/8 = 37. A failure for one
	 * runnable is logged and the loop goes on, but a destroyed core cache stops it, since
	 * assertNotDestroyed sits outside the try.
	 */
	public void terminateWaitingNode(List<CmnRunnable> waitingRunns){
		
		ToolUtilities.info(LOG, "Begin clean waiting pooled runnable from thread pool : " + getFlowName() + "  .......");	
		
		long count = waitingRunns.size();
		int i = 0;
		for(CmnRunnable runn : waitingRunns) {
			
			getCoreCache().assertNotDestroyed();
			
			try {
				i++;
				EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DFENGINE_BEGIN_REMOVE_POOLING_WORKER, i*100/count, getCoreCache().getFlowName());
				getCoreCache().updateStatus_Terminated(runn.getKey(), SrvRes.getString("Is terminated and removed from worker pool"), "");
				// Pausing 1 ms after every 50th item gives other threads a turn during a long
				// list.
				if(i%50 == 0)
					ToolUtilities.sleep(1);
			}catch(Throwable exp) {
				ToolUtilities.error(LOG, "Failed to update pooled node status when shutdown : " + runn, exp);
			}		
		
		}		

	}
	
	/**
	 * Sends terminate to each running DCoreWorkerIntf that has a container RPC and collects the
	 * signalled ones in mapRpc, keyed by runnable key, for terminateAll_internal to wait on. It
	 * walks two views, the queue cache's running runnables and then each running thread's current
	 * runnable; a key met in both is signalled twice and stored once. When the cause chain holds
	 * NoSuchObjectException, ConnectException or RemoteException the node is marked terminated and
	 * left out of mapRpc; other errors are only logged and the RPC is still added.
	 */
	public void terminateRunningNode(Map<String, ServerRPCIntf> mapRpc) {
		
		String sFlowName = getFlowName();

		List<CmnRunnable> allRunns = getQueueCache().getRunningRunnable();
		
		ToolUtilities.info(LOG, "Begin terminate all running worker in thread pool : " + sFlowName+"  .......");
		
		Set<String> invalidRmi = new TreeSet<String>();
		
		int count = allRunns.size();
		long iPos = 0;
		int iPer = 0;
		for(CmnRunnable runn : allRunns) {
			
			iPos++;
			
			getCoreCache().assertNotDestroyed();
			
			if(!(runn instanceof DCoreWorkerIntf)) {
				continue;
			}
			
			ServerRPCIntf rpc = ((DCoreWorkerIntf)runn).getRPC();
			if(rpc == null) {
				continue;
			}
			
			// A notification goes out only when the whole percentage changes; e.g. with 3
			// runnables, positions 1, 2 and 3 give 33, 66 and 100.
			int currPer = (int)(iPos * 100 / count);
			if(iPer != currPer) {
				iPer = currPer;
				EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DFENGINE_BEGIN_SEND_TERMINATE_SIGNAL, iPer, sFlowName);
			}

			try {
				rpc.terminate();
				LoadingMgr.addLoading();
			}catch(Throwable err) {
				
				if(ToolUtilities.isCausedBy(err, NoSuchObjectException.class)
					|| ToolUtilities.isCausedBy(err, ConnectException.class)
					|| ToolUtilities.isCausedBy(err, RemoteException.class)){
					
					 getCoreCache().updateStatus_Terminated(runn.getKey(), SrvRes.getString("Can not send terminate signal to node"), ToolUtilities.getExceptionStatck(err, true));
					// Remembered so the thread pass below does not signal this unreachable RPC
					// again; the thread pass itself adds nothing to this set.
					invalidRmi.add(runn.getKey());
					continue;
				}
				
				ToolUtilities.error(LOG, "Failed to terminate running worker : " + runn, err);
			}
			
			mapRpc.put(runn.getKey(), rpc);
		}
		
		// Second pass over the running thread workers, reusing count, iPos and iPer for its own
		// progress.
		List<CmnThreadPool.ThreadWorker> allThread = getQueueCache().getRunningWorker();
		
		count = allThread.size();
		iPos = 0;
		iPer = 0;
		
		for(CmnThreadPool.ThreadWorker worker : allThread) {
			
			iPos++;
			
			getCoreCache().assertNotDestroyed();
			
			CmnRunnable runnable = worker.getCurrentRunnable();
			if(runnable == null) {
				continue;
			}
			if(!(runnable instanceof DCoreWorkerIntf)) {
				continue;
			}
			if(invalidRmi.contains(runnable.getKey())) {
				continue;
			}	
			
			ServerRPCIntf rpc = ((DCoreWorkerIntf)runnable).getRPC();
			if(rpc == null) {
				continue;
			}
			
			int currPer = (int)(iPos * 100 / count);
			if(iPer != currPer) {
				iPer = currPer;
				EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DFENGINE_BEGIN_SEND_TERMINATE_SIGNAL, iPer, sFlowName);
			}						
			
			try {
				rpc.terminate();
				LoadingMgr.addLoading();
			}catch(Throwable err) {
				
				if(ToolUtilities.isCausedBy(err, NoSuchObjectException.class)
						|| ToolUtilities.isCausedBy(err, ConnectException.class)
						|| ToolUtilities.isCausedBy(err, RemoteException.class)){
					
					getCoreCache().updateStatus_Terminated(runnable.getKey(), SrvRes.getString("Can not send terminate signal to node"), ToolUtilities.getExceptionStatck(err, true));
					continue;
				}
				
				ToolUtilities.error(LOG, "Failed to terminate running worker : " + runnable, err);
			}
			
			mapRpc.put(runnable.getKey(), rpc);
			
			
		}
		
	}
	
	/**
	 * One stopping sweep. Waiting runnables are taken off the queue and marked terminated on a
	 * helper thread while this thread signals running workers; once the helper ends, running
	 * workers are signalled again, adding any now running to the same map. The collected RPCs are
	 * then polled for up to 1.5 times the engine's terminate timeout, and each one found stopped
	 * is marked terminated. With the force flag, cached nodes still in status 3 or 4 are finally
	 * marked failed and removed from the pool.
	 */
	protected void terminateAll_internal(boolean isForceClearPoolingAndRunning) {
		
		ToolUtilities.warning(LOG, "Begin start terminate all : " + getFlowName() + "\n" + ToolUtilities.getCurrentStack(1, true, true, true));
	
		List<CmnRunnable> waitingRunns = getQueueCache().clearAllWaiting();		
		String sFlowName = getCoreCache().getFlowName();
		
		// An exception the helper call has already recorded is rethrown before any running worker
		// is signalled.
		ToolUtilities.AnsyncCallThread threadStopWaiting = 
				ToolUtilities.asynCallFunction(this, "terminateWaitingNode", new Object[]{waitingRunns});
		if(threadStopWaiting.isResultException()){
			ToolUtilities.throwRuntimeException(threadStopWaiting.getException());
		}
		
		threadStopWaiting.setPriority(Thread.currentThread().getPriority());
	
		
		Map<String, ServerRPCIntf> mapRpc = new TreeMap<String, ServerRPCIntf>();
		
		terminateRunningNode(mapRpc);
		
		// Polls every 500 ms until the helper ends; an interrupt here is passed on to the helper
		// and rethrown unchecked.
		while(threadStopWaiting.isAlive()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException exp) {
				threadStopWaiting.interrupt();
				ToolUtilities.throwRuntimeException(exp);
			}
		}
			
		terminateRunningNode(mapRpc);
				
		ToolUtilities.info(LOG, "Begin waiting for worker is terminated : " + getFlowName() + "  .......");
		
		int count = mapRpc.size();
		long lStartWait = System.currentTimeMillis();
		long lTimeOut = DFlowEngine.getTerminateTimeout();
		
		// Example: a terminate timeout of 20000 gives a wait of 30000 ms; RPCs still running then
		// stay in the map and get no status update in this sweep.
		long lWaitTime = (long)(lTimeOut * 1.5);
		long lSleepTime = 200;

		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DFENGINE_BEGIN_REMOVE_RUNNING_WORKER, 0, sFlowName);	
		
		while(!mapRpc.isEmpty() && System.currentTimeMillis() - lStartWait <= lWaitTime) {
			
			getCoreCache().assertNotDestroyed();
			
			Iterator<String> itRpc = mapRpc.keySet().iterator();
			while(itRpc.hasNext()) {
				
				getCoreCache().assertNotDestroyed();
				
				String sPoolRDN = itRpc.next();
				ServerRPCIntf rpc = mapRpc.get(sPoolRDN);
				// NoSuchObjectException is a RemoteException, so it is tested first and counts as
				// stopped; another RemoteException drops the RPC and marks the node failed; any
				// other error aborts the sweep.
				boolean isRunning = true; 
				try {
					isRunning = rpc.isRunning();
				}catch(Throwable err) {
					if(ToolUtilities.isCausedBy(err, NoSuchObjectException.class)) {
						isRunning = false;
						ToolUtilities.debug(LOG, "RPC of node is closed when terminated : " + rpc + "\n" + ToolUtilities.getExceptionStatck(err));
					}else if(ToolUtilities.isCausedBy(err, RemoteException.class)) {
						ToolUtilities.error(LOG, "Failed to wait for terminate running worker : " + rpc, err);
						itRpc.remove();		
						
						try {
							getCoreCache().updateStatus_Finished(sPoolRDN, false, SrvRes.getString("Failed to contact running pool"), 
									"Pool ID=" + sPoolRDN + "\n" + ToolUtilities.getExceptionStatck(err));
						}catch(Throwable err2) {
							ToolUtilities.fatal(LOG, err2);
						}
						continue;						
					}else {
						throw new RuntimeException(err);
					}
				}finally {
					// Terminate is sent again on every poll, on every path out of the try; a
					// RemoteException from it is ignored.
					try {rpc.terminate();}catch(RemoteException e) {}
				}
				
				if(isRunning) {
					continue;
				}
				
				itRpc.remove();		
				
				// Only a node whose combined status is still 3 or 4 is marked terminated; in any
				// other status it is left as it is.
				int iStatus = getCoreCache().getNodeCmbStatus(sPoolRDN);
				if(iStatus != 4 
					&& iStatus != 3) {
					continue;
				}
				
				RunLog runLog = null;
				try {runLog = rpc.getRunningExeClone();}catch(Throwable e) {}
				
				getCoreCache().updateStatus_Terminated(sPoolRDN, SrvRes.getString("Succeed in terminating node"), "", RunLog.format(runLog));

			}
			
			// Share of the collected RPCs already removed; e.g. 10 collected with 4 left gives
			// (10-4)*100/10 = 60. count is not zero here, since the loop runs only while the map
			// is non-empty and the map only shrinks.
			long iPosCnt = (count - mapRpc.size())*100 / count;
						
			EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DFENGINE_BEGIN_REMOVE_RUNNING_WORKER, iPosCnt, sFlowName);
			
			ToolUtilities.sleep(lSleepTime);
		}
		
		// The combined status is computed from the node and the flow op time; the log texts report
		// 3 as pooling and 4 as running. A failure on one node is logged and the loop goes on.
		if(isForceClearPoolingAndRunning) {
			int iPos = 0;
			List<DCoreCacheNode> allNodes = getCoreCache().getAllCachedNodes();
			for(DCoreCacheNode node : allNodes) {
				
				getCoreCache().assertNotDestroyed();
								
				int iStatus = DCorePeriodic.calculateCombinStatus(node, getCoreCache().getOpTimeMill());
				if(iStatus != 3 
						&& iStatus != 4) {
					continue;
				}
				try {
					RunLog runLog = null;
					try {
						// A failed lookup or a null RPC only leaves the run log null; removal and
						// the status update still go ahead.
						ServerRPCIntf rpc = getQueueCache().getRunnNodeRpc_WithoutCheck(node.getRDN());
						runLog = rpc.getRunningExeClone();
					}catch(Throwable e) {
					}
					
					removeFrmPool(node.getRDN());
					
					if(iStatus == 3) {
						getCoreCache().updateStatus_Finished(node.getRDN(), false,
								SrvRes.getString("Force remove pooling node when terminate"), SrvRes.getString("Force remove pooling node when terminate")+ "\n" + node.toString(), RunLog.format(runLog));
						ToolUtilities.warning(LOG, "Found some node is not pooling when terminate flow, but status is dirty. " + node);
					}else if(iStatus == 4) {
						getCoreCache().updateStatus_Finished(node.getRDN(), false,
								SrvRes.getString("Force remove running node when terminate"), SrvRes.getString("Force remove running node when terminate") + "\n" + node.toString(), RunLog.format(runLog));
						ToolUtilities.warning(LOG, "Found some node is not running when terminate flow, but status is dirty. " + node);				
					}
					
					if(iPos++%50 == 0) {
						ToolUtilities.sleep(1);
					}
				}catch(Throwable err) {
					ToolUtilities.error(LOG, "Failed to clean dirty node when terminate : " + node, err);
				}
			}
		}
	}

	public void ThrowTerminalException() {
		if(isTerminating()) {
			throw new DFCRuntimeTerminateException(SrvRes.getString("Is terminating all worker"));
		}
	}
	
	/**
	 * Returns only when neither the terminating nor the reject flag is set; otherwise throws
	 * DFCRuntimeTerminateException.
	 */
	public void ThrowRejectNewException() {
		
		if(!isTerminating()) {
			if(!isRejectAcceptNew()) {
				return;
			}
		}
		
		throw new DFCRuntimeTerminateException(SrvRes.getString("Is terminating all flow and reject accept new node"));
	}
	
	/**
	 * Common view of both worker kinds, so the terminate sweeps can reach a runnable's RPC
	 * container through getRPC and its node without knowing which kind runs.
	 */
	public interface DCoreWorkerIntf {
		ServerRPCIntf getRPC();
		ServerRPCIntf getRealRPC();
		CmnThreadPoolInfo getPoolInfo();
		DCoreCacheNode getNode();
	}
	
	/**
	 * Synchronous worker: run executes the node on the pool thread through realRunOneNode and logs
	 * any exception without rethrowing it, at debug level only when the root cause is a terminate.
	 */
	public static class DCoreWorker extends CmnRunnable implements DCoreWorkerIntf{
	
		DCoreCacheNode node = null;
		DCoreCache _coreCache = null;
		
		public DCoreWorker(DCoreCache coreCache, DCoreCacheNode node) throws RemoteException {
			super(node.getRDN());
			this.node = node;
			setPriority(node.getPriority());
			_coreCache = coreCache;
			
			// The container's getThreadPoolInfo delegates to this worker's getPoolInfo.
			_rpcCN = new RpcContainer() {

				private static final long serialVersionUID = 2987312053476930291L;

				@Override
				public CmnThreadPoolInfo getThreadPoolInfo() throws RemoteException {
					return DCoreWorker.this.getPoolInfo();
				}
				
			};
		}
		
		RpcContainer _rpcCN = null;
		public synchronized ServerRPCIntf getRealRPC() {
			return _rpcCN.getRealRPC();
		}
		
		protected synchronized void setRPC(ServerRPCIntf rpc) {
			_rpcCN.setRealRPC(rpc);
		}
		
		public void run() {
			try {
				DFlowExecutor.realRunOneNode(_coreCache, _rpcCN, node);
			}catch(Exception exp) {
				if(TTerminatedException.isRootTerminate(exp)){
					ToolUtilities.debug(LOG, "Node is terminated : " + node);
				}else {
					ToolUtilities.error(LOG, "Failed to execute one node : " + node, exp);
				}
			}
		}

		@Override
		public DCoreCacheNode getNode() {
			return node;
		}

		@Override
		public ServerRPCIntf getRPC() {
			return _rpcCN;
		}
		
	}

	/**
	 * Exact reverse of stopAcceptNew, under the same lock.
	 */
	protected synchronized void resumeAcceptNew() {
		_blRejectNewNode = false;
		
		getCoreCache().getEventQueue().setPause(false);
		getCoreCache().getCheckCondQueue().setPause(false);
		getQueueCache().setPause(false);
		
	};
	
	/**
	 * Sets the reject flag and pauses the core cache's event and condition-check queues and the
	 * queue cache, all in one synchronized step.
	 */
	protected synchronized void stopAcceptNew() {
		_blRejectNewNode = true;
		
		getCoreCache().getEventQueue().setPause(true);
		getCoreCache().getCheckCondQueue().setPause(true);
		getQueueCache().setPause(true);
	};

	public synchronized boolean isRejectAcceptNew() {
		return _blRejectNewNode;
	}
	
	protected synchronized void setEndTerminate() {
		_blIsTerminating = false;
	}
	
	protected synchronized void setBeginTerminate() {
		_blIsTerminating = true;
	}

	public synchronized boolean isTerminating() {
		return _blIsTerminating;
	}
	
	/**
	 * initCache receives this executor before the constructor returns; a failure there is logged
	 * and rethrown unchecked, so no executor is built without an initialised queue cache.
	 */
	protected DFlowExecutor(DCoreCache coreCache) {
		_CoreCache = coreCache;
		try {
			_QueueCache.initCache(this);
		}catch(Exception exp) {
			ToolUtilities.fatal(LOG, exp);
			throw new RuntimeException(exp);
		}
	}
	
	/**
	 * Refuses new nodes while terminating or paused, then lets the core cache veto the move,
	 * returning null on a veto. The queue is chosen and the pool status set before queuing, so the
	 * status is already in place when the worker starts. A node already in a pool gets its
	 * existing RPC back instead of a second worker. A TerminatException while queuing resets the
	 * node's status, yet the new worker's container is still returned.
	 */
	public ServerRPCIntf addNode2RunPool(DCoreCacheNode node) throws RemoteException {
		
		ThrowRejectNewException(); 

		ServerRPCIntf _rpc = null;
		
		if(!getCoreCache().beforeSwitchStatus_AddinPool(node)) {
			return null;
		}
		
		String realQueueRdn = getQueueCache().chosePoolRdn(node);
		node.setQueueRDN(realQueueRdn);
		
		getCoreCache().updateStatus_AddinPool(node);
		
		if(!isNodeInPool(node)) {
			DCoreWorkerAsync worker = new DCoreWorkerAsync(getCoreCache(), node);			
			try {
				getQueueCache().run(worker);
			}catch(TerminatException termiException) {
				ToolUtilities.debug("Failed to add pool when terminate and rollback status");
				getCoreCache().updateStatus_Reset(node, true);
			}
			_rpc = worker.getRPC();			
		}else {
			_rpc = getRunnNodeRpc(node.getRDN());
		}
		
		return _rpc;		
	}

	/**
	 * Returns null at once when the core cache simulates empty runs. Otherwise the pool's job must
	 * exist; its runtime context is built with basic environment parameters and the job runs
	 * through the core cache's EXT_runOneETL. In debug mode the time of each step is printed to
	 * standard error.
	 */
	protected static RunLog runPool(DCoreCache coreCache, RpcContainer rpc, DCorePool pool) throws Exception {
		
		if(coreCache.isDebug_SimulateRunEmpty()) {
			return null;
		}
		
		long lStart = 0;
		if(ToolUtilities.isDebug()) {
			lStart = System.currentTimeMillis();
		}
		
		TJob job = mdaMgr.getInstance().getJobOfPool(pool);
		if(job == null) {
			throw new Exception(String.format(SrvRes.getString("error_run_pool_with_invalid_job"), pool.getDependJob()));
		}
		
		if(ToolUtilities.isDebug()) {
			System.err.println("DEBUG: Get Job = " + (System.currentTimeMillis() - lStart) + "ms" );
			lStart = System.currentTimeMillis();
		}
		
		TRuntimeContext rc = preparePoolRC(coreCache, pool, true);
		
				
		RunLog runLog =  coreCache.EXT_runOneETL(rpc, job, pool, rc);
		
		if(ToolUtilities.isDebug()) {
			System.err.println("DEBUG: Execute Job = " + (System.currentTimeMillis() - lStart) + "ms" );
			lStart = System.currentTimeMillis();
		}
		
		return runLog;
	}
	
	/**
	 * Builds the context of the pool's dependent PSM, adds flow time, pool name and pool DN as
	 * global parameters, lets the core cache add flow-root parameters, and records the preparation
	 * time in milliseconds. Any failure is rethrown with the PSM name and pool in the message.
	 */
	protected static TRuntimeContext preparePoolRC(DCoreCache coreCache, DCorePool pool, boolean isNeedBasicEnvParams) throws Exception {
		
		TRuntimeContext rc = new TRuntimeContext();
		
		String sPsm = pool.getDependPSM();
		try {
			ManagedData psm = mdaMgr.getInstance().getMo(sPsm);
			
			long time = System.currentTimeMillis();
			
			rc = preparePsmRC(coreCache, psm, isNeedBasicEnvParams);
			
			rc.putGlobalParam("$flow_time$", coreCache.getOpTime());
			rc.putGlobalParam("$POOL_NAME$", pool.getName());
			rc.putGlobalParam("$POOL_DN$", pool.getDN());
			
			rc = coreCache.prepareFlowRootRC(rc);
			
			rc.putGlobalParam("$RC_PREPARE_TIME$", System.currentTimeMillis() - time);
			
			return rc;	
		}catch(Throwable exp) {
			throw new Exception("Failed to prepare RC for psm : " + sPsm + "\nPool : " + pool, exp);
		}
	}
	
	/**
	 * Fills a fresh context from the PSM and the core cache's application op time through PIMBase.
	 */
	protected static TRuntimeContext preparePsmRC(DCoreCache coreCache, ManagedData psm, boolean isNeedBasicEnvParams) throws Exception {
		
		TRuntimeContext rc = new TRuntimeContext();
		
		OpTime appOptime = coreCache.getAppOpTime();
		
		PIMBase.preparePsmRC(rc, psm, dfcImpl.getInstance(), appOptime, isNeedBasicEnvParams);
		
		return rc;
	}
	
	protected static RunLog runPump(DCorePump pump) throws Exception {
		return null;
	}
	
	/**
	 * Runs one node synchronously. Before starting it checks the terminate, reject and active-flow
	 * rules; a failure there marks the node finished and failed and is rethrown unchecked. After a
	 * normal run success is recorded only if the combined status is still 4. After an exception,
	 * status 3 or 4 is updated: terminated when a TTerminatedException is in the cause chain,
	 * otherwise failed, with the RPC's run log when one can be read.
	 */
	protected static void realRunOneNode(DCoreCache coreCache, RpcContainer rpc, DCoreCacheNode node) throws McException, TimeoutException {
		
		DCoreCache.getRootPeriodic(node.getRDN());
		
		try {
			coreCache.EXT_ThrowTerminalException();
			coreCache.EXT_ThrowRejectNewException();
			coreCache.assertFlowActive();
		} catch (Throwable err) {
			ToolUtilities.debug(LOG, "Failed to execute : " + node + "\n" + ToolUtilities.getExceptionStatck(err, true));
			coreCache.updateStatus_Finished(node.getRDN(), 
					false, 
					ToolUtilities.getExceptionMessage(err, true), 
					ToolUtilities.getExceptionStackMessage(err) + "\n\n" + ToolUtilities.getExceptionStatck(err, true), null);
			if(err instanceof RuntimeException) {
				throw (RuntimeException)err;
			}
			throw new RuntimeException(err);
		}
		
		try {
			coreCache.updateStatus_StartRun(node);
			
			DCoreBase mo = coreCache.getCachedMo(node.getRDN());
			
			RunLog runLog = null;
			if(mo instanceof DCorePump) {
				DCorePump pump = (DCorePump)mo;
				runLog = runPump((DCorePump)mo);
			}else if(mo instanceof DCorePool){
				runLog = runPool(coreCache, rpc, (DCorePool)mo);				
			}
			
			if(4 != coreCache.getNodeCmbStatus(node.getRDN())) {
				ToolUtilities.error(LOG, "Some node finished but it is not running : " + node + "\n" + RunLog.format(runLog));
			}else {			
				coreCache.updateStatus_Finished(node.getRDN(), 
								true, 
								null, 
								RunLog.formatMemo(runLog), RunLog.format(runLog));
			}
		}catch(Throwable exp) {
			
			RunLog runLog = null;
			String sTrace = null;
			try {
				// The run log may be unavailable; sTrace then stays null and the status update
				// goes ahead.
				runLog = rpc.getRunningExeClone();
				sTrace = runLog.format();
			}catch(Throwable e) {}
			
			int iCmbStatus = coreCache.getNodeCmbStatus(node.getRDN());
			if(4 != iCmbStatus 
					&& 3 != iCmbStatus) {
				ToolUtilities.error(LOG, "Some node finished but it is not running : " + node + "\n" + RunLog.format(runLog));
			}else {
			
				TTerminatedException termExp = TTerminatedException.getTerminateException(exp);
				if(termExp != null) {
					ToolUtilities.debug(LOG, "Node is terminated : " + node);
					coreCache.updateStatus_Terminated(node.getRDN(), 
							ToolUtilities.getExceptionMessage(termExp, true), 
							ToolUtilities.getExceptionStackMessage(exp) + "\n\n" + ToolUtilities.getExceptionStatck(termExp, true),
								sTrace);

					// An IgnoreAndWaitException also resets the node after it is marked
					// terminated.
					if(termExp instanceof IgnoreAndWaitException) {
						coreCache.updateStatus_Reset(node);
					}

				}else {
					ToolUtilities.debug(LOG, "Failed to execute : " + node + "\n" + ToolUtilities.getExceptionStatck(exp, true));
					coreCache.updateStatus_Finished(node.getRDN(), 
							false, 
							ToolUtilities.getExceptionMessage(exp, true), 
							ToolUtilities.getExceptionStackMessage(exp) + "\n\n" + ToolUtilities.getExceptionStatck(exp, true), sTrace);
				}
			}
		}

	}
	
	/**
	 * Tries to run the job on the pool's agent through the SSH master with the retry budget; when
	 * no agent RPC comes back it runs on the local engine with a budget of 0. It then blocks in
	 * rounds of waitSignal(5000) until the container reports the job stopped. A returned Exception
	 * is thrown, a terminated run throws TTerminatedException, otherwise the run log is returned.
	 */
	protected RunLog runOneETL(RpcContainer rpc, TJob job, DCorePool pool, TRuntimeContext RC) throws Exception {
		
		int NetworkFailTime = Network_Retry_Times;
		ServerRPCIntf realRpc = SshMasterMgr.getInstance().allocAgentExecute(pool.getAgent(), getCoreCache().getDCoreRoot(), job, RC, NetworkFailTime);
		if(realRpc == null) {
			NetworkFailTime = 0;
			realRpc = DFlowEngine.getInstance().asyncExecuteJob(getCoreCache().getDCoreRoot(), job, RC);
		}
		
		RpcWaiterImpl waiter = new RpcWaiterImpl();
		
		rpc.setRealRPC(realRpc);
		rpc.setWaiter(waiter, NetworkFailTime);
		
		while(rpc.isRunning(NetworkFailTime)) {
			waiter.waitSignal(5000);
		}
		
		Object objReturn = rpc.getResult(NetworkFailTime);
		if(objReturn != null && objReturn instanceof Exception) {
			throw (Exception)objReturn;
		}
		
		if(rpc.isTerminated(NetworkFailTime)) {
			throw new TTerminatedException(job.getName());
		}
		
		return rpc.getRunningExe(NetworkFailTime);
	}
	
	/**
	 * Starts the pool's PSM job without waiting for it. An agent is tried first; if none takes it,
	 * the job must exist, the context is built again with $AgentInfo$ added, and the job runs on
	 * the local engine with a budget of 0. The RPC is then placed in the container with an
	 * RpcWaiterTriger; if that fails, the started job is terminated and the error rethrown.
	 */
	protected void asyncRunCorePool(String sCmdUUID, DCoreCache coreCache, RpcContainer rpc, DCorePool pool) throws Exception {
		
		int NetworkFailTime = Network_Retry_Times;
		
		TRuntimeContext rc = preparePoolRC(coreCache, pool, false);

				
		ServerRPCIntf realRpc = SshMasterMgr.getInstance().allocAgentExecutePSMJob(pool, coreCache.getDCoreRoot(), rc, Network_Retry_Times);
		if(realRpc == null) {
				
			TJob job = mdaMgr.getInstance().getJobOfPool(pool);
			if(job == null) {
				throw new Exception(String.format(SrvRes.getString("error_run_pool_with_invalid_job"), pool.getDependJob()));
			}
			
			NetworkFailTime = 0;
			
			rc = preparePoolRC(coreCache, pool, false);
			rc.putGlobalParam("$AgentInfo$", SshMasterMgr.getAgentInfo(null)); 
			realRpc = DFlowEngine.getInstance().asyncExecutePsmJob(coreCache.getDCoreRoot(), pool.getDependJob(), rc);
		}
		
		if(realRpc == null) {
			throw new Exception("Failed to allocate and execute PSM Job : " + pool.getName() + "(" + pool.getRDN() + ")" + "\n" + pool);
		}
		
		try {
			
			RpcWaiterTriger waiter = new RpcWaiterTriger(coreCache.getDCoreRoot().getRDN(), pool.getRDN(), pool.getName(), sCmdUUID, coreCache.getOpTimeMill());
			
			rpc.setRealRPC(realRpc);
			rpc.setWaiter(waiter, NetworkFailTime);
			
		}catch(Throwable err) {
			try {realRpc.terminate();}catch(Throwable e) {}
			ToolUtilities.throwException(err);
		}
		
				
	}
	
	/**
	 * Waiter that, after the base handling of each signal, forwards the status and result with the
	 * flow, node, command UUID and flow op time to FlowMgr's fireNodeSignalChange.
	 */
	public static class RpcWaiterTriger extends RpcWaiterImpl {
		private static final long serialVersionUID = -7953778505211916494L;
		String _flowRDN = null;
		String _nodeRDN = null;
		String _nodeName = null;
		String _cmdUUID = null;
		long _optime = -1;
		
		public RpcWaiterTriger(String flowRdn, String nodeRdn, String sNodeName, String sCmdUUID, long optime) throws RemoteException {
			_flowRDN = flowRdn;
			_nodeRDN = nodeRdn;
			_nodeName = sNodeName;
			_cmdUUID = sCmdUUID;
			_optime = optime;
		}

		public void notifySignal(String sStatus, RpcResult result) throws RemoteException {
			super.notifySignal(sStatus, result);

			FlowMgr.getInstance().fireNodeSignalChange(_flowRDN, _nodeRDN, _nodeName, sStatus, _cmdUUID, _optime, result);
		}
		
	}
	
	/**
	 * Asynchronous worker: run only starts the job and returns; the node's end is found later by
	 * isOver polling or by a pushed RpcResult, both ending in checkAndProcessOver. It keeps the
	 * node's clone() result and the flow op time from creation, which toString reports.
	 */
	public static class DCoreWorkerAsync extends CmnRunnableEx implements DCoreWorkerIntf {
	
		DCoreCacheNode node = null;
		DCoreCache _coreCache = null;
		RpcContainer _rpcCN = null;
		long _createTime = System.currentTimeMillis();
		long _optime = -1;
		
		public DCoreWorkerAsync(DCoreCache coreCache, DCoreCacheNode node) throws RemoteException {
			super(node.getRDN());
			
			_optime = coreCache.getOpTimeMill();
			
			this.node = (DCoreCacheNode)node.clone();
			setPriority(node.getPriority());
			_coreCache = coreCache;
			
			
			_rpcCN = new RpcContainer() {
				
				private static final long serialVersionUID = -1736964312641184758L;

				@Override
				public CmnThreadPoolInfo getThreadPoolInfo() throws RemoteException {
					return DCoreWorkerAsync.this.getPoolInfo();
				}
				
				// The RPC is stored first; a null one is then logged as fatal with the current
				// stack.
				public synchronized void setRealRPC(ServerRPCIntf rpc) {
					super.setRealRPC(rpc);
					if(rpc == null) {
						ToolUtilities.fatal(LOG, "Set a NULL RPC to DCoreWorkerAsync : " + this + "\n ==== Stack ====\n" + ToolUtilities.getCurrentStack());
					}
				};
				
			};
		}

		public String getCmdUUID() {
			return getNode().getCacheCmdUUID();
		}
		
		public synchronized ServerRPCIntf getRealRPC() {
			return getRPCContainer() == null ? null : getRPCContainer().getRealRPC();
		}
		
		public synchronized ServerRPCIntf getRPC() {
			return _rpcCN;
		}
		
		public synchronized RpcContainer getRPCContainer() {
			return _rpcCN;
		}
		
		protected synchronized void setRPC(ServerRPCIntf rpc) {
			_rpcCN.setRealRPC(rpc);;
		}
		
		/**
		 * The container is marked as preparing while the start call runs, so isStarting makes
		 * pollers wait. On a start error the container is terminated and destroyed, the error is
		 * reported through checkAndProcessOver so the core cache records it, and it is rethrown;
		 * the finally clears the preparing flag on every path.
		 */
		public void run() {
			try {
				_rpcCN.setPrepareRunning(true);
				_coreCache.asyncRunCorePool(getCmdUUID(), _rpcCN, node);
				_rpcCN.setPrepareRunning(false);
			}catch (Throwable exp) {
				ToolUtilities.error("Failed to asyncRunOneETL an error task", exp);
				try {_rpcCN.terminate();}catch(Throwable err){
					ToolUtilities.fatal("Failed to terminate an error task", err);
				}
				try {_rpcCN.destroyThis(true);} catch (Throwable e) {}
				_rpcCN.setPrepareRunning(false);
				checkAndProcessOver(exp);
				ToolUtilities.throwRuntimeException(exp);
			}finally {
				_rpcCN.setPrepareRunning(false);
			}		
		}
		
		public boolean isStarting() {
			return _rpcCN.isLocalPrepareRunning();
		}
		
		long _lastGetTime = -1;
		boolean _cachedOverStatus = false;
		/**
		 * Answers from a 200 ms cache; e.g. calls at 0, 150 and 260 ms ask getRealIsOver at 0 and
		 * 260 only. The first call always asks, since the last time starts at -1. Any error is
		 * wrapped with the node's name and RDN.
		 */
		public boolean isOver() throws Exception {
			try {
				if(System.currentTimeMillis() < _lastGetTime + 200) {
					return _cachedOverStatus;
				}
				
				_cachedOverStatus = getRealIsOver();
				_lastGetTime = System.currentTimeMillis();
				
				return _cachedOverStatus;
			}catch(Exception exp) {
				throw new Exception(SrvRes.getString("Failed to check node is over") + " : " + getNodeLogInfo(), exp);
			}catch(Throwable exp) {
				throw new Exception(SrvRes.getString("Failed to check node is over") + " : " + getNodeLogInfo(), exp);
			}
		}

		public String getNodeLogInfo() {
			if(node == null) {
				return "unknown";
			}
			return node.getName()+"("+node.getRDN()+")\nDetail : " + node;
		}
		
		public boolean getRealIsOver() throws Exception{
			return getRealIsOver(true);
		}
		
		long iPollTime = 0;
		/**
		 * Waits up to 100 rounds of 100 ms for the start call to end, then needs a real RPC. With
		 * the cache, 19 of every 20 calls read the waiter status: stopped means over, any other
		 * non-empty status except terminating means not over. Terminating throws
		 * TTerminatedException once the RPC is stopped and flagged terminated. An empty status, a
		 * terminating node still running, and calls with iPollTime 0, 20, 40 and so on ask the RPC
		 * directly.
		 */
		public boolean getRealIsOver(boolean isUseStatusCache) throws Exception{
			
			//Wait while the node is still starting.
			int iRetryTime = 100;
			while(isStarting()) {
				if(iRetryTime-- <= 0) {
					ToolUtilities.fatal(LOG, "Unknown error , bug starting status was error.\n"
					+ ToolUtilities.getCurrentStack(1, true, true, true));
					break;
				}
				ToolUtilities.sleep(100L);
			}
			
			if(getRealRPC() == null) {
				ToolUtilities.error(LOG, "RPC is null, can not get running status : " + node.getName()+"("+node.getRDN()+")\n" + node + "\n===Stack===\n"+ToolUtilities.getCurrentStack());
				throw new Exception("RPC is null, can not get running status : " + node.getName());
			}
			
			//Only every 20th poll skips the cached waiter status and asks the RPC directly.
			if(isUseStatusCache && iPollTime++ % 20L != 0) {
				
				// Restarts the counter long before it could overflow.
				if(iPollTime > Long.MAX_VALUE-1024) {
					iPollTime = 0;
				}
				
				String notifyStatus = getRPCContainer().getWaiterStatus();
				if(!ToolUtilities.isStringEmpty(notifyStatus)) {
					if(ToolUtilities.isStringEqual("STATUS_STOPPED", notifyStatus)) {
						return true;					
					}else if(ToolUtilities.isStringEqual("STATUS_TERMINATING", notifyStatus)){
						
						if(!getRPCContainer().isRunning(Network_Retry_Times) 
								&& getRPCContainer().isTerminated(Network_Retry_Times)) {
							throw new TTerminatedException(node.getName());
						}
						
					}else {
						return false;
					}
				}
			}
			
			// Direct check: running means not over; stopped and terminated throws
			// TTerminatedException; stopped otherwise means over.
			if(getRPCContainer().isRunning(Network_Retry_Times)) {
				return false;
			}
			
			if(getRPCContainer().isTerminated(Network_Retry_Times)) {
				throw new TTerminatedException(node.getName());
			}
						
			return true;
		}
		
		@Override
		public DCoreCacheNode getNode() {
			return node;
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("UUID=" + getCmdUUID());
			sb.append(", FLow=").append(_coreCache.getFlowName());
			sb.append(", Node=").append(node.getName()).append("(").append(node.getRDN()).append(")");
			sb.append(", FlowOpTime=").append(ToolUtilities.time2String(_optime));
			sb.append(", Create Time=").append(ToolUtilities.time2String(_createTime));
			return sb.toString();
		}
		
		public String getLogMsg() {
			return toString();
		}
		
		public boolean checkAndProcessOver(Throwable executeError) {
			return checkAndProcessOver(executeError, null);
		}
		
		/**
		 * Returns true only when the end was accepted; the container is then terminated and
		 * destroyed, ignoring errors from either step.
		 */
		public boolean checkAndProcessOver(Throwable executeError, RpcResult rpcResult) {
			
			if(!doCheckAndProcessOver(executeError, rpcResult)) {
				return false;
			}
			
			try {getRPCContainer().terminate();}catch(Throwable err) {
			}
			
			try {getRPCContainer().destroyThis(true);}catch(Throwable err) {
			}
			
			return true;
		}
		
		/**
		 * Gives a starting runnable up to 1 s to finish starting, else logs and returns false. A
		 * start error goes straight to processAsyncResult. Without a pushed result it polls: not
		 * over returns false, then the run log is read and the RPC checked again before the result
		 * is read. A NoSuchObjectException means the RPC is gone and returns true without
		 * processing; other errors become the node's error. A pushed RpcResult supplies the result
		 * or error and the run log directly.
		 */
		public boolean doCheckAndProcessOver(Throwable executeError, RpcResult rpcResult) {
			
			
			long time = System.currentTimeMillis();
			while(isStarting()) {
				if(System.currentTimeMillis() - time >= 1000L) {
					ToolUtilities.error(LOG,
							"A starting runnable recieved over event. Node = " + getNode()
							+ "\n====== Stack =======\n" + ToolUtilities.getCurrentStack()
							,executeError);						
					return false;
				}
				ToolUtilities.sleep(1L);
			}
			
			if(executeError != null) {//Starting error in this.
				try {
					return _coreCache.processAsyncResult(node, null, null, executeError);
				}catch(Throwable exp) {
					ToolUtilities.fatal(LOG, "Failed to process result of node : " + getLogMsg(), exp);
					return false;
				}			
			}
			
			Object result = null;
			Throwable error = null;
			RunLog runLog = null;
			if(rpcResult == null) {
				
				try {
					if(!isOver()) {
						return false;
					}
					runLog = getRPCContainer().getRunningExe(Network_Retry_Times);
					// This uncached check asks the RPC itself, since isOver may have answered from
					// the 200 ms cache or from the waiter status.
					if(!getRealIsOver(false)) {
						return false;
					}
					result = getRPCContainer().getResult(Network_Retry_Times);
					if(result instanceof Throwable) {
						error = (Throwable)result;
					}
				}catch(Throwable err) {
					
					if(ToolUtilities.isCausedBy(err, NoSuchObjectException.class)) {
						ToolUtilities.info(LOG, "RPC was closed, will remove runnable : " + getLogMsg());
						return true;
					}
					
					error = err;
				}
				
			}else{
				if(rpcResult.getResult() != null && rpcResult.getResult() instanceof Throwable) {
					error = (Throwable)rpcResult.getResult();
				}else {
					result = rpcResult.getResult();
				}
				runLog = rpcResult.getRunLog();
			}
			 
			try {
				return _coreCache.processAsyncResult(node, result, runLog, error);
			}catch(Throwable flowError) {
				ToolUtilities.fatal(LOG, "Failed to process result of node : " + getLogMsg(), flowError);
				return false;
			}
		}
		
	}
	
	protected static long _sn = 1;
	/**
	 * Returns serial numbers from 2 upward under the class lock; near Long.MAX_VALUE the counter
	 * goes back to 1, so the next value is 2 again.
	 */
	protected static synchronized long allocSN() {
		if(_sn >= Long.MAX_VALUE - 2) {
			_sn = 1;
		}
		_sn++;
		return _sn;
	}

	

	// ---- members the flow cache calls ----

	/** The thread pools of the flow's queues, for logs. */
	public String printThreadPool() {
		return getQueueCache().printLog();
	}

	/** Accepts no new nodes and shuts the queue pools down; running workers finish on their own. */
	public void shutdown() {
		// Unlike terminateAll it does not call resumeAcceptNew, so the reject flag stays set and
		// addNode2RunPool keeps throwing until intake is resumed.
		stopAcceptNew();
		getQueueCache().shutdown();
	}
}
