/*
 * Runs data-flow jobs on one shared thread pool held by a lazily created singleton, and hands back
 * an ETLRpcImpl per job that callers use to watch or terminate it. The async entry points wrap a
 * job in a worker, submit it to the pool and return at once. executeOneETL and realExecuteOneT run
 * one processor synchronously in the calling thread. They register the thread and a RunningExe on
 * the rpc, turn any thrown error into the return value, and always unregister on the way out. A
 * background monitor thread polls the pool's running tasks and escalates terminate requests from
 * interrupting to forced stops. The timing getters read their limits from MppContext and fall back
 * to the constants.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.common.util.IntCounter;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.ServerRPC.RPCWaiterIntf;
import com.telrito.common.util.ServerRPC.RpcEnvInfo;
import com.telrito.common.util.ServerRPC.RunningExeIntf;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.env.AllEnvAccessor;
import com.telrito.dfc.mgr.env.FunctionWrapper;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.FlowHandlerForT;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;

import java.rmi.RemoteException;
import java.util.List;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

import org.mvel2.TraceListener;

public class DFlowEngine {
	
	public static String LOG = "Data Flow Engine";
	public final static long DEFAULT_TERMINATE_TIMEDOUT = 10 * 60 * 1000; //10 min
	public final static long DEFAULT_TERMINATE_KILL_DELAY = 30 * 1000; // 30 Sec
	public final static long DEFAULT_FORCE_KILL_INTERVAL = 5 * 1000; // 5 Sec
	public final static long DEFAULT_TERMINATE_INTERRUPT_DELAY = 1 * 1000; // 1 Sec
	public final static long DEFAULT_JOB_DEAD_CHECK_DELAY = 5 * 1000; // 5 Sec
	public final static int DEFAULT_MAX_SIZE = 30000;
	
	/**
	 * Starts with a minimum of 0 and at most DEFAULT_MAX_SIZE threads; the constructor sets the
	 * maximum again and setMaxPoolSize may change it later.
	 */
	protected CmnThreadPool _ETLThreadPool = new CmnThreadPool(LOG, 0, DEFAULT_MAX_SIZE);
	private Thread _MonitorKillThread = null;
	
	private static DFlowEngine intance = null;

	/**
	 * Synchronized so that concurrent first calls create only one engine, and with it only one
	 * monitor thread.
	 */
	public static synchronized DFlowEngine getInstance() {
		if (intance == null) intance = new DFlowEngine();
		return intance;
		
	}
	
	protected DFlowEngine() {
		_ETLThreadPool.setMax(DEFAULT_MAX_SIZE);
		_ETLThreadPool.setKeepIdleTime(5 * 1000);

		//Run the backend monitor to control job kill
		_MonitorKillThread = new Thread("Monitor_DFlowEngine_Kill_Job") {
			
			public void run() {
				long previousTick = System.currentTimeMillis();
				final long addThreadInterval = 1000 * 60;
				while (true) {
					try {
						ToolUtilities.sleep(100);
					} catch (Throwable err) {
						ToolUtilities.error(LOG, err);
					}
					
					try {
						List<CmnRunnable> lstTasks = _ETLThreadPool.getRunningRunnable();
						// An empty pool skips straight to the next 100 ms sleep.
						if (ToolUtilities.isCollectionEmpty(lstTasks)) continue;
						for (CmnRunnable task : lstTasks) {
							
							ETLRpcImpl rpc = getRPC(task);
							
							// check ETL RPC terminate request
							if(rpc != null && null!= rpc) {
								if(rpc.isTryTerminate()) {
									if (rpc.isInterruptDelayTimeOut())
									{
										// Direct kill if terminate command timedout
										ToolUtilities.warning(LOG, "Terminate immediatly, interrupt job  : " + rpc.getName() );
										_ETLThreadPool.killRunnable(task);
										List<RunningExeIntf> lstExe = rpc.getRunningExe().getListRunnExe();
										if(!ToolUtilities.isObjectEmpty(lstExe)) {
											for(RunningExeIntf exe : lstExe) {
												try {
													exe.destroySelf();
												} catch (Throwable err) {
													ToolUtilities.warning(LOG, "Failed to kill ETL self : " + exe.getExeName() + "\n" + ToolUtilities.getExceptionStatck(err, true));
												}
											}
										}
										ToolUtilities.warning(LOG, "Force interrupt job OK : " + rpc.getName() );
									}
									
									if (rpc.isKillDelayTimeOut() && rpc.isForceKillIntervalTimeOut()) {
										//Direct kill if terminate command timedout
										ToolUtilities.warning(LOG, "Terminate timed out, try to force kill job  : " + rpc.getName() );
										_ETLThreadPool.forceKillRunnable(task);
										// Stamping the force-kill time restarts the force-kill
										// interval, so a thread that ignores the stop is hit again
										// only once per interval rather than every 100 ms.
										rpc.setLastForceKillTime(System.currentTimeMillis());
										ToolUtilities.warning(LOG, "Sent command to force kill job thread(stop()) : " + rpc.getName());
									}
									
								}
							}
							
							
						}
					} catch (Throwable err) {
						ToolUtilities.error(LOG, err);
					}
				}
			};
			
		};
		_MonitorKillThread.start();

	}
	
	
	/**
	 * Only two worker kinds carry an rpc. An AsyncJobWorker holds it directly, and a
	 * ThreadParallel branch reaches it through the TRuntimeContext bound to its flow context. Any
	 * other runnable yields null, so the monitor never escalates it.
	 */
	public ETLRpcImpl getRPC(Object worker){
		if (worker == null) return null;
		if (worker instanceof AsyncJobWorker){
			AsyncJobWorker jobWorker = (AsyncJobWorker)worker;
			return jobWorker._rpc;
		} else if (worker instanceof FlowCtrlNode.ThreadParallel){
			TRuntimeContext trc = FlowHandlerForT.getTRC(((FlowCtrlNode.ThreadParallel)worker).FRC);
			if (trc == null) return null;
			return trc.getRPC();
		} else {
			return null;
		}
	}
	
	public ETLRpcImpl getRpcByUUID(String uuid) {
		CmnRunnable runn = _ETLThreadPool.getRunnable(uuid);
		if(runn == null) return null;
		return getRPC(runn);
	}
	public boolean isExistedByUUID(String uuid) {
		return _ETLThreadPool.getRunnable(uuid) != null;
	}
	/**
	 * The thread-pool kill and the remote terminate are separate steps, and the returned flag
	 * reflects only whether the pool found and killed the runnable. The rpc is looked up before
	 * the kill so it can still be found afterwards.
	 */
	public boolean killByUUID(String uuid) throws RemoteException {
		ServerRPCIntf rpc = DFlowEngine.getInstance().getRpcByUUID(uuid);
		boolean result = DFlowEngine.getInstance().getThreadPool().killRunnable(uuid);
		if(rpc != null) rpc.terminate();
		return result;
	}
	
	public void setMaxPoolSize(final int iSize) {
		ToolUtilities.warning(LOG, "Set DFlow Engine Size : " + iSize + "\n" + _ETLThreadPool.toString());
		// The request is logged before validation, so a rejected size still appears in the log;
		// zero and negative sizes both throw.
		if (iSize <= 0) throw new RuntimeException("Can't set pool size as 0");
		_ETLThreadPool.setMax(iSize);
	}
	
	public int getCurrentRunSize() {
		return _ETLThreadPool.getRunningCount();
	}
	
	public int getMaxPoolSize() {
		return _ETLThreadPool.getMax();
	}
	
	public int getWaitingCount() {
		return _ETLThreadPool.getWaitingCount();
	}
	
	public int getTotalCount() {
		return _ETLThreadPool.getTotalCount();
	}
	/**
	 * Counts executeOneETL calls currently in progress across all threads, independent of the
	 * pool's own running count.
	 */
	static IntCounter _counter = new IntCounter();
	public static int getRunningCount() {
		return _counter.getCount();
	}
	public static int getLoading() {
		return getInstance().getTotalCount();
	}
	
	public static Object executeOneETL(DCorePeriodic periodic, DataProcessorIntf exe) 
	{
		return executeOneETL(periodic,  null, exe, null);
	}
	
	/**
	 * Runs a clone of the processor, so the caller's instance is never executed itself.
	 * realExecuteOneT converts errors from the job into its return value, so the catch here is
	 * reached mainly by failures outside it, such as exe.clone() throwing. The counter is
	 * decremented exactly once on either path. If the rpc still reports running afterwards, all
	 * its exes are marked stopped. A RemoteException from that check is returned as the result
	 * instead of being thrown.
	 */
	public static Object executeOneETL(final DCorePeriodic periodic, final ETLRpcImpl rpc, 
	final DataProcessorIntf exe, final TRuntimeContext RC) {
		Object obj=null;
		_counter.increase();
		
		try {
			obj =  realExecuteOneT(periodic, rpc, (DataProcessorIntf)exe.clone(), RC, false);
		} catch (Throwable e) {
			_counter.decrease();
			try {
				if (rpc != null)
					if(rpc.isRunning()) {
						ToolUtilities.warning(LOG, "executeOneETL finished, but the rpc was running : " + exe);
						rpc.setAllExeStopRunning();
					};
			} catch (RemoteException exp) {
				ToolUtilities.error(LOG, "RPC connection is invalid : " + exe, exp);
				return (Throwable)exp;
			}
			throw e;
		}

		_counter.decrease();
		try {
			if (rpc != null)
				if(rpc.isRunning()) {
					ToolUtilities.warning(LOG, "executeOneETL finished, but the rpc was running : " + exe);
					rpc.setAllExeStopRunning();
			};
		} catch (RemoteException exp) {
			ToolUtilities.error(LOG, "RPC connection is invalid : " + exe, exp);
			return (Throwable)exp;
		}
		return obj;
	}
	
	/**
	 * A null RC gets a fresh context. When an rpc is given, the current thread and a new
	 * RunningExe are registered on it. The RunningExe doubles as trace listener if the context
	 * supplied none. Example: if exe.excute throws an IllegalStateException, that exception
	 * becomes returnData, its message is stored as the RunningExe error, and it is returned rather
	 * than thrown.
	 */
	public static Object realExecuteOneT(DCorePeriodic periodic, final ETLRpcImpl rpc, final DataProcessorIntf exe, final TRuntimeContext RC , boolean blSystem) 
	  {
		TRuntimeContext trc = RC == null ? new TRuntimeContext() : RC;
		trc.setPeriodic(periodic);
		TraceListener traceLsnr =  (TraceListener)trc.getGlobalParam("$GLOBAL_DEBUG_TRACE_LISTENER$");
		Object returnData = null;
		ETLRpcImpl.RunningExe runExe = null;
		// Debug preparation runs before the trace listener is stored in the global params, so the
		// listener goes into the prepared map.
		trc.setGlobalParams(FunctionWrapper.prepareDebug(trc.getGlobalParams()));
		
		try {
			if (rpc != null) {
				rpc.putCurrentThread();
				runExe = new ETLRpcImpl.RunningExe(exe, blSystem);
				rpc.addRunningExe(runExe);
				
				if (traceLsnr == null) //Use ETLRpcImpl.RunningExe as TRACE of local log
					traceLsnr = runExe;
				
				trc.putParam("$TRACE_LISTENER$", traceLsnr);
				AllEnvAccessor.setTraceListener(trc.getGlobalParams(), traceLsnr);
				// An rpc already bound to the context is kept; the passed rpc is only a fallback.
				if (trc.getRPC() == null) trc.setRPC(rpc);
			}
			
			LvClassLoader loader = JPluginAgentMgr.getInstance().setCurrenThreadLoaderTC(traceLsnr);
			//ALL Exception occurred in ETL will direct go to returnData, don't throw any exception here
			try {
				returnData = exe.excute(trc);
			} finally {
				// The per-thread class loader is destroyed even when the job throws, so loaders do
				// not pile up across runs.
				loader.destroy();
			}
			
		} catch (Throwable exp) {
			returnData = exp;
		} finally {
			if (runExe != null) {
				if (returnData != null) {
					if (returnData instanceof Throwable) {
						runExe.setError(ToolUtilities.getExceptionMessage((Throwable)returnData, true));
					}
				}
				runExe.setRunning(false);
			}
			
			if (rpc != null) {
				// Runs in finally so the thread is unregistered from the rpc on every path,
				// including errors before execution started.
				rpc.quitCurrentThread();
			}
		}
		
		return returnData;
	}
	
	
	
	/**
	 * Returns as soon as the worker is queued; progress and termination go through the returned
	 * rpc.
	 */
	public ETLRpcImpl asyncExecuteJob(final DCoreRoot flow, 
		final DataProcessorIntf dpi, final TRuntimeContext RC) throws RemoteException {
		ETLRpcImpl rpc = new ETLRpcImpl(dpi);
		AsyncJobWorker worker = new AsyncJobWorker(flow, rpc, RC);
		_ETLThreadPool.run(worker);
		return rpc;
	}
	
	public ETLRpcImpl asyncExecutePsmJob(final DCoreRoot flow, final String sJobName, final TRuntimeContext RC) throws RemoteException {
		ETLRpcImpl rpc = new ETLRpcImpl(null);
		AsyncPsmJobWorker worker = new AsyncPsmJobWorker(flow, rpc, sJobName, RC);
		_ETLThreadPool.run(worker);
		return rpc;
	}
	
	/**
	 * @param flow
	 * @param sJobName
	 * @param RC
	 * @param waiter set as the waiter of the job RPC
	 * @return pair.a: key of the worker, pair.b: RPC of the job.
	 * @throws RemoteException 
	 */
	
	@Deprecated 
	public Pair<String, ETLRpcImpl> asyncExecutePsmJob(final DCoreRoot flow, final String sJobName, 
		final TRuntimeContext RC, final RPCWaiterIntf waiter) 
			throws RemoteException {
		ETLRpcImpl rpc = new ETLRpcImpl(null);
		
		rpc.setWaiter(waiter);
		// RC must not be null here because its global params are read before the worker is
		// created. This lets the rpc carry its env info before the job starts.
		rpc.setEnvInfo(RpcEnvInfo.getRpcEnvInfo(RC.getGlobalParams())); //Prepare before running
		
		AsyncPsmJobWorker worker = new AsyncPsmJobWorker(flow, rpc, sJobName, RC);
		_ETLThreadPool.run(worker);
		return new Pair(worker.getKey(), rpc);
	}
	
	public Pair<String, ETLRpcImpl> asyncExecuteEFlowJob(final EFlowNodeMo flowNode, final EFlowMo flowMo, 
		final AgentRuntimeInfo agtMoInfo, final RPCWaiterIntf waiter) 
			throws RemoteException {
		// No env info is set here; EFlowJobWorker.prepareRC fills it in once the context is built.
		ETLRpcImpl rpc = new ETLRpcImpl(null);
		rpc.setWaiter(waiter);
		
		EFlowJobWorker worker = new EFlowJobWorker(rpc, flowNode, flowMo, agtMoInfo);
		_ETLThreadPool.run(worker);
		return new Pair(worker.getKey(), rpc);
	}
	
	/**
	 * Parallel branches share the engine pool, so they count against the same maximum and are
	 * watched by the same monitor.
	 */
	void addETL2RunPool(FlowRuntimeContext FRC, FlowCtrlNode.ThreadParallel threadParallel) {
		_ETLThreadPool.run(threadParallel);
		if (ToolUtilities.isDebug()) System.out.println("THREAD POOL : " + _ETLThreadPool.toString());
	}


	public CmnThreadPool getThreadPool() {return this._ETLThreadPool;}
	
	/**
	 * The setting is in seconds and is converted to milliseconds, so the default 600 becomes
	 * 600000 ms. The product is computed as an int, so only settings up to 2147483 seconds give a
	 * positive result. Any error reading it falls back to 10 minutes.
	 */
	public static long getTerminateTimeout() {
		long lTimeout = DEFAULT_TERMINATE_TIMEDOUT;
		try {
			lTimeout = MppContext.getInt("com.telrito.ETL.terminate.timeout.second", 10 * 60) * 1000;
		} catch (Throwable err) {
			lTimeout = DEFAULT_TERMINATE_TIMEDOUT;
		}
		return lTimeout;
	}
	public static long getTerminateInterruptDelay() {
		long lTimeout = DEFAULT_TERMINATE_INTERRUPT_DELAY;
		try {
			lTimeout = MppContext.getInt("com.telrito.ETL.terminate.interrupt.delay.second", 1) * 1000;
		} catch (Throwable err) {
			lTimeout = DEFAULT_TERMINATE_INTERRUPT_DELAY;
		}
		return lTimeout;
	}
	public static long getTerminateKillDelay() {
		long lTimeout = DEFAULT_TERMINATE_KILL_DELAY;
		try {
			lTimeout = MppContext.getInt("com.telrito.ETL.terminate.kill.delay.second", 30) * 1000;
		} catch (Throwable err) {
			lTimeout = 30 * 1000;
		}
		return lTimeout;
	}
	
	/**
	 * Unlike the other timing settings, this one is read directly in milliseconds, with a 5000 ms
	 * default.
	 */
	public static long getJobDeadCheckDelay() {
		long lTimeout = DEFAULT_JOB_DEAD_CHECK_DELAY;
		try {
			lTimeout = MppContext.getLong("com.telrito.ETL.job.flow.dead.check.delay.msecond", DEFAULT_JOB_DEAD_CHECK_DELAY);
		} catch (Throwable err) {
			lTimeout = DEFAULT_JOB_DEAD_CHECK_DELAY;
		}
		return lTimeout;
	}
	/**
	 * Not configurable; always returns 5000 ms.
	 */
	public static long getForceKillInterval() {
		return DEFAULT_FORCE_KILL_INTERVAL;
	}

}
