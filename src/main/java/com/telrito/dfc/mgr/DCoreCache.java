package com.telrito.dfc.mgr;

import com.telrito.client.util.CmnEvent.CmnEvent;
import com.telrito.client.util.CmnEvent.CmnEventIntf;
import com.telrito.client.util.CmnEvent.CmnEventListener;
import com.telrito.client.util.CmnEvent.CmnEventQ;
import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPoolInfo;
import com.telrito.client.util.CmnEvent.TerminatException;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.Exception.IgnoreAndWaitException;
import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;
import com.telrito.dfc.mgr.etl.RpcContainer;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.Pair;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.MDRelationShipIntf;
import com.telrito.model.inf.filter.AndOPNameValue;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDMgrConn;
import modeldef.com.telrito.dfc.datacore.DCorePump;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.dfc.mgr.dcore.TimeRule;
import com.telrito.dfc.mgr.dcore.TimeRuleUtil;
import java.util.Collections;
import java.util.Comparator;
import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import org.mvel2.OpTime;
import com.telrito.common.util.ServerRPC.RpcWaiterImpl;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.DataProviderIntf;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.sshAgent.SshAgentCache;
import com.telrito.sshAgent.SshMasterMgr;
import java.io.IOException;
import java.util.Iterator;
import modeldef.com.telrito.dfc.mda.PIMBase;
import com.telrito.dfc.mgr.SysError.SysErrMgr;
import com.telrito.dfc.mgr.SysError.SystemError_CorePoolStatus;
import com.telrito.dfc.mgr.dcore.SimpleDCoreRelation;
import com.telrito.model.exception.McNotFoundException;
import com.telrito.model.inf.MDRelationShip;
import com.telrito.common.Exception.ExtRuntimeException;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.dfc.mgr.dataFlow.DCoreExe;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.common.Exception.MultipleException;
import com.telrito.dfc.mgr.dataFlow.DFlowRunRecord;
import com.telrito.dfc.mgr.dataFlow.FlowCtrlNode;
import com.telrito.dfc.mgr.dataFlow.FlowTransitionConf;
import com.telrito.dfc.mgr.etl.FlowHandlerForT;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import com.telrito.common.util.NodePath;
import com.telrito.model.inf.data.MDBase;
import org.mvel2.MVEL;
/**
 * One instance serves one flow root; static helpers such as searchTargetNodes and
 * CoreMoDeleteListener find the right instance through FlowMgr from a pool or root RDN.
 */
public class DCoreCache implements FlowCacheIntf, Serializable {
	/**
	 * Held only while terminateAll clears the event queues and terminates the executor;
	 * isTerminating and assertNotTermination read isLocked, so every thread sees the flow as
	 * terminating during that window and no longer.
	 */
	ReentrantLock _terminateLock = new ReentrantLock();
	/**
	 * Same text as the literal tag that many methods below pass to ToolUtilities directly.
	 */
	public static final String LOG = "DataCoreCache";

	/**
	 * Copy of the root's periodic, replaced in setCoreRoot and read by getPeriodic, both under
	 * this object's monitor.
	 */
	DCorePeriodic periodic = null;

	/** The _ RDN lock. */
	// 保证一个DataCore对象的有且只有一个线程对他进行更新：
	protected StringLock _RDNLock = new StringLock(120000L);// 最长等待2分钟.

	/**
	 * When set, OnUpdateCoreMos warns on stderr and in the log whenever an update moves a node's
	 * combined status away from 5.
	 */
	protected boolean _isDebug_SimulateRunEmpty = false;

	/** The _last query stastic time. */
	protected long _lastQueryStasticTime = -1;

	/** The _status stastic. */
	DCoreStastic _statusStastic = null;

	// ===================================================================================
	// === 对每一个Job的第一层依赖(被依赖)作缓存: ===
	ReentrantLock _lockLayerCache = new ReentrantLock();
	/**
	 * Layer index filled by updateLayerCache from the answers of _relCache; a node sits in at most
	 * one of these three sets. startRunOnePeriodic_old and isCurrentRunning_ForceTerminate start
	 * their walks from the first-layer and alone sets.
	 */
	Set<DCoreCacheNode> firstLayer = new TreeSet<DCoreCacheNode>();
	TreeSet<DCoreCacheNode> lastLayer = new TreeSet<DCoreCacheNode>();
	TreeSet<DCoreCacheNode> aloneNode = new TreeSet<DCoreCacheNode>();

	/** The _main cache. */
	// === 处理Job对象和节点、节点与节点之间的关系:
	DCoreMoCache _mainCache = new DCoreMoCache();
	/**
	 * Source→target graph over node RDNs; only weak-dependency relations whose two ends are both
	 * in _mainCache are added, so getTargetNodes and getSourceNodes treat an uncached end as a
	 * broken invariant and throw.
	 */
	DCoreRelationCache _relCache = new DCoreRelationCache();

	// === 节点调度的事件队列：
	private CmnEventQ _evtQ_TryRunNextNode = null;
	/**
	 * A string literal is interned, so this monitor is the same object for every DCoreCache
	 * instance and for any other code that synchronizes on the same text; the same holds for the
	 * two lock names below.
	 */
	String GUIEVENTQ_LOCK = "GUIEVENTQ_LOCK";

	/**
	 * Created lazily by getCheckCondQueue; carries EVT_CHECK_START_CONDITION events that poll
	 * start conditions, separate from the node queue so waiting checks do not hold up node
	 * scheduling.
	 */
	private CmnEventQ _evtQ_CheckCondition = null;
	String CHKCONDEVENTQ_LOCK = "CHKCONDEVENTQ_LOCK";

	/**
	 * Guards _realExecutor; every read or write of the executor reference goes through
	 * synchronized blocks on this literal.
	 */
	String EXECUTOR_LOCK = "EXECUTOR_LOCK";
	/**
	 * Null until getOrCreateExecutor runs, and null again after EXT_shutdownExecutor; most EXT_
	 * helpers quietly do nothing while it is null.
	 */
	private DFlowExecutor _realExecutor = null;

	/**
	 * Refreshed by addMainCache, removeMainCache and start-condition waits; read through
	 * getLastTouchTime under its own lock.
	 */
	private long _lastTouchTime = System.currentTimeMillis();
	private ReentrantLock _lockLastTouchTime = new ReentrantLock();

	/**
	 * Appends the flow name to the lock message; if the name can't be read, the plain message from
	 * the superclass is returned instead of failing the lock report.
	 */
	DFlowOpLock _opLock = new DFlowOpLock() {

		@Override
		public String getLockFlowMsg() {
			try {
				return super.getLockFlowMsg() + " (" + getFlowName() + ")";
			} catch (Throwable err) {
				return super.getLockFlowMsg();
			}
		}
	};

	// ===================================================================================
	// 事件处理用的EVENTS:
	static final String EVT_ADD_NODE_TO_POOL = "EVT_ADD_NODE_TO_POOL";
	/**
	 * Several methods fire events with the literal "EVT_TRY_RUN_NEXT_NODE"-style text instead of
	 * these constants; listeners match on equal text, so the literals and constants must stay
	 * identical.
	 */
	static final String EVT_TRY_RUN_NEXT_NODE = "EVT_TRY_RUN_NEXT_NODE";
	static final String EVT_CHECK_START_CONDITION = "EVT_CHECK_START_CONDITION";

	// 清理单个JOB的所有事件:
	public void clearEventQ() {
		// Clears only the node queue created by getEventQueue; the start-condition queue keeps its
		// events.
		_evtQ_TryRunNextNode.clearAllEvents();
	};

	/**
	 * The root must be set first because reloadCoreCache reads getDCoreRoot for the root RDN, the
	 * periodic and a fresh statistics object.
	 */
	public DCoreCache(DCoreRoot coreRoot) {
		setCoreRoot(coreRoot, true);
		initThis();
	}

	/**
	 * Builds the cache from the store without reading the root again, since the constructor has
	 * just received it.
	 */
	private void initThis() {
		// 重新加载缓存：
		reloadCoreCache(false);
	}

	/**
	 * Created once per cache under GUIEVENTQ_LOCK; later calls return the same queue, so listeners
	 * are registered only once.
	 */
	public CmnEventQ getEventQueue() {
		synchronized (GUIEVENTQ_LOCK) {
			if (_evtQ_TryRunNextNode != null) {
				return _evtQ_TryRunNextNode;
			}

			// 注册用于调度节点的事件Q:
			_evtQ_TryRunNextNode = new CmnEventQ("DCore Event Q_" + getFlowName(), 5);
			// Param 0 of both events is the DCoreCacheNode; the handlers below re-read the node
			// from the cache, so a stale snapshot in the event is harmless.
			_evtQ_TryRunNextNode.addListener(EVT_TRY_RUN_NEXT_NODE, new CmnEventListener() {

				@Override
				public boolean handleEvent(CmnEventIntf evt) {
					DCoreCache.this.OnEventTryRunOneNode((DCoreCacheNode) evt.getParam(0));
					return false;
				}

			});
			_evtQ_TryRunNextNode.addListener(EVT_ADD_NODE_TO_POOL, new CmnEventListener() {

				@Override
				public boolean handleEvent(CmnEventIntf evt) {
					DCoreCache.this.OnEventAddNode2Pool((DCoreCacheNode) evt.getParam(0));
					return false;
				}

			});
			// Started before it is returned, so the first fireEvent after creation is already
			// processed.
			_evtQ_TryRunNextNode.start();
			return _evtQ_TryRunNextNode;
		}
	}

	/**
	 * Each check throws before anything is queued: a destroyed cache, a termination in progress,
	 * an executor in terminal state or an inactive root all stop the node from being scheduled.
	 */
	protected void fireTryRunOneNode(DCoreCacheNode node) throws InterruptedException, McValidationException {
		this.assertNotDestroyed();
		this.EXT_ThrowTerminalException();
		this.assertFlowActive(); // TODO: 是否紧急停止JOB时允许执行呢？这里是不允许的。
		this.getEventQueue().fireEvent(new CmnEvent(EVT_TRY_RUN_NEXT_NODE, new Object[] { node }));
	}

	/**
	 * The random key makes each created queue name unique; like getEventQueue it is created once
	 * and reused.
	 */
	public CmnEventQ getCheckCondQueue() {
		synchronized (CHKCONDEVENTQ_LOCK) {
			if (_evtQ_CheckCondition != null) {
				return _evtQ_CheckCondition;
			}

			// 注册用于检查启动条件的事件Q:
			_evtQ_CheckCondition = new CmnEventQ("DCore Check Condition Q_" + getName() + "_" + ToolUtilities.allocRandomKey(), 5);
			_evtQ_CheckCondition.addListener(EVT_CHECK_START_CONDITION, new CmnEventListener() {

				@Override
				public boolean handleEvent(CmnEventIntf evt) {
					try {
						// Params are the node, its PSM object and the earliest start time in ms
						// (-1 or 0 means now); any Throwable is logged here so one failing check
						// does not affect later events in the queue.
						DCoreCache.this.OnEventCheckStartCondition((DCoreCacheNode) evt.getParam(0), (ManagedData) evt.getParam(1),
								evt.getLong(2));
					} catch (Throwable exp) {
						ToolUtilities.error(LOG, evt.getParam(0) + "", exp);
					}
					return false;
				}

			});
			_evtQ_CheckCondition.start();
			return _evtQ_CheckCondition;
		}
	}

	// 首次使用时创建执行器，并按根节点的配置设置池大小：
	protected DFlowExecutor getOrCreateExecutor() {
		// EXT_setMaxPoolSize takes EXECUTOR_LOCK again, which the same thread may do because Java
		// monitors are reentrant; a failure to read or apply the root's pool size is logged and
		// the executor is still returned.
		synchronized (EXECUTOR_LOCK) {
			if (_realExecutor == null) {
				_realExecutor = new DFlowExecutor(this);
				try {
					int iSize = getDCoreRoot().getMaxPoolSize();
					EXT_setMaxPoolSize(iSize);
				} catch (Exception exp) {
					ToolUtilities.error(LOG, exp);
				}
			}
			return _realExecutor;
		}
	}

	/**
	 * The only EXT_ helper that creates the executor; the others use getExecutor and do nothing
	 * when none exists yet.
	 */
	protected void EXT_addNode2RunPool(DCoreCacheNode node) throws RemoteException, TimeoutException {
		DFlowExecutor exe = this.getOrCreateExecutor();
		if (exe != null)
			exe.addNode2RunPool(node);
	}

	/**
	 * Removes by RDN; with no executor there is nothing pooled, so nothing happens.
	 */
	protected void EXT_removeFrmPool(String nodeRdn) {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.removeFrmPool(nodeRdn);
	}

	/**
	 * Removes a specific runnable from the executor's queue cache rather than by node RDN.
	 */
	protected void EXT_removeFrmPool(CmnRunnable runn) {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.getQueueCache().removeFrmPool(runn);
	}

	/**
	 * Waits up to lTimeOut ms for the node to stop; stopRunOneNode calls it under the node's RDN
	 * lock.
	 */
	protected void EXT_terminateOnePool(DCoreCacheNode node, long lTimeOut) throws Exception {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.terminateNode(node, lTimeOut);
	}

	/**
	 * Asks the executor to stop the node without waiting; OnDeleteCoreMos uses it so deletion does
	 * not block on a running node.
	 */
	protected void EXT_terminateOnePool_WithoutWait(DCoreCacheNode node) throws Exception {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.terminateNode_WithoutWait(node);
	}

	/**
	 * The executor is shut down and then dropped, so the next EXT_addNode2RunPool builds a fresh
	 * one with the root's pool size.
	 */
	protected void EXT_shutdownExecutor() {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.shutdown();
		clearExecutor();
	}

	/**
	 * Delegates to the executor only; clearing the event queues and the terminate lock are handled
	 * in terminateAll.
	 */
	protected void EXT_terminateAll() {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.terminateAll();
	}

	protected void EXT_changePriority(String nodeRDN, int iPriority) {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.changePriority(nodeRDN, iPriority);
	}

	protected void EXT_resumeAcceptNew() {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.resumeAcceptNew();
	}

	/**
	 * Checks this cache's own terminate lock first, then lets the executor throw if it is in its
	 * terminal state.
	 */
	protected void EXT_ThrowTerminalException() {
		this.assertNotTermination();
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.ThrowTerminalException();
	}

	/**
	 * True only while terminateAll holds _terminateLock, i.e. during queue clearing and executor
	 * termination.
	 */
	public boolean isTerminating() {
		return _terminateLock.isLocked();
	}

	protected void EXT_ThrowRejectNewException() {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.ThrowRejectNewException();
	}

	/**
	 * Reads the reference under EXECUTOR_LOCK but returns it unlocked, so callers act on a
	 * snapshot that a concurrent shutdown may already have replaced.
	 */
	public DFlowExecutor getExecutor() {
		DFlowExecutor exe = null;
		synchronized (EXECUTOR_LOCK) {
			exe = this._realExecutor;
		}
		return exe;
	}

	protected boolean EXT_isNodeInPool(DCoreCacheNode node) {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			return exe.isNodeInPool(node);
		return false;
	}

	/**
	 * @param iSize
	 *            new size of max pool
	 */
	public void EXT_setMaxPoolSize(int iSize) {
		// A null queue RDN is passed, leaving to the executor what size applies to.
		EXT_setMaxPoolSize(null, iSize);
	}

	/**
	 * @param queueRdn
	 *            specify queue RDN
	 * @param iSize
	 *            new size of max pool
	 */
	public void EXT_setMaxPoolSize(String queueRdn, int iSize) {
		// No-op while no executor exists; getOrCreateExecutor applies the root's size when the
		// executor is created, and saveFlowRoot calls this when the root's size changes.
		synchronized (EXECUTOR_LOCK) {
			if (this._realExecutor != null) {
				this._realExecutor.setMaxPoolSize(queueRdn, iSize);
			}
		}
	}

	/**
	 * Returns 0 when no executor exists, as do the run-size query below.
	 */
	public int EXT_getMaxPoolSize() {
		synchronized (EXECUTOR_LOCK) {
			if (this._realExecutor != null) {
				return _realExecutor.getMaxPoolSize();
			}
			return 0;
		}
	}

	public int EXT_getCurrentRunSize() {
		synchronized (EXECUTOR_LOCK) {
			if (this._realExecutor != null) {
				return _realExecutor.getCurrentRunSize();
			}
			return 0;
		}
	}

	/**
	 * @return true if the executor exists and has running objects
	 */
	protected boolean EXT_hasRunningObject() {
		// False without an executor, so a flow that never ran reports no running objects.
		synchronized (EXECUTOR_LOCK) {
			if (this._realExecutor != null) {
				return _realExecutor.hasRunningObject();
			}
			return false;
		}
	}

	/**
	 * Check if current cache is current running
	 * 
	 * @return TRUE : current flow is running , otherwise FALSE
	 */
	protected boolean EXT_isCurrentRunning() {
		// Asks the executor; isCurrentRunning instead answers from the statistics object.
		synchronized (EXECUTOR_LOCK) {
			if (this._realExecutor != null) {
				return _realExecutor.isCurrentRunning();
			}
			return false;
		}
	}

	/**
	 * "EMPTY" marks the no-executor case in printString output.
	 */
	public String EXT_printThreadPool() {
		synchronized (EXECUTOR_LOCK) {
			if (this._realExecutor != null) {
				return _realExecutor.printThreadPool();
			}
			return "EMPTY";
		}
	}

	/**
	 * Runs one ETL synchronously on the executor; null is returned when none exists.
	 */
	protected RunLog EXT_runOneETL(RpcContainer rpc, TJob job, DCorePool pool, TRuntimeContext RC) throws Exception {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			return exe.runOneETL(rpc, job, pool, RC);

		return null;
	}

	/**
	 * 异步执行一次ETL，交给执行器放入线程池中执行；
	 */
	public void asyncRunCorePool(String sCmdUUID, RpcContainer rpc, DCoreCacheNode node) throws Exception {
		// 放入运行池之前，先把状态修改完毕：
		this.updateStatus_StartRun(node, false);

		// 判断当前是否允许执行：
		this.EXT_ThrowRejectNewException();
		// These checks run after the status change above; if one throws, the executor is never
		// asked to run the node.
		this.EXT_ThrowTerminalException();
		this.assertFlowActive(); // 监察JOB是否紧急关闭中!

		// Built fresh from the cached node; only DCorePool objects are handed to the executor,
		// other node types such as DCorePump are skipped silently.
		DCoreBase mo = getCachedMo(node.getRDN());

		if (mo instanceof DCorePool) {
			DFlowExecutor exe = this.getExecutor();

			if (exe != null)
				exe.asyncRunCorePool(sCmdUUID, this, rpc, (DCorePool) mo);
		}
	}

	/**
	 * Takes the outcome of one asynchronous node run; the node's RDN lock keeps it from
	 * interleaving with other status changes of the same node.
	 */
	public boolean processAsyncResult(DCoreCacheNode node, Object result, RunLog runLog, Throwable exp) throws TimeoutException {
		// 首先锁定这个节点的更新:
		StringLock.LockObject lock = null;
		try {
			// The status updates below lock the same RDN again from this thread.
			lock = _RDNLock.lockDN(node.getRDN());
			return this._processAsyncResult(node, result, runLog, exp);
		} finally {
			StringLock.unlock(lock);
		}
	}

	/**
	 * Returns true when the outcome was applied or the node is already in a finished state (5, 6
	 * or 8), false when it is stale, in an unexpected status or the update failed.
	 */
	public boolean _processAsyncResult(DCoreCacheNode node, Object result, RunLog runLog, Throwable exp) {
		// 首先检查NODE是否过期的缓存，每个节点有一个时戳；
		if (node.getOpTimeMill() != this.getOpTimeMill()) { // 有可能以前的缓存的消息不一致，这里忽略这个消息：
			ToolUtilities.error(LOG, "Some dirty unmatch notification is ignored because optime is unmatched. NodeOptime="
					+ ToolUtilities.time2String(node.getOpTimeMill()) + ", FlowOptime=" + ToolUtilities.time2String(this.getOpTimeMill())
					+ "\nFlow=" + this.getFlowName() + ", Node=" + node + "\n==== Stack ====\n" + ToolUtilities.getCurrentStack());
			return false;
		}

		// Only a node in combined status 4 accepts a result; stopRunOneNode uses the same status
		// as the one a node can be stopped in.
		int iCmbStatus = this.getNodeCmbStatus(node.getRDN());

		if (4 != iCmbStatus) {
			try {
				String sMsg = node.getName() + "(" + node.getRDN() + "), CombineStatus=" + DCoreBase.getStatusDesc(iCmbStatus)
						+ ", FlowOptime=" + ToolUtilities.time2String(this.getOpTimeMill(), false) + "\n" + node.toString()
						+ "\n === Stack ===\n" + ToolUtilities.getCurrentStack();

				if (exp != null) {
					sMsg += "\n ==== With Exception ==== \n" + ToolUtilities.getExceptionStatck(exp, true);
				}

				// Returning true here, per the log text, lets the caller drop the runnable without
				// changing the node's status.
				if (5 == iCmbStatus || 6 == iCmbStatus || 8 == iCmbStatus) {
					ToolUtilities.debug(LOG, "Some node finished but it is already finished, will remove this runnable : " + sMsg);
					return true;
				}

				// Status 3 is what beforeSwitchStatus_StartRun requires before a run starts, hence
				// the separate message; both cases leave the node unchanged and return false.
				if (3 == iCmbStatus) {
					ToolUtilities.fatal(LOG, "Some node recieved STOP notify, but is pooling status : " + sMsg);
				} else {
					ToolUtilities.fatal(LOG, "Some node finished but it is not finished : " + sMsg);
				}
			} catch (Throwable err) {
				ToolUtilities.error(LOG, err);
			}

			return false;
		}

		try {
			// 直接更新状态即可：
			if (exp == null) {
				// Success stores no error message, the run log memo as error detail and the
				// formatted run log as trace, then records history inside updateStatus_Finished.
				this.updateStatus_Finished(node.getRDN(), true, null, RunLog.formatMemo(runLog), RunLog.format(runLog));
			} else {
				// The trace is built once and reused by the terminated and failed branches.
				String sTrace = RunLog.format(runLog);

				// The branches are tested in order and the first cause found in the exception
				// chain wins; an exception that is both terminated and RequireResetNode is treated
				// as terminated.
				if (ToolUtilities.isCausedBy(exp, IgnoreAndWaitException.class)) {
					ToolUtilities.info(LOG, "Node is ignore and wait : " + node);
					this.updateStatus_Reset(node, true);
				} else if (ToolUtilities.isCausedBy(exp, TTerminatedException.class) || ToolUtilities.isCausedBy(exp, InterruptedException.class) || ToolUtilities.isCausedBy(exp, TerminatException.class)
				) {
					ToolUtilities.info(LOG, "Node is terminated : " + node);
					this.updateStatus_Terminated(node.getRDN(), ToolUtilities.getExceptionMessage(exp, true), ToolUtilities.getExceptionStackMessage(exp) + "\n\n" + ToolUtilities.getExceptionStatck(exp, true), sTrace);
				} else if (ToolUtilities.isCausedBy(exp, RequireSuspendNode.class)) {
					ToolUtilities.info(LOG, "Node is RequireSuspendNode : " + node);
					this.updateStatus_Reset(node, true);
					// The forced reset first clears the run status; without it
					// updateStatus_Suspend would reject a node still in status 3, 4 or 10.
					this.updateStatus_Suspend(node, true);
				} else if (ToolUtilities.isCausedBy(exp, RequireResetNode.class)) {
					ToolUtilities.info(LOG, "Node is RequireResetNode : " + node);
					this.updateStatus_Reset(node, true);
				} else {
					ToolUtilities.debug(LOG, "Failed to execute : " + node + "\n" + ToolUtilities.getExceptionStatck(exp, true));
					this.updateStatus_Finished(node.getRDN(), false, ToolUtilities.getExceptionMessage(exp, true),
							ToolUtilities.getExceptionStackMessage(exp) + "\n\n" + ToolUtilities.getExceptionStatck(exp, true), sTrace);
				}
			}

			// Reached only after one status branch has completed without throwing.
			return true;
		} catch (Throwable err) {
			// Any failure while recording the outcome is logged as fatal and false is returned,
			// leaving the node's stored status as it was.
			ToolUtilities.fatal(LOG, "!!! Failed to process async EXE result. RPC will be closed : " + node + " (" + node.getRDN()
					+ ")\n" + ToolUtilities.getCurrentStack(), err);
		}
		return false;
	}

	/**
	 * Null when no executor exists or the node has no running RPC.
	 */
	protected ServerRPCIntf EXT_getRunnNodeRpc(String sNodeRDN) {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			return exe.getRunnNodeRpc(sNodeRDN);

		return null;
	}

	/**
	 * Searches the executor's queues for the node's runnable; null without an executor.
	 */
	protected CmnRunnable EXT_getNodeRunnable(String sNodeRDN) {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			return exe.getQueueCache().findRunnInQueues(sNodeRDN);

		return null;
	}

	/**
	 * Pool info of the queue the node runs in; null without an executor.
	 */
	public CmnThreadPoolInfo EXT_getRunnNodePoolInfo(String sNodeRDN) {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			return exe.getRunnNodePoolInfo(sNodeRDN);

		return null;
	}

	/**
	 * Only drops the reference; EXT_shutdownExecutor stops the executor before calling this.
	 */
	protected void clearExecutor() {
		synchronized (EXECUTOR_LOCK) {
			_realExecutor = null;
		}
	}

	/**
	 * Lets callers such as tryRunOneNode check before calling getExecutor() twice in one
	 * expression.
	 */
	public boolean hasExecutor() {
		synchronized (EXECUTOR_LOCK) {
			return _realExecutor != null;
		}
	}

	/**
	 * 返回的KeyValuePair分别表示一个依赖节点RDN，一个父亲的DEPENDENCE RDN.
	 */
	public static Set<KeyValuePair> analysisAffect(Set<String> srcNodesRdn, Set<String> affectModelClass) {
		// Null when either input is empty; otherwise the union of the per-source results,
		// deduplicated by the TreeSet.
		if (ToolUtilities.isCollectionEmpty(srcNodesRdn) || ToolUtilities.isCollectionEmpty(affectModelClass)) {
			return null;
		}

		// Each pair holds a downstream node RDN and that node's dependence RDN.
		Set<KeyValuePair> setRet = new TreeSet<KeyValuePair>();
		for (String srcRDN : srcNodesRdn) {
			Set<KeyValuePair> oneResult = analysisAffect(srcRDN, affectModelClass);
			if (ToolUtilities.isCollectionEmpty(oneResult)) {
				continue;
			}

			setRet.addAll(oneResult);
		}

		return setRet;
	}

	/**
	 * Walks every downstream path from sourceRDN, at any depth, and keeps the nodes whose PSM
	 * class name is in affectModelClass; for A→B→C with only C's class listed, the result is {(C,
	 * C's dependence)}.
	 */
	public static Set<KeyValuePair> analysisAffect(String sourceRDN, Set<String> affectModelClass) {
		if (ToolUtilities.isStringEmpty(sourceRDN) || ToolUtilities.isCollectionEmpty(affectModelClass)) {
			return null;
		}

		Set<KeyValuePair> setRet = new TreeSet<KeyValuePair>();

		// Looks up the owning cache through FlowMgr, so the walk works from a static context.
		List<DCoreCacheNode> targets = DCoreCache.searchTargetNodes(sourceRDN);
		if (ToolUtilities.isCollectionEmpty(targets)) {
			return setRet;
		}

		for (DCoreCacheNode targetNode : targets) {
			// A node is checked against the class filter before its own targets are explored, so
			// non-matching nodes are still passed through.
			if (affectModelClass.contains(MDUtil.getClassNameForSysteMO(targetNode.getPsmClass()))) {
				setRet.add(new KeyValuePair(targetNode.getRDN(), targetNode.getDependenceRDN()));
			}

			// Recursion depth equals the longest downstream path from the source.
			Set<KeyValuePair> nextLayerResult = analysisAffect(targetNode.getRDN(), affectModelClass);
			if (ToolUtilities.isCollectionEmpty(nextLayerResult)) {
				continue;
			}
			setRet.addAll(nextLayerResult);
		}

		return setRet;
	}

	/**
	 * Null when FlowMgr knows no cache for this pool RDN.
	 */
	public static List<DCoreCacheNode> searchTargetNodes(String sourceRDN) {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(sourceRDN);
		if (cache == null) {
			return null;
		}

		return cache.getTargetNodes(sourceRDN);
	}

	/**
	 * Null rather than an empty list when the node has no targets; callers check for null or use
	 * hasTarget first.
	 */
	public List<DCoreCacheNode> getTargetNodes(String sourceRDN) {
		Set<String> setTargets = _relCache.getTarget(sourceRDN);
		if (ToolUtilities.isCollectionEmpty(setTargets)) {
			return null;
		}

		List<DCoreCacheNode> lstReturn = new ArrayList<DCoreCacheNode>();

		for (String rdn : setTargets) {
			DCoreCacheNode node = this.getCacheNode(rdn);
			if (node == null) {
				// A relation to an uncached node breaks the rule that both ends of every relation
				// are cached, so this is treated as an error rather than skipped.
				throw new RuntimeException("Found incorrect relation cache which point to a null object");
			}
			lstReturn.add(node);
		}

		return lstReturn;
	}

	/**
	 * Static counterpart of getSourceNodes, resolving the cache through FlowMgr.
	 */
	public static List<DCoreCacheNode> searchSourceNodes(String targetRDN) {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(targetRDN);
		if (cache == null) {
			return null;
		}

		return cache.getSourceNodes(targetRDN);
	}

	/**
	 * Same contract as getTargetNodes: null for no sources, exception for an uncached end.
	 */
	public List<DCoreCacheNode> getSourceNodes(String targetRDN) {
		Set<String> setSource = _relCache.getSource(targetRDN);
		if (ToolUtilities.isCollectionEmpty(setSource)) {
			return null;
		}

		List<DCoreCacheNode> lstReturn = new ArrayList<DCoreCacheNode>();

		for (String rdn : setSource) {
			DCoreCacheNode node = this.getCacheNode(rdn);
			if (node == null) {
				throw new RuntimeException("Found incorrect relation cache which point to a null object");
			}
			lstReturn.add(node);
		}

		return lstReturn; 
	}

	/**
	 * Returns the relation cache's own answer for the target, or null when no cache owns the RDN.
	 */
	public static Set<String> getSourceNodeRDNs(String targetRDN) {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(targetRDN);
		if (cache == null) {
			return null;
		}

		return cache._relCache.getSource(targetRDN);
	}

	/**
	 * Collects every node downstream of sourceRdn and one link per edge walked; null when the node
	 * has no targets. A node reachable by several paths appears once per path: for A→B, A→C, B→D
	 * and C→D, D is listed twice.
	 */
	public Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getAllTargets(String sourceRdn) {
		List<DCoreCacheNode> lstTarget = getTargetNodes(sourceRdn);
		if (ToolUtilities.isCollectionEmpty(lstTarget))
			return null;
		List<DCoreCacheNode> lstReturn = new ArrayList<>();
		lstReturn.addAll(lstTarget);
		List<DCoreSimpleLink> lstLink = new ArrayList<DCoreSimpleLink>();
		for (DCoreCacheNode target : lstTarget) {
			lstLink.add(createDCoreSimpleLink(sourceRdn, target.getRDN()));
			// Recursion per target; its nodes and links are appended after the direct ones.
			Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> tgtTgt = getAllTargets(target.getRDN());
			if (tgtTgt == null)
				continue;
			if (!ToolUtilities.isCollectionEmpty(tgtTgt.left))
				lstReturn.addAll(tgtTgt.left);
			if (!ToolUtilities.isCollectionEmpty(tgtTgt.right))
				lstLink.addAll(tgtTgt.right);
		}
		return new Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>>(lstReturn, lstLink);
	}

	/**
	 * Kept as a separate method so a subclass can return its own link type.
	 */
	public DCoreSimpleLink createDCoreSimpleLink(String src, String dst) {
		return new DCoreSimpleLink(src, dst);
	}

	/**
	 * Mirror of getAllTargets going upstream, with the same duplicates for nodes reachable by
	 * several paths.
	 */
	public Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getAllSource(String targetRdn) {
		List<DCoreCacheNode> lstSrc = getSourceNodes(targetRdn);
		if (ToolUtilities.isCollectionEmpty(lstSrc))
			return null;
		List<DCoreCacheNode> lstSrcRet = new ArrayList<>();
		lstSrcRet.addAll(lstSrc);
		List<DCoreSimpleLink> lstLink = new ArrayList<>();
		for (DCoreCacheNode source : lstSrc) {
			lstLink.add(createDCoreSimpleLink(source.getRDN(), targetRdn));
			Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> srcSrc = getAllSource(source.getRDN());
			if (srcSrc == null)
				continue;
			if (!ToolUtilities.isCollectionEmpty(srcSrc.left))
				lstSrcRet.addAll(srcSrc.left);
			if (!ToolUtilities.isCollectionEmpty(srcSrc.right))
				lstLink.addAll(srcSrc.right);
		}
		return new Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>>(lstSrcRet, lstLink);
	}

	/**
	 * Returns null only when there are no sources at all; otherwise both lists exist, possibly
	 * empty.
	 */
	public Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getDirectSource(String targetRdn) {
		List<DCoreCacheNode> lstSrc = getSourceNodes(targetRdn);
		if (ToolUtilities.isCollectionEmpty(lstSrc))
			return null;
		Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> pairRet = new Pair<>();
		pairRet.left = new ArrayList<>();
		pairRet.right = new ArrayList<>();

		for (DCoreCacheNode src : lstSrc) {
			// only follow sources that feed this single target
			int countTarget = getTargetCount(src.getRDN());
			// Example: with A→C, B→C and B→D, asking for C keeps A (one target) and skips B (two
			// targets), and B's own sources are not explored.
			if (countTarget <= 1) {
				pairRet.left.add(src);
				pairRet.right.add(createDCoreSimpleLink(src.getRDN(), targetRdn));
			} else {
				continue;
			}
			Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> pairSrcSrc = getDirectSource(src.getRDN());
			if (pairSrcSrc == null || ToolUtilities.isCollectionEmpty(pairSrcSrc.left))
				continue;
			pairRet.left.addAll(pairSrcSrc.left);
			pairRet.right.addAll(pairSrcSrc.right);
		}
		return pairRet;
	}

	/**
	 * Null for an empty RDN, for a root that is not a DCoreRoot, and when the lookup throws
	 * McException, which is logged at debug level.
	 */
	public static DCorePeriodic getRootPeriodic(String moRdn) {
		if (ToolUtilities.isStringEmpty(moRdn))
			return null;
		MDMgrConn conn = null;
		try {
			conn = getMoMgr();
			// The RDN is turned into a DN so the root RDN can be taken from its first component.
			String sRootDN = DNParser.getRootRDN(conn.getDN(moRdn));
			ManagedData rootMo = conn.getMO(sRootDN);
			if (!(rootMo instanceof DCoreRoot))
				return null;
			return ((DCoreRoot) rootMo).getPeriodic();
		} catch (McException exp) {
			ToolUtilities.debug("DataCoreCache", ToolUtilities.getExceptionMessage(exp, true));
			return null;
		} finally {
			closeMoConn(conn);
		}
	}

	/**
	 * Convenience overload using the object's RDN.
	 */
	public static DCorePeriodic getRootPeriodic(ManagedData mo) {
		return getRootPeriodic(mo.getRDN());
	}

	/**
	 * Mirrors one stored node update into the cache, notifies listeners if the name or combined
	 * status changed, and, when the update made the node ready for its successors, schedules it
	 * again so that tryRunOneNode fires its targets.
	 */
	public void OnUpdateCoreMos(DCoreBase coreMo, DCoreBase orgMo) {
		if (isDebug_SimulateRunEmpty()) {
			int oldStatus = DCorePeriodic.calculateCombinStatus(orgMo, getOpTimeMill());
			int newStatus = DCorePeriodic.calculateCombinStatus(coreMo, getOpTimeMill());
			// 5 is the OK status
			if (oldStatus == 5 && newStatus != 5) {
				String sMsg = "Warning :  to rollback status from OK to Wait: \nORG : " + orgMo + "\nNEW : " + coreMo
						+ "\n" + ToolUtilities.getCurrentStack(true, true, true);
				ToolUtilities.warning("DataCoreCache", sMsg);
				System.err.println(sMsg);
			}
		}

		StringLock.LockObject lock = null;
		DCoreCacheNode node = null;
		try {
			// The node's RDN lock keeps cache replacement from interleaving with other updates of
			// this node.
			lock = _RDNLock.lockDN(coreMo.getRDN());

			{
				// An update for a node that is not cached is logged with all cached nodes and
				// ignored, without notifications.
				node = getCacheNode(coreMo.getRDN());
				if (node == null) {
					ToolUtilities.fatal("DataCoreCache",
							"Error in core cache, some node is not existed when updated nodes : \n" + coreMo
							+ "\n===== STACK =====\n" + ToolUtilities.getCurrentStack(true, true, true)
							+ "\n==== All Nodes ====\n" + ToolUtilities.logString(getAllCachedNodes(), true));
					return;
				}
				// The cached node is replaced by one carrying the new object; node now refers to
				// the replacement.
				node = updateMainCache(node, coreMo);
			}
		} catch (Throwable err) {
			ToolUtilities.fatal("DataCoreCache", "Failed to synchronize DCore cache when update mo : " + coreMo, err);
			// Thrown after updateDCoreMo has already committed, so the stored object is already
			// updated when this surfaces.
			throw new RuntimeException(err);
		} finally {
			StringLock.unlock(lock);
		}
		if (node != null) {
			// Built from the previous object only so that isStatusEqual can compare old and new
			// status fields.
			DCoreCacheNode orgNode = new DCoreCacheNode(orgMo);
			// Listeners are told only about a changed name or status; other field changes pass
			// silently.
			if (!ToolUtilities.isStringEqual(node.getName(), orgMo.getName()) || !node.isStatusEqual(orgNode)) {
				SysPluginMgr.getInstance().fireCoreStatusChanged(node, orgNode, getOpTimeMill());
				EvtNotifySender.getInstance()
						.fireNotification(new CmnEvent(AllSrvEvents.DCORE_NODE_NAME_STATUS_CHANGED,
								new Object[] { DNParser.getRDN(node.getPDN()), node.getRDN(), node.getDependenceRDN(),
										node.getDependJob(),
										DCorePeriodic.calculateCombinStatus(node, getOpTimeMill())
						}));
			}
		}

		try {
			// Fires only on the transition to ready: an update of a node that was already ready
			// does not trigger its successors a second time.
			if (getDCoreRoot().isActive() && coreMo.isReadyToNextNode(getOpTimeMill())
					&& !orgMo.isReadyToNextNode(getOpTimeMill())) {
				node = getCacheNode(coreMo.getRDN());
				try {
					fireTryRunOneNode(node);
				} catch (Exception exp) {
					// A termination during the trigger is expected and logged at debug level; any
					// other failure is logged as fatal and not rethrown.
					if (TTerminatedException.isRootTerminate(exp)) {
						ToolUtilities.debug("DataCoreCache", "Run node was terminated : " + node + "\n"
								+ ToolUtilities.getExceptionStatck(exp, true));
					} else {
						ToolUtilities.fatal("DataCoreCache", "Failed to run node : " + node, exp);
					}
				}
			}
		} catch (Throwable err) {
			ToolUtilities.error("DataCoreCache", "Failed to trigger run next nodes : " + coreMo, err);
		}
	}

	/**
	 * Adds a newly stored node to the cache and layer index; only DCorePool and DCorePump objects
	 * are cached, and a node already cached is left as is.
	 */
	public void OnCreateCoreMos(DCoreBase coreMo) {
		StringLock.LockObject lock = null;
		DCoreCacheNode node = null;

		try {
			lock = _RDNLock.lockDN(coreMo.getRDN());
			if (coreMo == null)
				return;
			{
				// Returning inside the try still unlocks in finally, and the added notification
				// below is skipped.
				node = getCacheNode(coreMo.getRDN());
				if (node != null) {
					return;
				}

				// Other DCoreBase types are not tracked by this cache.
				if (!(coreMo instanceof DCorePool) && !(coreMo instanceof DCorePump))
					return;
				node = new DCoreCacheNode(coreMo);
				addMainCache(node, coreMo);
				updateLayerCache(node);
			}
		} catch (Throwable err) {
			ToolUtilities.fatal("DataCoreCache", "Failed to synchronize DCore cache when create new mo : " + coreMo,
					err);
			throw new RuntimeException(err);
		} finally {
			StringLock.unlock(lock);
		}
		// Fired only when a node was actually added, since each early return leaves the method.
		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DCORE_NODE_ADDED, new Object[] { node });
	}

	/**
	 * Drops a node: stops it without waiting, removes it from the executor queues, the cache, the
	 * relation graph and the layers, then notifies with the node and the object it last held.
	 */
	public void OnDeleteCoreMos(String sRDN) {
		StringLock.LockObject lock = null;
		DCoreCacheNode node = null;
		ManagedData rmMo = null;
		try {
			lock = _RDNLock.lockDN(sRDN);

			{
				node = getCacheNode(sRDN);
				rmMo = getCachedMo(sRDN);
				if (node == null) {
					return;
				}

				// Stopping comes before removal from the cache so that the executor can still
				// match the node.
				EXT_terminateOnePool_WithoutWait(node);
				EXT_removeFrmPool(node.getRDN());

				// The statistics are updated together with the cache inside removeMainCache.
				removeMainCache(node.getRDN());
				// Neighbours must be gathered before removeOneNode drops the node's relations, or
				// their layers could no longer be refreshed.
				Set<String> oldRelat = prepareAffectNodes(node.getRDN(), false);
				// Removes every relation the node takes part in, so no relation points to an
				// uncached node.
				_relCache.removeOneNode(node.getRDN());
				// Neighbours may change layer, e.g. a target whose only source was this node
				// becomes first layer or alone.
				updateLayerCache(oldRelat);
				removeLayerCache(node);
			}
		} catch (Throwable err) {
			ToolUtilities.fatal("DataCoreCache", "Failed to synchronize DCore cache when delete mo : " + sRDN, err);
			throw new RuntimeException(err);
		} finally {
			StringLock.unlock(lock);
		}
		// Sent after unlocking; node and rmMo are null when nothing was cached for the RDN.
		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DCORE_NODE_DELETED, new Object[] { node, rmMo });
	}

	/**
	 * Stops a node only if it is in combined status 4; an uncached node or any other status
	 * returns quietly.
	 */
	public void stopRunOneNode(String sRDN, long lTimeOut) throws Exception {
		StringLock.LockObject lock = null;
		try {
			lock = _RDNLock.lockDN(sRDN);
			DCoreCacheNode node = getCacheNode(sRDN);
			if (node == null)
				return;
			// The check and the stop both run under the node's RDN lock, so the status can't
			// change between them.
			if (4 != getNodeCmbStatus(node))
				return;
			EXT_terminateOnePool(node, lTimeOut);
		} finally {
			StringLock.unlock(lock);
		}
	}

	/**
	 * Delete and create run without their own notifications; a single update notification carries
	 * the new and old ends.
	 */
	public void OnUpdateCoreRelation(MDRelationShipIntf orgRel, MDRelationShipIntf newRel) {
		OnDeleteCoreRelation(orgRel, false);
		OnCreateCoreRelation(newRel, false);
		EvtNotifySender.getInstance()
				.fireNotification(AllSrvEvents.DCORE_RELATION_UPDATED,
						new Object[] { newRel.getSourceMO(), newRel.getTargetMO(), orgRel.getSourceMO(),
								orgRel.getTargetMO(), getDCoreRoot().getRDN() });
	}

	/**
	 * Notifying overload used by deleteDCoreRelation.
	 */
	public void OnDeleteCoreRelation(MDRelationShipIntf coreRel) {
		OnDeleteCoreRelation(coreRel, true);
	}

	/**
	 * Locks source, target and relation RDNs in that order, then removes the edge and refreshes
	 * the layers of both ends; only weak-dependency relations are handled.
	 */
	public void OnDeleteCoreRelation(MDRelationShipIntf coreRel, boolean notify) {
		String srcRDN = null, dstRDN = null;
		StringLock.LockObject lockSrc = null, lockDst = null, lockRel = null;
		try {
			// The lock calls dereference coreRel before the null test below runs.
			lockSrc = _RDNLock.lockDN(coreRel.getSourceMO());
			lockDst = _RDNLock.lockDN(coreRel.getTargetMO());
			lockRel = _RDNLock.lockDN(coreRel.getRDN());
			// Relations of any other type are not part of the flow graph and are ignored.
			if (coreRel == null || coreRel.getRelationTypeID() != RelationShipType.getWeakDependency().getID())
				return;

			srcRDN = coreRel.getSourceMO();
			dstRDN = coreRel.getTargetMO();
			if (ToolUtilities.isStringEmpty(srcRDN) || ToolUtilities.isStringEmpty(dstRDN))
				return;

			// Removes only the edge; the nodes stay cached.
			_relCache.removeRelation(srcRDN, dstRDN);

			// Both ends are refreshed because losing a relation can move either end into the
			// first, last or alone layer.
			Set<String> oldRelat = new TreeSet<String>();
			oldRelat.add(srcRDN);
			oldRelat.add(dstRDN);
			updateLayerCache(oldRelat);
		} catch (Throwable err) {
			ToolUtilities.fatal("DataCoreCache", "Failed to synchronize DCore cache when delete relation : " + coreRel,
					err);
			throw new RuntimeException(err);
		} finally {
			StringLock.unlock(lockSrc);
			StringLock.unlock(lockDst);
			StringLock.unlock(lockRel);
		}
		// With notify false, as in OnUpdateCoreRelation, the caller sends its own event.
		if (notify)
			EvtNotifySender.getInstance()
					.fireNotification(AllSrvEvents.DCORE_RELATION_DELETED,
							new Object[] { srcRDN, dstRDN, getDCoreRoot().getRDN() });
	}

	public void OnCreateCoreRelation(MDRelationShipIntf coreRel) {
		OnCreateCoreRelation(coreRel, true);
	}

	/**
	 * Adds a weak-dependency relation to the graph only when both ends are cached, then refreshes
	 * the layers of both ends.
	 */
	public void OnCreateCoreRelation(MDRelationShipIntf coreRel, boolean notify) {
		String srcRDN = null, dstRDN = null;
		StringLock.LockObject lockSrc = null, lockDst = null, lockRel = null;
		MDMgrConn trans = null;
		try {
			lockSrc = _RDNLock.lockDN(coreRel.getSourceMO());
			lockDst = _RDNLock.lockDN(coreRel.getTargetMO());
			lockRel = _RDNLock.lockDN(coreRel.getRDN());
			if (coreRel == null || coreRel.getRelationTypeID() != RelationShipType.getWeakDependency().getID())
				return;

			srcRDN = coreRel.getSourceMO();
			dstRDN = coreRel.getTargetMO();
			if (ToolUtilities.isStringEmpty(srcRDN) || ToolUtilities.isStringEmpty(dstRDN))
				return;

			// A relation to an uncached node is skipped, keeping the rule that every relation's
			// ends are cached.
			if (getCacheNode(srcRDN) == null || getCacheNode(dstRDN) == null)
				return;

			// The graph is updated before the caller commits the stored relation in
			// createDCoreRelation.
			_relCache.addRelation(srcRDN, dstRDN);

			Set<String> oldRelat = new TreeSet<String>();
			oldRelat.add(srcRDN);
			oldRelat.add(dstRDN);
			updateLayerCache(oldRelat);
		} catch (Throwable err) {
			ToolUtilities.fatal("DataCoreCache", "Failed to synchronize DCore cache when create new mo : " + coreRel,
					err);
			throw new RuntimeException(err);
		} finally {
			StringLock.unlock(lockSrc);
			StringLock.unlock(lockDst);
			StringLock.unlock(lockRel);

			closeMoConn(trans);
		}
		if (notify)
			EvtNotifySender.getInstance()
					.fireNotification(AllSrvEvents.DCORE_RELATION_ADDED,
							new Object[] { srcRDN, dstRDN, getDCoreRoot().getRDN() });
	}

	/**
	 * Reads all DCoreBase children below the flow root; reloadCoreCache builds the node cache from
	 * this list.
	 */
	public List<DCoreBase> getAllDataCoreMos() throws Exception {
		MDMgrConn trans = getMoMgr();
		try {
			// The true argument asks for the child list including deeper descendants of that
			// class, as MDMgrConn defines it.
			List lstMos = trans.getChildMOList(getDCoreRoot().getRDN(), MDUtil.getClassNameForMo(DCoreBase.class),
					true);
			return lstMos;
		} finally {
			closeMoConn(trans);
		}

	}

	/**
	 * Reads all weak-dependency relations whose source and target both sit under this flow's root
	 * DN.
	 */
	public List<MDRelationShipIntf> getAllDCorePipes() throws Exception {
		MDMgrConn trans = getMoMgr();
		try {
			List<NameValuePair> nvList = new ArrayList<NameValuePair>();
			trans.getDN(getDCoreRoot().getRDN());
			// The key text "ReleationType" must match the stored attribute name as written.
			nvList.add(new NameValuePair("ReleationType", Long.valueOf(RelationShipType.getWeakDependency().getID())));

			NameValuePair<String> nvSrc = new NameValuePair<String>("SourcePDN",
					trans.getDN(getDCoreRoot().getRDN()));
			NameValuePair<String> nvDst = new NameValuePair<String>("TargetPDN",
					trans.getDN(getDCoreRoot().getRDN()));
			nvList.add(nvSrc);
			nvList.add(nvDst);
			// The AND filter requires relation type, source parent and target parent to match
			// together.
			List lst = trans.getMOList("MDRelationShip", (NameValuePair) new AndOPNameValue(nvList));
			return lst;
		} finally {
			closeMoConn(trans);
		}

	}

	/**
	 * Null when no stored relation links srcRDN to dstRDN; if several exist, the first returned is
	 * used.
	 */
	public MDRelationShipIntf getDCorePipes(String srcRDN, String dstRDN) throws Exception {
		MDMgrConn trans = getMoMgr();
		try {
			List<NameValuePair> nvList = new ArrayList<NameValuePair>();
			nvList.add(new NameValuePair("ReleationType", Long.valueOf(RelationShipType.getWeakDependency().getID())));

			NameValuePair<String> nvSrc = new NameValuePair<String>("SourceMO", srcRDN);
			NameValuePair<String> nvDst = new NameValuePair<String>("TargetMO", dstRDN);
			nvList.add(nvSrc);
			nvList.add(nvDst);
			List lst = trans.getMOList("MDRelationShip", (NameValuePair) new AndOPNameValue(nvList));
			if (ToolUtilities.isObjectEmpty(lst))
				return null;
			// Only the first match is returned.
			return (MDRelationShipIntf) lst.get(0);
		} finally {
			closeMoConn(trans);
		}
	}

	/**
	 * Removes the node from all three sets under the layer lock; used on delete after neighbours
	 * are refreshed.
	 */
	private void removeLayerCache(DCoreCacheNode deleteNode) {
		_lockLayerCache.lock();
		try {
			firstLayer.remove(deleteNode);
			lastLayer.remove(deleteNode);
			aloneNode.remove(deleteNode);
		} finally {
			_lockLayerCache.unlock();
		}
	}

	/**
	 * Union of the node's direct sources and targets, plus the node itself when addSelf is set;
	 * deduplicated and ordered by the TreeSet.
	 */
	public Set<String> prepareAffectNodes(String node, boolean addSelf) {
		Set<String> setNodes = new TreeSet<String>();
		Set<String> src = getSource(node);
		if (!ToolUtilities.isObjectEmpty(src))
			setNodes.addAll(src);
		Set<String> dst = getTarget(node);
		if (!ToolUtilities.isObjectEmpty(dst))
			setNodes.addAll(dst);
		if (addSelf)
			setNodes.add(node);
		return setNodes;
	}

	/**
	 * RDNs no longer in the cache are skipped, so a set gathered before a delete can be passed
	 * safely.
	 */
	private void updateLayerCache(Set<String> nodes) throws TimeoutException {
		for (String s : nodes) {
			DCoreCacheNode node = getCacheNode(s);
			if (node != null)
				updateLayerCache(node);
		}
	}

	/**
	 * Reclassifies one node from the relation graph.
	 */
	private void updateLayerCache(DCoreCacheNode node) throws TimeoutException {
		// Lock order here, as on the create and delete paths, is the node's RDN lock first, then
		// the layer lock.
		StringLock.LockObject lock = _RDNLock.lockDN(node.getRDN());
		try {
			// The tests run in the order first layer, alone, last layer; a node for which several
			// tests hold goes to the first matching set, and the final branch leaves it in none.
			_lockLayerCache.lock();
			try {
				// keep the node in exactly one of the layer sets matching its relations
				if (_relCache.isFirstLayer(node.getRDN())) {
					firstLayer.add(node);
					lastLayer.remove(node);
					aloneNode.remove(node);
				} else if (_relCache.isAloneNode(node.getRDN())) {
					aloneNode.add(node);
					firstLayer.remove(node);
					lastLayer.remove(node);
				} else if (_relCache.isLastLayer(node.getRDN())) {
					lastLayer.add(node);
					firstLayer.remove(node);
					aloneNode.remove(node);
				} else {
					firstLayer.remove(node);
					lastLayer.remove(node);
					aloneNode.remove(node);
				}
			} finally {
				_lockLayerCache.unlock();
			}
		} finally {
			StringLock.unlock(lock);
		}
	}

	/**
	 * Rebuilds from storage but keeps the current root object.
	 */
	public DCoreCache reloadCoreCache() {
		return reloadCoreCache(false);
	}

  /**
   * For a scheduled flow: when active, idle and ready to switch, moves to the next op time given
   * by the schedule rule and starts that period; the root must be a ScheduledFlow, as the cast
   * below assumes.
   */
  public void trySwitchScheduledFlow() throws Exception {
    // Held for the whole check-and-switch so no other flow operation changes the root in between.
    _opLock.lockFlow_SwitchPeriod(getOpLockTimeOut());
    try {
      // 当前是否已经激活
      if (!getDCoreRoot().isActive()) {
        return;
      }
      // 判断当前是否正在运行, 如果不是，则切换时钟
      if (isCurrentRunning()) {
        return;
      }
      // 判断当前是否可以切换, 如果不可以，则直接退出
      if (!isReadyToSwitchPeriodic()) {
        return;
      }
      // 根据规则计算下一个时刻
      ScheduledFlow flow = (ScheduledFlow) getDCoreRoot();
      TimeRule rule = flow.getScheduleRule();
      if (rule == null) {
        return;
      }
      // The next op time is derived from the current one, so repeated calls advance one step at a
      // time.
      long lastOpTime = getOpTimeMill();
      // Null means the rule yields no next time, and nothing is switched.
      OpTime opTime = TimeRuleUtil.calcNextOneOpTime(rule, lastOpTime);
      if (opTime == null) {
        return;
      }
      // Example: if the rule gives 09:00 after 08:00, a call at 08:59 returns here and a call at
      // 09:01 switches.
      if (opTime.getOpTime() > System.currentTimeMillis()) {
        return;
      }
      // 切换时钟
      forceChangeOptime(null, opTime.getOpTime());
      startRunOnePeriodic();
    } finally {
      _opLock.unlockFlow();
    }
  }

  /**
   * Moves the flow to newOptime: stops running nodes, resets every node to the new period with
   * progress reports, saves the root and rebuilds statistics. A fixed flow only gets its root's op
   * time saved.
   */
  public void forceChangeOptime(ProgressControllerFEIntf proCtrl, long newOptime) throws Exception {

    _opLock.lockFlow_SwitchPeriod(getOpLockTimeOut());
    try {
      // Same op time is a no-op; the finally block still unlocks and sends the finish progress.
      long orgOptime = getOpTime().getOpTime();
      if (orgOptime == newOptime) {
        return;
      }

      // Plugin failures are logged and do not stop the switch.
      try {
        SysPluginMgr.newInstance(FlowHook.class).beforeChangeOptime(getDCoreRoot(), orgOptime, newOptime);
      } catch (Throwable exp) {
        exp.printStackTrace();
        ToolUtilities.fatal("DataCoreCache", exp);
      }

      // 修改固定流, 如果是固定流,则不需要调用 switchPeriod
      if (getDCoreRoot().isFixedFlow()) {
        // saveFlowRoot is called with autoSwitchOptime false, so no node is reset for a fixed
        // flow.
        DCoreRoot coreRoot = (DCoreRoot) getDCoreRoot().clone();
        coreRoot.setOpTime(newOptime);
        saveFlowRoot(coreRoot, false);
        return;
      }

      // 终止正在运行的流
      ProgressCtrlUtil.sendProcess(proCtrl, 0, "Begin terminate flow", true);
      ToolUtilities.info("DataCoreCache", "Begin switch flow :" + getName());
      // Running nodes are stopped before their statuses are reset; a node still running could
      // otherwise report into the new period.
      terminateAll();
      ToolUtilities.info("DataCoreCache", "End stop all running nodes when switch flow :" + getName());
      ProgressCtrlUtil.sendProcess(proCtrl, 10, "Modify Flow", true);

      // Node list taken after termination; nodes added later are not reset by this loop.
      List<DCoreCacheNode> allNodes = getAllCachedNodes();

      // A clone is edited so the cached root is replaced only once the new one is stored.
      DCoreRoot flow = (DCoreRoot) getDCoreRoot().clone();
      // 计算应用optime
      try {
        // calCurrOpTime derives the op time the periodic assigns to newOptime, which the clone
        // then stores with its app op time.
        flow.setOpTime(DCorePeriodic.calCurrOpTime(getPeriodic(), newOptime));
      } catch (Throwable err) {
        // A failure is recorded on the root with result code 2 and rethrown.
        saveFlowRunStatus(System.currentTimeMillis(), System.currentTimeMillis(), 2,
                SrvRes.getString("Failed to calculate AppOptime when change optime") + "\n"
                        + ToolUtilities.getExceptionStatck(err),
                null);
        ToolUtilities.throwException(err);
      }

      // 对每个节点进行状态修改
      OpTime newOptimeObj = flow.getOpTime();
      // Every node gets the same op and app op time from the prepared clone.
      OpTime newAppOptimeObj = flow.getAppOpTime();
      try {
        int iPos = 0;
        int iCnt = allNodes.size();
        for (DCoreCacheNode node : allNodes) {
          ProgressCtrlUtil.assertCancel(proCtrl);
          // 如果停止,则暂停当前活动
          if (isTryingTerminate() || isTerminating()) {
            if (flow.isActive()) {
              flow.setFlowStatus("suspend");
              setFlowMoSuspend();
            }
          }

          try {
            // Progress every tenth node, using the count before increment: with 100 nodes the
            // first report is 5 + 1*90/100 = 5 and the second 5 + 11*90/100 = 14.
            if ((iPos++) % 10 == 0) {
              int per = 5 + iPos * 90 / iCnt;
              ProgressCtrlUtil.sendProcess(proCtrl, per, "Update node status : " + per + "%", true);
              EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_CHANGE_OPTIME,
                      new Object[] { per, getFlowName() });
              ToolUtilities.sleep(1);
            }
            // Forced reset skips the running/pooling check, records no history and stamps the new
            // op and app op time.
            updateStatus_Reset(node, true, false, newOptimeObj, newAppOptimeObj);
          } catch (Throwable exp) {
            ToolUtilities.error("DataCoreCache", "Failed to reset node status when switch periodic : " + node, exp);
            throw new RuntimeException(exp);
          }
        }
      } finally {
        // Sent in finally so listeners learn the switch ended even when a node reset throws.
        EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_END_CHANGE_OPTIME,
                new Object[] { getFlowName() });
      }
      ProgressCtrlUtil.sendProcess(proCtrl, 95, "Modify Flow", true);

      // 修改节点信息
      MDMgrConn moMgr = getMoMgr();
      try {
        moMgr.updateMO(flow);
        moMgr.commit();
        // false keeps the statistics object; reloadStasticInfo below rebuilds it for the new
        // period.
        setCoreRoot(flow, false);
      } finally {
        moMgr.close();
      }

      // 重新加载统计信息
      ProgressCtrlUtil.sendProcess(proCtrl, 10, "Reload Flow Stastic Data", true);
      // Counts again because every node's status has just changed.
      reloadStasticInfo();
      try {
        SysPluginMgr.newInstance(FlowHook.class).afterChangeOptime(getDCoreRoot(), orgOptime, newOptime);
      } catch (Throwable exp) {
        exp.printStackTrace();
        ToolUtilities.fatal("DataCoreCache", exp);
      }
      ToolUtilities.info("DataCoreCache", "End switch flow :" + getName());
    } finally {
      _opLock.unlockFlow();
      ProgressCtrlUtil.sendFinishProcess(proCtrl);
    }

  }

  /**
   * Stops both event queues with a 60000 ms wait each and then shuts the executor down; calling
   * the queue getters creates a queue that did not exist yet before shutting it down.
   */
  public synchronized void shutdown() {

    // 关闭事件工作线程，等待工作线程结束
    long lshutDownTimeout = 60000;
    // Pending events are dropped first so the shutdown only waits for the event in progress.
    getEventQueue().clearAllEvents();
    try {
      getEventQueue().shutdown(lshutDownTimeout);
    } catch (TimeoutException exp) {
      exp.printStackTrace();
      ToolUtilities.fatal("DataCoreCache", "Timed out to shutdown core event Q", exp);
    }
    getCheckCondQueue().clearAllEvents();
    try {
      getCheckCondQueue().shutdown(lshutDownTimeout);
    } catch (TimeoutException exp) {
      exp.printStackTrace();
      ToolUtilities.fatal("DataCoreCache", "Timed out to shutdown core check condition Q", exp);
    }

    // After this the executor reference is null until a node is added again.
    EXT_shutdownExecutor();
  }

  /**
   * Guards _destroyed.
   */
  ReentrantLock _lockDestroy = new ReentrantLock();

  /**
   * Set once by destroy; assertNotDestroyed blocks status updates afterwards.
   */
  protected boolean _destroyed = false;

  public static final String DCORE_CACHE_SOURCE = "DCORE_CACHE_SOURCE";

  /**
   * Called at the start of every status update and of updateDCoreMo, and before queueing a node.
   */
  public void assertNotDestroyed() {
    if (isDestroyed()) {
      throw new RuntimeException(SrvRes.getString("This flow is destroy itself now") + " : " + getFlowName());
    }
  }

  /**
   * Reads the flag under its lock.
   */
  public boolean isDestroyed() {
    _lockDestroy.lock();
    try {
      return _destroyed;
    } finally {
      _lockDestroy.unlock();
    }
  }

  /**
   * Marks the cache destroyed, empties the node cache, relations, layers and RDN locks, and shuts
   * down queues and executor; each step is in its own try so one failure does not skip the rest.
   */
  public void destroy() {

    try {
      // Waits at most 1000 ms and ignores failure, so destruction goes ahead even if another flow
      // operation holds the lock.
      _opLock.lockFlow_DestroySelf(1000);
    } catch (Throwable e) {
    }

    // Set before the caches are cleared so status updates racing with destruction fail at
    // assertNotDestroyed instead of touching emptied caches.
    _lockDestroy.lock();
    try {
      _destroyed = true;
    } finally {
      _lockDestroy.unlock();
    }

    try {
      _mainCache.clear();
    } catch (Throwable err) {
      ToolUtilities.fatal("DataCoreCache", err);
    }
    try {
      _relCache.clearAll();
    } catch (Throwable err) {
      ToolUtilities.fatal("DataCoreCache", err);
    }
    try {
      lastLayer.clear();
      firstLayer.clear();
      aloneNode.clear();
    } catch (Throwable err) {
      ToolUtilities.fatal("DataCoreCache", err);
    }
    try {
      // Clears the per-RDN locks of this cache.
      _RDNLock.clear();
    } catch (Throwable err) {
      ToolUtilities.fatal("DataCoreCache", err);
    }
    try {
      // Queues and executor are stopped last, after the cached data is gone.
      shutdown();
    } catch (Throwable err) {
      ToolUtilities.fatal("DataCoreCache", err);
    }
  }

  /**
   * 激活流或挂起流, 如果流正在运行，则异常该方法。
   * 
   * @param blActive 激活(true),挂起(false)
   */
  public DCoreRoot setFlowActive(boolean blActive) throws TimeoutException, Exception {
    // Runs under the active/suspend flow lock; the same state returns the unchanged clone without
    // saving.
    _opLock.lockFlow_ActiveSuspendFlow(getOpLockTimeOut());
    try {
      DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();

      // A running flow cannot change state; the exception below stops the save.
      if (_orgflowRoot.isActive() == blActive) {
        return _orgflowRoot;
      }

      // Uses the statistics-based running check.
      if (isCurrentRunning()) {
        throw new Exception(SrvRes.getString("Flow is already running, can not be activated."));
      }

      _orgflowRoot.setFlowStatus(blActive ? "active" : "suspend");

      saveFlowRoot(_orgflowRoot);
      return getDCoreRoot();
    } finally {
      _opLock.unlockFlow();
    }
  }

  /**
   * 激活并运行流
   */
  public DCoreRoot activeAndRunFlow() throws Exception {
    // Activates with the current op time, so no node is reset unless the flow was inactive.
    return activeFlow(getOpTimeMill());
  }

  /**
   * 激活并运行流
   */
  public DCoreRoot activeFlow(long opTime) throws Exception {
    // Saves only when the op time differs or the flow is inactive, then starts the period on a
    // background thread and returns without waiting for it.
    _opLock.lockFlow_ActivateFlow(getOpLockTimeOut());
    try {
      DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();

      // Changing the op time of a running flow is refused, as is activating it.
      if ((opTime != _orgflowRoot.getOpTimeMill()) || (!_orgflowRoot.isActive())) {
        if (isCurrentRunning()) {
          throw new Exception(SrvRes.getString("Flow is already running, can not be activated."));
        }

        _orgflowRoot.setOpTime(opTime);
        _orgflowRoot.setFlowStatus("active");
        saveFlowRoot(_orgflowRoot);
      }

      // Runs at minimum priority; startRunOnePeriodic takes its own flow lock, and failures there
      // are only logged.
      Thread startThread = new Thread("Active Flow : " + this.getName()) {
        @Override
        public void run() {
          try {
            startRunOnePeriodic();
          } catch (Exception exp) {
            ToolUtilities.error("DataCoreCache", exp);
          }
        }
      };
      // Lowest thread priority for the background start.
      startThread.setPriority(Thread.MIN_PRIORITY);
      startThread.start();

      return getDCoreRoot();
    } finally {
      _opLock.unlockFlow();
    }
  }

  /**
   * 挂起流, 如果流正在运行，则异常该方法。
   */
  public DCoreRoot suspendFlow() throws Exception {
    // Requires a stopped flow, saves the suspended status without a period switch, then stops
    // anything still queued or running.
    assertCurrentStopped();
    setFlowMoSuspend();
    terminateAll();
    return getDCoreRoot();
  }

  /**
   * Saves the suspended status on a clone with autoSwitchOptime false, so no node is reset.
   */
  protected void setFlowMoSuspend() throws TimeoutException, Exception {
    DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();
    _orgflowRoot.setFlowStatus("suspend");
    saveFlowRoot(_orgflowRoot, false);
  }

  /**
   * 保存当前过程信息
   */
  public DCoreRoot saveFlowRunStatus(long runStartTime, long runEndTime, int iCoreRootStatus, String sErrorMsg,
          String sTrace) {
    // Records the last start-condition or switch result on the root; callers pass codes 1 to 4,
    // and any failure is logged and rethrown unchecked.
    try {
      // 保存运行状态
      DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();
      // The code is stored as given; checkStartCondition and forceChangeOptime pick the values.
      _orgflowRoot.setLastRunResult(iCoreRootStatus);
      _orgflowRoot.setLastRunStartTime(runStartTime);
      _orgflowRoot.setLastRunFinishTime(runEndTime);
      _orgflowRoot.setLastErrorMsg(sErrorMsg);
      _orgflowRoot.setLastTrace(sTrace);
      saveFlowRoot(_orgflowRoot);
      return getDCoreRoot();
    } catch (Throwable err) {
      ToolUtilities.fatal("DataCoreCache", "Failed to save DCore root status ", err);
      throw new RuntimeException(err);
    }
  }

  /**
   * Copies only the editable settings from newFlowRoot onto a clone of the current root and saves
   * it; which fields are copied depends on the root's kind, and op time is never taken over, so no
   * period switch follows.
   */
  public DCoreRoot saveFlowConfig(DCoreRoot newFlowRoot) throws Exception {

    DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();

    // 基本信息修改
    if (_orgflowRoot.isUserFixedFlow() || _orgflowRoot.isTempFlow() || _orgflowRoot.isStreamFlow()) {
      // Only scheduled flows also take periodic, schedule and app-optime script; other kinds
      // listed keep their structure.
      _orgflowRoot.setName(newFlowRoot.getName());
    } else if (_orgflowRoot.isScheduledFlow()) {
      _orgflowRoot.setName(newFlowRoot.getName());
      // 结构相关
      _orgflowRoot.setPeriodic(newFlowRoot.getPeriodic());
      ((ScheduledFlow) _orgflowRoot).setScheduleXML(((ScheduledFlow) newFlowRoot).getScheduleXML());
      ((ScheduledFlow) _orgflowRoot).setAppOptimeScript(((ScheduledFlow) newFlowRoot).getAppOptimeScript());
    }

    // Copied for every root kind.
    _orgflowRoot.setEnv(newFlowRoot.getEnv());
    _orgflowRoot.setStartScript(newFlowRoot.getStartScript());
    _orgflowRoot.setEndScript(newFlowRoot.getEndScript());

    _orgflowRoot.setIgnoreRelation(newFlowRoot.isIgnoreRelation());
    _orgflowRoot.setFlowContextText(newFlowRoot.getFlowContextText());

    // 保存
    saveFlowRoot(_orgflowRoot);

    return getDCoreRoot();
  }

  /**
   * 更新Flow Context
   */
  public void saveFlowContext(JsonMap fc) throws Exception {
    // Replaces the whole flow context text under the modify-flow lock.
    _opLock.lockFlow_ModifyFlow(getOpLockTimeOut());
    try {
      DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();
      _orgflowRoot.setFlowContextText(fc.saveText());
      saveFlowRoot(_orgflowRoot);
    } finally {
      _opLock.unlockFlow();
    }
  }

  /**
   * 保存flow参数信息
   */
  public void saveFlowContext(JsonMap fc, CmpIOConf ioConf) throws Exception {
    _opLock.lockFlow_ModifyFlow(getOpLockTimeOut());
    try {
      DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();
      _orgflowRoot.setFlowContextText(fc.saveText());
      _orgflowRoot.setFlowIOConfig(ioConf);
      saveFlowRoot(_orgflowRoot);
    } finally {
      _opLock.unlockFlow();
    }
  }

  /**
   * 更新Flow Context
   */
  public void saveFlowContext(String key, String value) throws Exception {
    // An empty key is ignored before any lock is taken.
    if (ToolUtilities.isStringEmpty(key)) {
      return;
    }

    _opLock.lockFlow_ModifyFlow(getOpLockTimeOut());

    try {
      DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();

      // The context parsed from the clone is modified and written back as text; other keys are
      // kept.
      JsonMap fc = _orgflowRoot.getFlowContext();
      fc.put(key, value);
      _orgflowRoot.setFlowContextText(fc.saveText());

      saveFlowRoot(_orgflowRoot);
    } finally {
      _opLock.unlockFlow();
    }

  }

  /**
   * A missing key returns without saving; the finally block still unlocks.
   */
  public void removeFlowContext(String key) throws Exception {
    if (ToolUtilities.isStringEmpty(key)) {
      return;
    }

    _opLock.lockFlow_ModifyFlow(getOpLockTimeOut());

    try {
      DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();

      JsonMap fc = _orgflowRoot.getFlowContext();
      // Nothing to remove, nothing to store.
      if (!fc.containsKey(key)) {
        return;
      }

      fc.remove(key);
      _orgflowRoot.setFlowContextText(fc.saveText());

      saveFlowRoot(_orgflowRoot);
    } finally {
      _opLock.unlockFlow();
    }
  }

  /**
   * 保存flow参数信息
   */
  public void saveFlowIOConfig(CmpIOConf ioConf) throws Exception {
    _opLock.lockFlow_ModifyFlow(getOpLockTimeOut());
    try {
      DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();
      _orgflowRoot.setFlowIOConfig(ioConf);
      saveFlowRoot(_orgflowRoot);
    } finally {
      _opLock.unlockFlow();
    }
  }

  @Override
  public void assertCurrentStopped() throws Exception {
    // Throws when the statistics report the flow as running.
    if (isCurrentRunning()) {
      throw new Exception(SrvRes.getString("Flow is running. Please terminate first."));
    }
  }

  /**
   * Saves and, if the op time differs from the cached root, switches the period.
   */
  public void saveFlowRoot(DCoreRoot flowRoot) throws TimeoutException, Exception {
    saveFlowRoot(flowRoot, true);
  }

  /**
   * 保存DCoreRoot
   */
  public void saveFlowRoot(DCoreRoot flowRoot, boolean autoSwitchOptime) throws TimeoutException, Exception {
    // Stores the root, reloads it from the store into the cache, applies a changed pool size to
    // the executor and, if asked, resets all nodes for a changed op time.
    _opLock.lockFlow_ModifyFlow(getOpLockTimeOut());

    try {
      DCoreRoot _orgflowRoot = getDCoreRoot();

      // Old values come from the cached root before it is replaced.
      long oldOpTime = _orgflowRoot.getOpTimeMill();
      long newOpTime = flowRoot.getOpTimeMill();
      boolean isChangeOpTime = oldOpTime != newOpTime;

      // Compared before saving so the executor is resized only on a change.
      boolean isPoolSizeChange = _orgflowRoot.getMaxPoolSize() != flowRoot.getMaxPoolSize();

      MDMgrConn moMgr = getMoMgr();
      try {
        moMgr.updateMO(flowRoot);
        moMgr.commit();
        // The stored copy, not the argument, becomes the cached root; false keeps the statistics
        // object.
        setCoreRoot((DCoreRoot) moMgr.getMO(flowRoot.getRDN()), false);
        if (isPoolSizeChange) {
          EXT_setMaxPoolSize(flowRoot.getMaxPoolSize());
        }

        // switchPeriod is called without terminating running nodes first.
        if ((isChangeOpTime) && (autoSwitchOptime)) {
          switchPeriod(false, oldOpTime, newOpTime);
        }
      } finally {
        closeMoConn(moMgr);
      }
    } finally {
      _opLock.unlockFlow();
    }
  }

  /**
   * Throws through the root's own check when the flow is not active.
   */
  public void assertFlowActive() {
    getDCoreRoot().assertActiveStatus();
  }

  /**
   * Thrown while terminateAll holds _terminateLock.
   */
  public void assertNotTermination() {
    if (_terminateLock.isLocked()) {
      throw new DFCRuntimeTerminateException(SrvRes.getString("Is terminating all worker"));
    }
  }

  public void startRunOnePeriodic() throws Exception {

    // Read before locking so the finally block can report the name even if the lock times out.
    String flowName = getFlowName();

    // If this lock times out the try is not entered, so the start counter is not touched.
    _opLock.lockFlow_StartFlow(getOpLockTimeOut());
    try {
      // Counted before the checks so isStartingRunOnePeriodic covers the whole start; the finally
      // block undoes it even when a check throws.
      setBeginRunOnePeriodic();
      EXT_ThrowTerminalException();
      EXT_resumeAcceptNew();

      assertFlowActive();

      // An op time in the future starts nothing; the finally block still sends the finish
      // notification.
      if (getOpTimeMill() > System.currentTimeMillis()) {
        return;
      }

      // 插件钩子
      try {
        // Plugin failures are logged and the start goes on.
        SysPluginMgr.newInstance(FlowHook.class).beforeStartRunFlow(getDCoreRoot());
      } catch (Throwable exp) {
        exp.printStackTrace();
        ToolUtilities.fatal("DataCoreCache", exp);
      }

      // 获取所有需要运行的节点
      List<DCoreCacheNode> allNeedRun = new ArrayList<DCoreCacheNode>();
      // Phase one selects the nodes to start and reports progress within the first 30 percent.
      List<DCoreCacheNode> allNode = getAllCachedNodes();
      int iCnt = allNode.size();
      int iPos = 0;
      int iPart = 30;
      int iLastRealPos = 0;
      for (DCoreCacheNode node : allNode) {
        iPos++;
        // A terminate request aborts selection with a TerminatException.
        if (isTryingTerminate()) {
          throw new TerminatException();
        }

        // 非正常状态暂时不运行
        int iCmbStatus = DCorePeriodic.calculateCombinStatus(node, getOpTimeMill());
        // Nodes in combined status 2, 3, 4, 5, 6 or 7 are left alone; other statuses go on to the
        // source check, and tryRunOneNode later only starts 8 or 9.
        if ((iCmbStatus == 5) || (iCmbStatus == 6) || (iCmbStatus == 7) || (iCmbStatus == 3)
                || (iCmbStatus == 4) || (iCmbStatus == 2)) {
          continue;
        }

        // 忽略关系或所有源节点已完成时才运行该节点
        if (isIgnoreRelation() || isAllSourceFinished(getOpTimeMill(), node)) {
          // Nodes whose sources are unfinished are left for OnUpdateCoreMos, which tries them when
          // a source becomes ready.
          allNeedRun.add(node);
          // Position scaled to 0–30; compared with the previous selected node's value: 10 of 100
          // gives 3, 40 of 100 gives 12, and 12 - 5 >= 3 sends 12.
          int iRealPos = iPos * iPart / iCnt;
          if (iRealPos - 5 >= iLastRealPos) {
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_STARTUP,
                    new Object[] { iRealPos, flowName });
          }
          // Updated for every selected node, whether a notification was sent or not.
          iLastRealPos = iRealPos;
        }
      }

      // 对于所有需要运行的节点按照优先级排序
      Collections.sort(allNeedRun, new Comparator<DCoreCacheNode>() {
        // Sorts by descending priority so higher-priority nodes are queued first; null entries
        // compare equal.
        @Override
        public int compare(DCoreCacheNode o1, DCoreCacheNode o2) {
          if ((o1 == null) || (o2 == null)) {
            return 0;
          }
          return -1 * ToolUtilities.compareInt(o1.getPriority(), o2.getPriority());
        }
      });

      // Phase two reports progress in the remaining 70 percent.
      iCnt = allNeedRun.size();
      iPos = 1;
      for (DCoreCacheNode node : allNeedRun) {
        if (isTryingTerminate()) {
          throw new TerminatException();
        }

        iPos++;
        // 判断终止运行作业事件是否激活，如果激活，所有的线程都终止
        EXT_ThrowTerminalException();
        // Called directly rather than through the event queue, so this loop does the checks and
        // queueing itself.
        tryRunOneNode(node);
        EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_STARTUP,
                new Object[] { iPart + iPos * (100 - iPart) / iCnt, flowName });

        // Every tenth node registers load and pauses 10 ms.
        if (iPos % 10 == 0) {
          LoadingMgr.addLoading();
          ToolUtilities.sleep(10);
        }
      }
    } finally {
      // Unlock, counter decrement, a 100 ms pause and the finish notification happen on every
      // exit, including exceptions and the early return.
      _opLock.unlockFlow();
      endStartRunOnePeriodic();
      ToolUtilities.sleep(100);
      EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_STARTUP_FINISH, new Object[] { flowName });
    }
  }

	/**
	 * Starts only the first-layer and alone nodes through the event queue and relies on
	 * OnUpdateCoreMos to reach the rest; an interrupted node is logged and the loop continues.
	 */
	public void startRunOnePeriodic_old() throws TimeoutException, McException, RemoteException
	{	
		_opLock.lockFlow_StartFlow(getOpLockTimeOut());
		try {		
			//1:检查是否允许启动新周期（包括主动停止任务，主动删除任务）
			EXT_ThrowTerminalException();
			assertFlowActive();
			EXT_resumeAcceptNew();
			
			//2.启动第一层和独立的节点
			{
				// Snapshots of both layers, merged and deduplicated in a TreeSet.
				Set<DCoreCacheNode> allNeedRun = new TreeSet<DCoreCacheNode>();
				allNeedRun.addAll(getFirstLayerClone());
				allNeedRun.addAll(getAloneNodeClone());

				Iterator<DCoreCacheNode> itlayer = allNeedRun.iterator();
				while (itlayer.hasNext()) {
					DCoreCacheNode node = itlayer.next();
					try {
						fireTryRunOneNode(node);
					} catch (InterruptedException exp) {
						exp.printStackTrace();
						ToolUtilities.fatal("DataCoreCache", (Throwable)exp);
					}
				}
			}
		} finally {
			_opLock.unlockFlow();		
		}
	}
	/**
	 * Queues a start-condition check unless one for the same node RDN is already waiting; in that
	 * case the new start time is dropped and the waiting event keeps its own.
	 */
	public void fireCheckStartConditionEvent(DCoreCacheNode node, ManagedData psm, long lStartTime) throws InterruptedException
	{
		//先检查下是否已经存在，如果已经存在就不再添加
		List<CmnEventIntf> lstEvt = this.getCheckCondQueue().getAllWaitingEvents();
		// Matches on node RDN and event key text.
		if (!ToolUtilities.isObjectEmpty(lstEvt)) {
			for (CmnEventIntf evt : lstEvt) {
				DCoreCacheNode evtNode  = (DCoreCacheNode)evt.getParam(0);
				if (	ToolUtilities.isStringEqual(evtNode.getRDN(), node.getRDN()) 
					&&	ToolUtilities.isStringEqual(evt.getKey(), "EVT_CHECK_START_CONDITION"))
					return ;
			}
		}
		//添加新的
		getCheckCondQueue().fireEvent(new CmnEvent("EVT_CHECK_START_CONDITION", new Object[] {node, psm, lStartTime}));
	}
	/**
	 * Runs one start-condition check: waits until lStartTime, marks the node as checking, runs the
	 * condition locally or through an agent, and from the result either queues the node, re-queues
	 * the check later, or marks it failed.
	 */
	protected void OnEventCheckStartCondition(DCoreCacheNode node, ManagedData psm, long lStartTime) throws InterruptedException
	{
		EXT_ThrowTerminalException();
		EXT_ThrowRejectNewException();
		assertFlowActive();
		//先检查下时间是否已经到了
		if (lStartTime > 0 && System.currentTimeMillis() < lStartTime) {
			// Not due yet: after 100 ms the check is queued again, so a future start time is
			// polled through the queue until it passes.
			ToolUtilities.sleep(100);
			fireCheckStartConditionEvent(node, psm, lStartTime);
			touchTimeTicker();
			return ;
		}
		// The event carries a snapshot; the current cached node is used from here on.
		node = getCacheNode(node.getRDN());
		String scTrace = "";
		try {
			//更新状态
			if (!beforeSwitchStatus_CheckCondition_Start(node))
				return ;
			// On status 10 the start update is skipped, keeping the start time and messages
			// already recorded.
			int iStatus = getNodeCmbStatus(node);
			if(iStatus!=10)
				updateStatus_CheckCondition_Start(node);
			//执行start condition
			DataProcessorIntf dpi = PIMBase.getStartCondition(psm, node.getDependJob());
			// The context is built for the node's PSM by DFlowExecutor.
			TRuntimeContext rc = DFlowExecutor.preparePsmRC(this, psm, true);
			TJob_Flow job = PIMBase.getJobFlow(psm, node.getDependJob());
			String dstFlowType = PIMBase.getFlowType_ForJob(job);
			//执行并等待结果
			Object obj = null;
			RunLog runLog=null;
			{
				ToolUtilities.debug("DataCoreCache", "Begin execute start condition script : "+node.getName());
				LoadingMgr.addLoading();
				// No agent means the condition runs here through ETLRpcImpl; with an agent it runs
				// remotely through "executeJob".
				SshAgentCache.SshAgentPair agentPair = SshMasterMgr.getInstance().allocAgent(node.getAgent(), dstFlowType);
				if(agentPair==null) {
					// The RPC is destroyed in finally whether the run succeeds or throws.
					ETLRpcImpl rpc = new ETLRpcImpl(null);
					try {
						obj = DFlowEngine.executeOneETL(getPeriodic(), rpc, dpi, rc);	
						runLog = rpc.getRunningExe();
					} finally {
						rpc.destroyThis(true);
					}
				} else {
					// Remote run: the container wraps the agent's RPC and is polled in 5000 ms
					// waits until it stops running.
					RpcContainer rpc = new RpcContainer();
					try {
						ServerRPCIntf realRpc = (ServerRPCIntf) agentPair.getAgentIntf().remoteCallFunction("executeJob", getDCoreRoot(), dpi, rc);
						RpcWaiterImpl waiter = new RpcWaiterImpl();
						rpc.setRealRPC(realRpc);
						rpc.setWaiter(waiter, DFlowExecutor.Network_Retry_Times);
						EXE:{
							while(rpc.isRunning(DFlowExecutor.Network_Retry_Times)) {
								// A failed wait tries up to three times, 1000 ms apart, to
								// terminate the remote run while it still runs, then keeps the
								// throwable as result.
								try {waiter.waitSignal(5000);}catch(Throwable exp) {
									int iTry=3;
									while(iTry-->0&&rpc.isRunning(DFlowExecutor.Network_Retry_Times)) {
										rpc.terminate();
										ToolUtilities.deep_dead_sleep(1000);
									}
									obj=exp;
									break;
								}
							}
							runLog = rpc.getRunningExe(DFlowExecutor.Network_Retry_Times);
							// A throwable from the wait is kept; otherwise the remote result is
							// taken.
							if(obj==null)obj=rpc.getResult();
						}	
					} finally {
						rpc.destroyThis(true);
					}
				}
				ToolUtilities.debug("DataCoreCache", "End execute start condition script  : "+node.getName());
			}
			// Trace saved with the node's status, success or failure.
			scTrace = RunLog.formatPureTrace(runLog, false);
			//处理逻辑
			if(obj instanceof Throwable)throw (Throwable)obj;
			if(!(obj instanceof DataProviderIntf))return;//什么也不做
			// Outcome rules: null fails; a number <= 0 passes and queues the node; a positive
			// number waits that many ms, at least 10000; a Throwable or any other type fails.
			Object result = ((DataProviderIntf)obj).getTotalResult();
			if(result==null)updateStatus_Finished_WithSCTrace(node.getRDN(), false,	SrvRes.getString("Failed to check start condition"), SrvRes.getString("Something illegal was returned") + " :  NULL", null, scTrace);//失败?是null
			else if(ToolUtilities.isNumeric(result)) {//成功
				long sleepTime = ToolUtilities.getLong(result);
				// Zero or negative means the condition holds now.
				if(sleepTime<=0) {//时间到了,放入线程池
					ToolUtilities.info("DataCoreCache", "Node finish condition check and is ready to add pool : " +  node.getName());
					updateStatus_CheckCondition_OK(node, scTrace);
					EXT_ThrowTerminalException();
					getEventQueue().fireEvent(new CmnEvent("EVT_ADD_NODE_TO_POOL", new Object[] {node}));
					return ;
				} else {//时间未到，等待
					// Example: 3000 waits 10000 ms, 60000 waits 60000 ms.
					sleepTime=Math.max(10000, sleepTime);//最少睡眠10s
					updateStatus_CheckCondition_Failed(node, String.format(SrvRes.getString("CHECK_START_CONDITION_UNPASS"), sleepTime),"", scTrace);
					ToolUtilities.sleep(200);//短暂休眠，避免过多的重试
					EXT_ThrowTerminalException();
					fireCheckStartConditionEvent(node, psm, System.currentTimeMillis() + sleepTime);
					return;
				}
			} else if(result instanceof Throwable){//失败
				updateStatus_Finished_WithSCTrace(node.getRDN(), false,	SrvRes.getString("Failed to check start condition"),	ToolUtilities.getExceptionStatck((Throwable)result, true), null, scTrace);
			}else {//其他类型，失败
				updateStatus_Finished_WithSCTrace(node.getRDN(), false,	SrvRes.getString("Failed to check start condition"), SrvRes.getString("Something illegal was returned") + " :  " + result.getClass().getSimpleName()+"\n"+ToolUtilities.logString(result, true), null, scTrace);
			}
		} catch(java.lang.Throwable exp) {
			// Interrupts and runtime terminations mark the node terminated; any other failure
			// marks it finished with failure and is logged.
			if(ToolUtilities.isCausedBy(exp,InterruptedException.class)||ToolUtilities.isCausedBy(exp,DFCRuntimeTerminateException.class))
					updateStatus_Terminated(node.getRDN(), SrvRes.getString("Interrupted condition checking"), ToolUtilities.getExceptionStatck(exp), scTrace);
			else {
				updateStatus_Finished(node.getRDN(), 
					false,
					SrvRes.getString("Failed to check start condition"),
					ToolUtilities.getExceptionStatck(exp, true),scTrace);
			ToolUtilities.error("DataCoreCache", "Failed in OnEventCheckStartCondition : "+node.getName()+"("+node.getRDN()+")"+"\n" + node, exp);
			}
		}
	}
	//扔到执行队列中
	protected void OnEventAddNode2Pool(DCoreCacheNode node)
	{
		// These checks throw before the try, so the listener gets the exception and the node's
		// status stays unchanged.
		EXT_ThrowTerminalException();
		assertFlowActive();
		StringLock.LockObject lock=null;
		try {
			// Node re-read under its lock so status and queueing see the current cache entry.
			lock = this._RDNLock.lockDN(node.getRDN());
			node = getCacheNode(node.getRDN());
			// Only combined status 8, 9 or 10 may be queued; status 3 means already pooled and is
			// skipped silently.
			if(!beforeSwitchStatus_AddinPool(node))return ;
			node.setCacheCmdUUID(ToolUtilities.allockUUID());//执行前切换，这样外部插入队列能够知道是开始执行
			EXT_addNode2RunPool(node);
		} catch(Throwable exp) {
			ToolUtilities.error("Failed to add pool in OnEventTryRunOneNode",exp);
			// A failed hand-over marks the node finished with failure so it doesn't stay waiting.
			updateStatus_Finished(node.getRDN(), 
					false,
					SrvRes.getString("Failed to add node to thread pool")+" : "+node.getName(),
					ToolUtilities.getExceptionStatck(exp,false));
			return ;
		} finally {
			StringLock.unlock(lock);			
		}
	}
	
	/*
	尝试运行，不会排队
	*/
	protected void OnEventTryRunOneNode(DCoreCacheNode node)
	{
		// Event-thread entry: failures are logged with the flow summary, statistics and current
		// lock holder instead of being thrown into the queue.
		try{
			tryRunOneNode(node);
		} catch(java.lang.Throwable exp) {
			String st = "";
			try{
			DCoreStastic stastic = queryStastic();
			st = "\n==== Stastic ====\n"+stastic;
			}catch(Throwable err) {
			}
			// Empty when no flow lock is held.
			String sLock=_opLock.peekFlowLockMsg();
			if(!ToolUtilities.isStringEmpty(sLock))sLock = "\n==== Lock ====\n"+sLock;
			ToolUtilities.error("DataCoreCache", "Failed in OnEventTryRunOneNode : \n"+ printString()+st+sLock, exp);	
		}
	}
	/**
	 * Messages of flow locks as reported by _opLock.
	 */
	public ArrayList<String> getAllLockFlowMsg()
	{
		return _opLock.getAllLockFlowMsg();
	}
	public Thread getLockedThread()
	{
		return _opLock.getLockedThread();
	}
	
	/**
	 * Decides for one node: if not ready for its successors, queues it (directly or through its
	 * start condition) when its sources allow; if ready, fires each target so they get the same
	 * check.
	 */
	protected void tryRunOneNode(final DCoreCacheNode nd) throws TimeoutException, McException, RemoteException, InterruptedException {
		DCoreCacheNode node = nd;
		if (node == null)
			return;
		//1.检测是否允许接受新的，因为我们这里要开始往队列中插入新的任务
		EXT_ThrowTerminalException();
		EXT_ThrowRejectNewException();
		assertFlowActive();

		StringLock.LockObject lock=null;
		try {
			// Node re-read under its RDN lock; the checks below see one consistent state.
			lock = _RDNLock.lockDN(node.getRDN());
			node = getCacheNode(node.getRDN());
			try {
				// A plugin may veto the node; a plugin failure is logged and the node is treated
				// as runnable.
				if(!SysPluginMgr.newInstance(FlowHook.class).isNodeRunnable(getDCoreRoot(), node))return;
			}catch(Throwable exp) {exp.printStackTrace();ToolUtilities.fatal("DataCoreCache", exp);}
			// 3:Check运行状态，是否可以直接跳过
			int iStatus = DCorePeriodic.calculateCombinStatus(node, getOpTimeMill());
			// Combined status 2 is left alone.
			if (iStatus == 2) {
				return ;
			}
			//4.还没有完成，自不必说
			if (!node.isReadyToNextNode(getOpTimeMill())) {
				// 5:检测是否有其他任务没有完成
				if (isIgnoreRelation() || isAllSourceFinished(getOpTimeMill(), node)) {
					LoadingMgr.addLoading();
					// Only combined status 8 or 9 starts; other statuses mean the node is already
					// in some later stage.
					boolean isCanRunThis = iStatus == 9 || iStatus == 8 ; 
					if (!isCanRunThis) {
						return;
					}
				} else {
					return;
				}
				//添加到线程池
				if (EXT_isNodeInPool(node))  {
					// A node found in the pool but not in status 3 or 4 is logged and its status
					// set to run status 3 without the pooling check, matching the pool.
					if(3 != iStatus && 4 != iStatus ) {
						CmnRunnable runn = null;
						if(hasExecutor())runn = getExecutor().getQueueCache().findRunnInQueues(node.getRDN());
						ToolUtilities.error("DataCoreCache", "Some node is in pool but status is not pooling or running. Status="+iStatus+"\nNode="+node.getRDN()+", "+node+"\nRunnable="+runn+"\nFLow optime="+ToolUtilities.time2String(getOpTimeMill()));
						// false skips the requirement that the node already be pooling.
						updateStatus_StartRun(node, false);
					}
					return;
				}
				//6:检测Start_condition，是否需要，需要就加入带beginTime的Queue
				boolean hasStartCondition = node.hasStartCondition();
				// -1 makes the check due immediately.
				if (hasStartCondition ) {
					ManagedData psm = mdaMgr.getInstance().getMo(node.getDependenceRDN());
					fireCheckStartConditionEvent(node, psm, -1);
					return;
				}
				// Hand-over goes through the queue so the pool add runs on the event thread under
				// the node's lock.
				getEventQueue().fireEvent(new CmnEvent("EVT_ADD_NODE_TO_POOL", 
				new Object[] {node}));
			} else {
				//后续节点
				if (hasTarget(node.getRDN())) {
					// Each target is re-checked by its own tryRunOneNode, which waits until all
					// its sources are ready.
					List<DCoreCacheNode> targets = getTargetNodes(node.getRDN());
					Iterator<DCoreCacheNode> itTarget = targets.iterator();
					while (itTarget.hasNext()) {
						DCoreCacheNode nextNode = itTarget.next();
						// 触发后继任务启动
						fireTryRunOneNode(nextNode);
					}
				}
			}
		} finally {
			StringLock.unlock(lock);
		}
	}

	/**
	 * Answered from the statistics; reloadStasticInfo and the cache add/remove calls keep it
	 * current.
	 */
	public boolean isCurrentRunning() throws TimeoutException {
		return _statusStastic.isRunning();
	}

	public boolean isCurrentRunning_ForceTerminate() throws TimeoutException {
		// Any start in progress, executor activity or pending event in either queue counts as
		// running.
		if(isStartingRunOnePeriodic()||EXT_isCurrentRunning()||getEventQueue().getEventCount()>0||getCheckCondQueue().getEventCount()>0)return true;
		// Walks from the first-layer and alone nodes through finished nodes to find one still
		// shown as running.
		Set<DCoreCacheNode> setCheck = new TreeSet<DCoreCacheNode>();
		setCheck.addAll(this.getFirstLayerClone());
		setCheck.addAll(this.getAloneNodeClone());
		// Nodes shown as running or pooling but missing from the executor's pool are marked
		// terminated during the walk.
		for(DCoreCacheNode node:setCheck)
			if(checkNodeRunning_ForceTerminate(node, true))return true;
		return false;
	}

	/**
	 * True when the flow is idle, active, past a one-minute gap for scheduled flows, passes its
	 * start script, and all counted nodes are in status 5 or 7.
	 */
	public boolean isReadyToSwitchPeriodic() throws TimeoutException {
		//1.如果有任务在运行，那么不需要切换了
		if (isCurrentRunning())return false;
		//2.如果Flow不可用了，那么不允许切换
		if (!getDCoreRoot().isActive())return false;
		//3.如果是计划任务，距上次运行至少间隔1分钟
		if (this.getDCoreRoot().isScheduledFlow()) {
			// Example: op time 10:00 means no switch before 10:01.
			long lastOpTime = getOpTimeMill();
			long newOpTime = 60000 + lastOpTime;
			if (newOpTime > System.currentTimeMillis()) {
				return false;
			}
		}
		//4.检查启动条件
		boolean isForceSwitch = false;
		// ForceFlowSwitchPeriod from the start script skips the node checks.
		try {
			if (!checkStartCondition())return false;
		} catch (ForceFlowSwitchPeriod forceSwitch) {
			isForceSwitch = true;
		}
		//5:强制切换，那么不需要剩下的条件了
		if(isForceSwitch)return true;
		//6:检测所有任务是否都完成
		List<DCoreCacheNode> allNodes = getAllCachedNodes();
		// When the plugin says so, a node in status 7 also removes all its downstream nodes from
		// the count.
		boolean ignoreAll = SysPluginMgr.newInstance(FlowHook.class).isIgnoreAllFollowedNode(getDCoreRoot());
		// The loop walks a copy because allNodes is modified inside it.
		List<DCoreCacheNode> allNodeClone = new ArrayList<DCoreCacheNode>(allNodes);
		Iterator<DCoreCacheNode> itNode = allNodeClone.iterator();
		while (itNode.hasNext()) {
			DCoreCacheNode oneNode = itNode.next();
			int iStatus = getNodeCmbStatus(oneNode);
			// Only status-7 nodes are removed here; with ignoreAll their downstream nodes go too.
			if(iStatus == 7) {
				if(ignoreAll)
					removeNodeFromCollection(allNodes, oneNode);
				else
					allNodes.remove(oneNode);
			}
		}
		
		// Every remaining node must be in status 5 or 7.
		Iterator<DCoreCacheNode> itNode1 = allNodes.iterator();
		while (itNode1.hasNext()) {
			DCoreCacheNode oneNode = itNode1.next();

			int iStatus = getNodeCmbStatus(oneNode);
			// A single node in another status blocks the switch.
			if (iStatus != 5&&iStatus != 7)
				return false;
		}
		return true;
	}

	/**
	 * Removes rmNode and all its downstream nodes; List.remove drops the first equal entry per
	 * call.
	 */
	protected void removeNodeFromCollection(List<DCoreCacheNode> allNodes, DCoreCacheNode rmNode)
	{
		allNodes.remove(rmNode);
		if (hasTarget(rmNode.getRDN())) {
			for (DCoreCacheNode childNode : getTargetNodes(rmNode.getRDN())) {
				removeNodeFromCollection(allNodes, childNode);
			}
		}
	}
	/**
	 * Runs the flow's start script, if any, and records its outcome on the root: true and code 1
	 * on success, false with code 3 for IgnoreAndWait or 2 for other failures; a forced switch is
	 * recorded as 4 and rethrown.
	 */
	public boolean checkStartCondition() throws ForceFlowSwitchPeriod {
		long lStartTime = System.currentTimeMillis();
		String scTrace = null;// 检查Start condition
		try {
			// An empty script is accepted without recording anything.
			String startCond = this.getDCoreRoot().getStartScript();
			if (ToolUtilities.isStringEmpty(startCond)) {
				return true;// 没有定义，默认OK
			}
			// The script text is parsed as a TJob configuration.
			PureXmlDPILoader loader = new PureXmlDPILoader();
			TJob job = (TJob) loader.loadOneConfig(startCond);
			Object ret = null;
			RunLog runLog = null;
				ETLRpcImpl rpc = new ETLRpcImpl(null);
				try {
					DFlowEngine.getInstance();
					// Runs locally through a fresh ETLRpcImpl destroyed in finally.
					ret = DFlowEngine.executeOneETL(getPeriodic(), rpc, job, 
					prepareFlowRootRC(new TRuntimeContext(),getDCoreRoot(), dfcImpl.getInstance()));
					runLog = rpc.getRunningExe();
				} finally {
					rpc.destroyThis(true);
				}
				scTrace = RunLog.formatPureTrace(runLog);
			// A returned Throwable is handled like a thrown one.
			if (ret != null && ret instanceof Throwable) {
				throw (Throwable) ret;
			}
			long lEndTime = System.currentTimeMillis();
			// Success also clears the stored error message.
			saveFlowRunStatus(lStartTime, lEndTime, 1, "", scTrace);
			return true;
		} catch (java.lang.Throwable err) {
			// Rethrown as a new instance so isReadyToSwitchPeriodic can catch it directly.
			if(ToolUtilities.isCausedBy(err, ForceFlowSwitchPeriod.class)) {
				long lEndTime = System.currentTimeMillis();
				saveFlowRunStatus(lStartTime, lEndTime, 4,
						SrvRes.getString("User force switch ignore system condition"), scTrace);
				throw new ForceFlowSwitchPeriod();
			}
			
			// IgnoreAndWait means wait for the next check instead of failing.
			TTerminatedException termExp = TTerminatedException.getTerminateException(err);
			if(termExp != null && termExp instanceof IgnoreAndWaitException ) {
				long lEndTime = System.currentTimeMillis();
				saveFlowRunStatus(lStartTime, lEndTime, 3,
						SrvRes.getString(termExp.getMessage()),scTrace);
				return false; //不再排队执行,等下次任务
			}
			// Any other failure stores the stack text as message.
			long lEndTime = System.currentTimeMillis();
			saveFlowRunStatus(lStartTime, lEndTime, 2,
					ToolUtilities.getExceptionStatck(err, true),scTrace);
			return false;
		}
	}
	/**
	 * True when this node and every node downstream finished successfully or with ignored failure
	 * at the flow's op time; a node whose last run failed without ignore stops the walk.
	 */
	public boolean isReadyToSwitchPeriodic(DCoreCacheNode node) 
	{
		//1.检测任务本身是否运行完成，包含忽略的
		if (!node.isRunFinished(getOpTimeMill()))return false;
		//2.检测OK，或者是忽略
		if (!node.isLastRunOKIncludeIgnore()) {
			if(node.isLastRunIgnoreFail()) {
				return true;
			} else
				return false;
		}
		//3.检测后续操作都完成
		if (hasTarget(node.getRDN())) {
			for (DCoreCacheNode target : getTargetNodes(node.getRDN())) {
				if (!isReadyToSwitchPeriodic(target))return false;
			}
		}
		return true;
	}
	
	/**
	 * Puts flow time, app op time, periodic, root, a server wrapper and the flow IO config into rc
	 * as global params; with a null rc or root, rc is returned as it is.
	 */
	public static TRuntimeContext prepareFlowRootRC(TRuntimeContext rc, DCoreRoot coreRoot, dfcIntf dfcintf) throws IOException
	{
		if (rc != null&&coreRoot != null) {
			rc.putGlobalParam("$flow_time$", coreRoot.getOpTime());//流程运行时间点
			rc.putGlobalParam("$op_time$", coreRoot.getAppOpTime());//当前应用运行时间点
			rc.putGlobalParam("$period$", coreRoot.getPeriodic());//流程运行周期
			rc.putGlobalParam("$flow$", coreRoot);
			rc.putGlobalParam("$dfc$", new DfcServerWrapper(dfcintf));
			//赋值conf
			CmpIOConf ioConf = coreRoot.getFlowIOConfig();
			// The IO config is set even if null.
			rc.putGlobalParam("$FLOW_IO_CONF$", ioConf);
			return rc;
		}
		return rc;
	}
	/**
	 * Instance form using this cache's root and the server instance.
	 */
	public TRuntimeContext prepareFlowRootRC(TRuntimeContext rc) throws IOException
	{
		return prepareFlowRootRC(rc, getDCoreRoot(), dfcImpl.getInstance());
	}

    /**
     * True when the node, or a node downstream of a node in status 5 or 7, is in status 3, 4 or
     * 10; with blForceTerminate, such a node missing from the executor's pool is marked terminated
     * and still counted as running.
     */
    protected boolean checkNodeRunning_ForceTerminate(DCoreCacheNode node, boolean blForceTerminate) throws TimeoutException
    {
        if (node == null)
        {
            return false;
        }

        // Status read without locks; the caller only needs a snapshot.
        int iStatus = getNodeCmbStatus(node);
        if (iStatus == 3
                || iStatus == 4
                || iStatus == 10)
        {
            // A node still in the pool is left to the executor.
            if (blForceTerminate && !EXT_isNodeInPool(node))
            {
                try
                {
                    String s = "Save some dirty data is not in pool but status is running or pooling. Now will force terminate it : " + node.getRDN() + ", Flow=" + getName() + "\n" + node;
                    ToolUtilities.warning("DataCoreCache", s);
                    updateStatus_Terminated(node.getRDN(), SrvRes.getString("Is terminated and removed from worker pool"),
                                            s,
                                            "");
                } catch (Throwable err)
                {
                    // The node was deleted in the meantime, so it no longer counts as running.
                    if (ToolUtilities.isCausedBy(err, McNotFoundException.class))
                    {
                        return false;
                    } else
                    {
                        ToolUtilities.error("DataCoreCache", err);
                    }
                }
            }
            return true;
        } else if (5 == iStatus
                   || 7 == iStatus)
        {
            // Finished nodes pass the check on to their targets.
            if (hasTarget(node.getRDN()))
            {
                List<DCoreCacheNode> targets = getTargetNodes(node.getRDN());
                Iterator<DCoreCacheNode> itTarget = targets.iterator();
                while (itTarget.hasNext())
                {
                    DCoreCacheNode nextNode = itTarget.next();
                    if (checkNodeRunning_ForceTerminate(nextNode, blForceTerminate))
                    {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Every connection opened here carries this property so CoreMoDeleteListener can tell deletes
     * that this class already handles.
     */
    public static MDMgrConn getMoMgr() throws McValidationException
    {
        LoadingMgr.addLoading();
        MDMgrConn conn = new MDMgrConn();
        // Property name and value are both the DCORE_CACHE_SOURCE text.
        conn.setProperty("DCORE_CACHE_SOURCE", "DCORE_CACHE_SOURCE");
        return conn;
    }

    /**
     * Rollback failures are logged only, so callers can rethrow the original error.
     */
    public static void rollback(MDMgrConn conn)
    {
        try
        {
            if (conn != null)
            {
                conn.rollback();
            }
        } catch (Throwable exp)
        {
            ToolUtilities.fatal("DataCoreCache", exp);
        }
    }

    /**
     * True only for connections marked by getMoMgr.
     */
    public static boolean isDCoreCacheMoMgr(MDMgrConn conn)
    {
        if (conn == null)
        {
            return false;
        }
        String sV = ToolUtilities.getString(conn.getProperty("DCORE_CACHE_SOURCE"), "");
        if (ToolUtilities.isStringEmpty(sV))
        {
            return false;
        }
        return ToolUtilities.isStringEqual(sV, "DCORE_CACHE_SOURCE");
    }

    /**
     * Null-safe close used in finally blocks.
     */
    public static void closeMoConn(MDMgrConn trans)
    {
        if (trans != null)
        {
            trans.close();
        }
    }
    /**
     * Guarded by _lockRoot; replaced on every save by setCoreRoot.
     */
    protected DCoreRoot _rootDCoreMo = null;
    /**
     * Copy of the root's ignore-relation flag, readable without the lock.
     */
    volatile boolean _isIgnoreRelation=false;
    /**
     * Guards _rootDCoreMo and _isIgnoreRelation.
     */
    protected ReentrantLock _lockRoot = new ReentrantLock();

    /**
     *
     * @param rootMo
     * @param isRenewStastic：是否需要重新统计,如果只是 root Mo 变了, 不需要重新统计
     */
    protected void setCoreRoot(DCoreRoot rootMo, boolean isRenewStastic)
    {
        // Root and flag change together under _lockRoot; periodic and statistics change under this
        // object's monitor.
        _lockRoot.lock();
        try
        {
            this._rootDCoreMo = rootMo;
            _isIgnoreRelation=this._rootDCoreMo.isIgnoreRelation();
        } finally
        {
            _lockRoot.unlock();
        }
        
        // With isRenewStastic false an existing statistics object is required; the constructor
        // passes true to create the first one.
        synchronized (this)
        {
            this.periodic = rootMo.getPeriodic();
            if (isRenewStastic)
            {
                _statusStastic = new DCoreStastic(rootMo);
            } else
            {
                // Keeps the counts and only points them at the new root.
                _statusStastic.setFlowMo(rootMo);
            }
        }
    }

    /**
     * Returned unlocked; callers clone it before editing.
     */
    public DCoreRoot getDCoreRoot()
    {
        _lockRoot.lock();
        try
        {
            return this._rootDCoreMo;
        } finally
        {
            _lockRoot.unlock();
        }
    }

    /**
     * 不需要 lock RDN
     *
     * @param mo
     * @return
     * @throws McException
     */
    public ManagedData createDCoreMO(DCoreBase mo) throws McException
    {
        // Default keeps version checking on.
        return createDCoreMO(mo, false);
    }

    /**
     * 不需要 lock RDN
     *
     * @param mo
     * @param ignoreVersion
     * @return
     * @throws McException
     */
    public ManagedData createDCoreMO(DCoreBase mo, boolean ignoreVersion) throws McException
    {
        // Only DCorePool objects are created; anything else returns null.
        if (mo == null || (mo instanceof DCorePool) == false)
        {
            return null;
        }
        // An empty parent DN places the node directly below the flow root.
        if (ToolUtilities.isStringEmpty(mo.getPDN()))
        {
            mo.setPDN(getDCoreRoot().getDN());
        }
        MDMgrConn conn = getMoMgr();
        // ignoreVersion turns off the store's version check for this connection.
        conn.setVersionEnable(!ignoreVersion);
        try
        {
            // New nodes start with a reset status at the flow's current op and app op time.
            mo.resetRunStatus();
            mo.setOpTime(getOpTimeMill());
            mo.setAppOptime(getAppOptimeMill());
            DCoreBase newMo = (DCoreBase) conn.createMO(mo);
            // The cache is updated before commit; a failure after this point rolls back the store.
            OnCreateCoreMos(newMo);
            conn.commit();
            return newMo;
        } catch (Throwable err)
        {
            // Rolled back and rethrown wrapped in McException.
            rollback(conn);
            throw new McException(err);
        } finally
        {
            closeMoConn(conn);
        }
    }

    /**
     * 更新一个Node的状态
     *
     * @param mo
     * @return
     * @throws McException
     */
    public ManagedData updateDCoreMoStatus(DCoreBase mo) throws McException
    {
        // Status updates default to ignoring the version check.
        return updateDCoreMoStatus(mo, true);
    }

    /**
     * 更新一个Node的状态
     *
     * @param mo
     * @param ignoreVersion
     * @return
     * @throws McException
     */
    public ManagedData updateDCoreMoStatus(DCoreBase mo, boolean ignoreVersion) throws McException
    {
        // Status updates are ordinary updates with automatic op time stamping.
        return updateDCoreMo(mo, ignoreVersion);
    }

    /**
     * 需要 lock RDN
     *
     * @param mo
     * @return
     * @throws McException
     */
    public ManagedData updateDCoreMo(DCoreBase mo, boolean ignoreVersion) throws McException
    {
        // Stamps the flow's op times by default.
        return updateDCoreMo(mo, ignoreVersion, true);
    }

    /**
     * 需要 lock RDN
     *
     * @param mo
     * @param ignoreVersion
     * @param autoUpdateOptime 是否需要用核心更新当前的 Opttime 和 AppOptime
     * @return
     * @throws McException
     */
    public ManagedData updateDCoreMo(DCoreBase mo, boolean ignoreVersion, boolean autoUpdateOptime) throws McException
    {
        // Stores one node update and mirrors it into the cache with the previous object for
        // comparison; returns the stored copy.
        assertNotDestroyed();
        MDMgrConn trans = null;
        DCoreBase orgMo = null;
        StringLock.LockObject lock = null;
        try
        {
            trans = getMoMgr();
            trans.setVersionEnable(!ignoreVersion);
            // The node's RDN lock spans read, update, commit and cache update.
            lock = _RDNLock.lockDN(mo.getRDN());
            try
            {
                // The stored previous version is what OnUpdateCoreMos compares against.
                orgMo = (DCoreBase) trans.getMO(mo.getRDN());
            } catch (McNotFoundException notExist)
            {
                ToolUtilities.warning("DataCoreCache", "Try to update unexisted DCore mo : " + mo + "\n" + notExist);
                // A node gone from the store is also dropped from the cache, and null is returned.
                deleteDCoreMo(mo.getRDN());
                return null;
            }
            // Op times are replaced only when the stored previous object differs from the flow's;
            // the caller's values are kept otherwise.
            if (autoUpdateOptime)
            {
                if (orgMo.getOpTimeMill() != getOpTimeMill())
                {
                    mo.setOpTime(getOpTimeMill());
                }
                if (orgMo.getAppOptimeMill() != getAppOptimeMill())
                {
                    mo.setAppOptime(getAppOptimeMill());
                }
            }

            //自动更新状态发生变化的时间
            if (orgMo.getRunStatus() != mo.getRunStatus())
            {
                // Changes of run status are time-stamped automatically.
                mo.setLastRunStatusChangeTime(System.currentTimeMillis());
            }

            //update
            trans.updateMO(mo);
            // Re-read before commit so the cache holds what the store holds.
            DCoreBase newMo = (DCoreBase) trans.getMOClone(mo.getRDN());
            trans.commit();
            // Runs after commit and may trigger successors.
            OnUpdateCoreMos(newMo, orgMo);
            return newMo;
        } catch (Throwable err)
        {
            ToolUtilities.fatal("DataCoreCache", "Failed to update core MO : " + mo, err);
            try
            {
                rollback(trans);
            } catch (Throwable err2)
            {
                ToolUtilities.fatal("DataCoreCache", "Failed to rollback update core MO : " + mo, err2);
            }
            // Failures are also reported as a system error with both versions of the node.
            SysErrMgr.getInstance().reportError(new SystemError_CorePoolStatus(orgMo, mo, getDCoreRoot(), err));
            throw new McException(err);
        } finally
        {
            StringLock.unlock(lock);
            closeMoConn(trans);
        }
    }

    /**
     * Builds a new object from the cached node for a status edit; a failure is reported as a
     * system error and rethrown unchecked.
     */
    public DCoreBase getCachedMoForUpdateStatus(String nodeRDN)
    {
        try
        {
            return getCachedMoClone(nodeRDN);
        } catch (Throwable err)
        {
            DCoreCacheNode node = getCacheNode(nodeRDN);
            SysErrMgr.getInstance().reportError(new SystemError_CorePoolStatus(node, getDCoreRoot(), err));
            // throwRuntimeException throws, so the return below is reached only if it doesn't.
            ToolUtilities.throwRuntimeException(err);
        }
        return null;
    }

    /**
     * Any lookup failure returns null.
     */
    public ManagedData getMO(String sRDN)
    {
        MDMgrConn trans = null;
        try
        {
            trans = getMoMgr();
            return trans.getMOWithRef(sRDN);
        } catch (Exception exp)
        {
            return null;
        } finally
        {
            closeMoConn(trans);
        }
    }

    /**
     * Same lookup, failing loudly with the RDN in the message.
     */
    public ManagedData getMO_WithException(String sRDN)
    {
        MDMgrConn trans = null;
        try
        {
            trans = getMoMgr();
            return trans.getMOWithRef(sRDN);
        } catch (Exception err)
        {
            throw new RuntimeException("Failed to get MO : " + sRDN, err);
        } finally
        {
            closeMoConn(trans);
        }
    }

    /**
     * 需要 lock RDN
     *
     * @param srdn
     * @throws McException
     */
    public void deleteDCoreMo(String srdn) throws McException
    {
        // Version checking stays on by default.
        deleteDCoreMo(srdn, false);
    }

    /**
     * 需要 lock RDN
     *
     * @param srdn
     * @param ignoreVersion
     * @throws McException
     */
    public void deleteDCoreMo(String srdn, boolean ignoreVersion) throws McException
    {
        // Deletes the stored node if present and always removes it from the cache.
        MDMgrConn trans = getMoMgr();
        trans.setVersionEnable(!ignoreVersion);
        StringLock.LockObject lock = null;
        try
        {
            lock = _RDNLock.lockDN(srdn);
            // Read through a separate connection; null means the store has no such node.
            DCoreBase coreMo = (DCoreBase) getMO(srdn);
            if (coreMo != null)
            {
                trans.deleteMO(srdn);
            }
            // Runs even when the node was not stored, so a stale cache entry is dropped.
            OnDeleteCoreMos(srdn);
            trans.commit();
        } catch (Throwable err)
        {
            rollback(trans);
            throw new McException(err);
        } finally
        {
            StringLock.unlock(lock);
            closeMoConn(trans);
        }
    }
    /**
     * When set, checkDeadCycle accepts every new relation.
     */
    volatile boolean ignoreDeadCycleCheck = false;

    public void setIgnoreDeadCycleCheck(boolean ignore)
    {
        ignoreDeadCycleCheck = ignore;
    }

    /**
     * Adding sSource→sTarget would close a cycle if sTarget is already upstream of sSource; walks
     * upstream from sSource and throws DeadCycleException with the route of names when sTarget is
     * reached.
     */
    public void checkDeadCycle(ProgressControllerFEIntf prog, String sSource, String sTarget, List<String> lstCheckRoute) throws McValidationException, McException, DeadCycleException
    {
        if (ignoreDeadCycleCheck)
        {
            return;
        }
        ProgressCtrlUtil.assertCancel(prog);

        if (lstCheckRoute == null)
        {
            lstCheckRoute = new ArrayList<String>();
        }

        // Example: with A→B and B→C, adding C→A walks C, B, A and throws with route A, B, C, A.
        if (ToolUtilities.compareString(sSource, sTarget) == 0)
        {
            lstCheckRoute.add(0, sSource);
            List<String> lstDesc=new ArrayList<>();
            for (String srdn : lstCheckRoute)
            {
                DCoreCacheNode node = getCacheNode(srdn);
                if (node == null)
                {
                    lstDesc.add(srdn);
                } else
                {
                    lstDesc.add(node.getName());
                }
            }
            // The first node is appended again so the route reads as a closed loop.
            lstDesc.add(lstDesc.get(0));
            throw new DeadCycleException(SrvRes.getString("Found dead cycle of")+" \"" + lstDesc.get(0) + "\"",lstDesc);
        }

        //在 checkRoute 前添加当前 sSource, 再沿 sSource 的来源节点递归检查是否到达 sTarget
        Set<String> setSofS = _relCache.getSource(sSource);
        // No sources, no further upstream path.
        if (ToolUtilities.isCollectionEmpty(setSofS))
        {
            return;
        }
        lstCheckRoute.add(0, sSource);
        for (String sos : setSofS)
        {
            // Each branch gets its own copy so sibling routes don't mix.
            List<String> subRoute = new ArrayList<String>(lstCheckRoute);
            checkDeadCycle(prog, sos, sTarget, subRoute);
        }
    }

    /**
     * Imports a stored status into the matching node of dstFlow, found from the pool name's GUID
     * and job; does nothing if no such node exists.
     */
    public static void importCoreStatus(DCoreRoot dstFlow, DCorePool xmlMo) throws Exception
    {
        // GUID and job name are parsed from the pool name.
        String guid = PIMBase.getGuidByPoolName(xmlMo.getName());
        String jobName = PIMBase.getJobNameByPoolName(xmlMo.getName());
        String psmRDN = mdaMgr.getInstance().getPSMRdnByGUID(guid);
        DCoreCacheNode coreNode = mdaMgr.getInstance().getCoreOfPsm(dstFlow, jobName, psmRDN);
        if (coreNode == null)
        {
            return;
        }
        // The target flow must be stopped.
        DCoreCache coreCache = FlowMgr.getInstance().getJobCache(dstFlow.getRDN());
        coreCache.assertCurrentStopped();
        coreCache.importNodeStatus(coreNode.getRDN(), xmlMo);
    }

    /**
     * Takes over priority and run status from an imported object, or resets the node when the
     * imported status is one that can't be taken over.
     */
    public void importNodeStatus(String nodeRDN, DCoreBase xmlMo)
    {
        StringLock.LockObject lock = null;
        try
        {
            lock = _RDNLock.lockDN(nodeRDN);
            assertCurrentStopped();
            // Priority is applied even if the status is then reset.
            if (getCacheNode(nodeRDN).getPriority() != xmlMo.getPriority())
            {
                updatePool_Priority(nodeRDN, xmlMo.getPriority());
            }
            // Status computed at the imported object's own op time.
            int cmbStatus = DCorePeriodic.calculateCombinStatus(xmlMo, xmlMo.getOpTimeMill());
            //这些组合状态不导入, 直接重置节点
            if (cmbStatus == 10 || cmbStatus == 3 || cmbStatus == 4 || cmbStatus == 9 || cmbStatus == 1
                    || cmbStatus == -1)
            {
                updateStatus_Reset(getCacheNode(nodeRDN), true);
                return;
            }
            // Run-status fields are copied onto a new object of the cached node; other fields
            // stay.
            DCoreBase orgMo = getCachedMoClone(nodeRDN);
            orgMo.setOpTime(xmlMo.getOpTimeMill());
            orgMo.setAppOptime(xmlMo.getAppOptimeMill());
            orgMo.setRunStatus(xmlMo.getRunStatus());
            orgMo.setLastRunFinishTime(xmlMo.getLastRunFinishTime());
            orgMo.setLastRunStatusChangeTime(xmlMo.getLastRunStatusChangeTime());
            orgMo.setLastRunStartTime(xmlMo.getLastRunStartTime());
            orgMo.setLastRunResult(xmlMo.getLastRunResult());
            orgMo.setLastErrorMsg(xmlMo.getLastErrorMsg());
            orgMo.setLastErrorDetail(xmlMo.getLastErrorDetail());
            orgMo.setLastTrace(xmlMo.getLastTrace());
            orgMo.setStartConditionTrace(xmlMo.getStartConditionTrace());
            // Goes through updateDCoreMo, which replaces the imported op times only when the
            // stored object's differ from the flow's.
            updateDCoreMoStatus(orgMo);
        } catch (Exception exp)
        {
            ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
            throw new RuntimeException(exp);
        } finally
        {
            StringLock.unlock(lock);
        }
    }

    /**
     * Without progress reporting.
     */
    public ManagedData importDCoreRelation(SimpleDCoreRelation relation, boolean blRemove, boolean ignoreVersion) throws Exception
    {
        return importDCoreRelation(null, relation, blRemove, ignoreVersion);
    }

    /**
     * Failures are dropped when either end is a copy, otherwise rethrown.
     */
    public ManagedData importDCoreRelation(ProgressControllerFEIntf prog, SimpleDCoreRelation relation, boolean blRemove, boolean ignoreVersion) throws Exception
    {
        try
        {
            return _importDCoreRelation(prog, relation, blRemove, ignoreVersion);
        } catch (Throwable err)
        {
            // Copy ends return null instead of failing.
            if (relation.isSrcCopy() || relation.isDstCopy())
            {
                return null;
            } else
            {
                ToolUtilities.throwException(err);
            }
        }
        return null;
    }

    /**
     * Adds or removes the link described by GUIDs and jobs, creating or deleting nodes as needed.
     */
    public ManagedData _importDCoreRelation(ProgressControllerFEIntf prog, SimpleDCoreRelation relation, boolean blRemove, boolean ignoreVersion) throws Exception
    {
        // Only relations of the same periodic are accepted.
        if (getPeriodic().equals(relation.getPeriodic()) == false)
        {
            //周期不一样的核心数据,因此不允许导入
            throw new Exception("Periodic is not matched");
        }

        // A GUID without a PSM gives an empty RDN; only the source PSM is required.
        String srcPSM = com.telrito.dfc.mgr.mdaMgr.getInstance().getPSMRdnByGUID(relation.getSrcGUID());
        String dstPSM = com.telrito.dfc.mgr.mdaMgr.getInstance().getPSMRdnByGUID(relation.getDstGUID());

        if (ToolUtilities.isStringEmpty(srcPSM))
        {
            throw new Exception(SrvRes.getString("Can not find PSM") + " : " + relation.getSrcGUID());
        }
        DCoreCacheNode srcCoreNode = null;
        DCoreCacheNode dstCoreNode = null;

        srcCoreNode = com.telrito.dfc.mgr.mdaMgr.getInstance().getCoreOfPsm(getDCoreRoot(), relation.getSrcJob(), srcPSM);
        // A missing target PSM leaves dstCoreNode null.
        if (dstPSM != null)
        {
            dstCoreNode = com.telrito.dfc.mgr.mdaMgr.getInstance().getCoreOfPsm(getDCoreRoot(), relation.getDstJob(), dstPSM);
        }

        // Removal deletes the link if both nodes exist and then any end left without relations.
        if (blRemove)
        {
            //移除
            if (srcCoreNode == null || dstCoreNode == null)
            {
                // continue to remove single node
            } else
            {
                String srcPoolRDN = srcCoreNode.getRDN();
                String dstPoolRDN = dstCoreNode.getRDN();
                deleteDCoreRelation(srcPoolRDN, dstPoolRDN, ignoreVersion);
            }
            // A node still linked elsewhere is kept.
            if (srcCoreNode != null)
            {
                String srcPoolRDN = srcCoreNode.getRDN();
                if (_relCache.hasSource(srcPoolRDN) == false && _relCache.hasTarget(srcPoolRDN) == false)
                {
                    deleteDCoreMo(srcPoolRDN, ignoreVersion);
                }
            }
            if (dstCoreNode != null)
            {
                String dstPoolRDN = dstCoreNode.getRDN();
                if (_relCache.hasSource(dstPoolRDN) == false && _relCache.hasTarget(dstPoolRDN) == false)
                {
                    deleteDCoreMo(dstPoolRDN, ignoreVersion);
                }
            }
            return null;
        }

        //新增
        String srcPoolRDN = null;
        // A missing source node is created for the PSM and job.
        if (srcCoreNode == null)
        {
            //新建节点
            ManagedData srcPSMMo = com.telrito.dfc.mgr.mdaMgr.getInstance().getMo(srcPSM);
            srcPoolRDN = com.telrito.dfc.mgr.mdaMgr.getInstance().createCorePoolOfPsm(getDCoreRoot(), relation.getSrcJob(), srcPSMMo, ignoreVersion).getRDN();
        } else
        {
            srcPoolRDN = srcCoreNode.getRDN();
        }

        // Without a target PSM only the source node is ensured.
        if (dstPSM == null)
        {
            return null;
        }
        String dstPoolRDN = null;
        if (dstCoreNode == null)
        {
            //新建节点
            ManagedData dstPSMMo = com.telrito.dfc.mgr.mdaMgr.getInstance().getMo(dstPSM);
            dstPoolRDN = com.telrito.dfc.mgr.mdaMgr.getInstance().createCorePoolOfPsm(getDCoreRoot(), relation.getDstJob(), dstPSMMo, ignoreVersion).getRDN();
        } else
        {
            dstPoolRDN = dstCoreNode.getRDN();
        }
        // Existing links are not duplicated.
        if (_relCache.containsRelation(srcPoolRDN, dstPoolRDN) == false)
        {
            return createDCoreRelation(prog, srcPoolRDN, dstPoolRDN, ignoreVersion);
        }
        return null;
    }

    /**
     * 不需要 lock RDN
     *
     * @param sourceRND
     * @param targetRDN
     * @return
     * @throws McException
     */
    public ManagedData createDCoreRelation(String sourceRND, String targetRDN) throws McValidationException, McException
    {
        // Version checking on.
        return createDCoreRelation(sourceRND, targetRDN, false);
    }

    /**
     * 不需要 lock RDN
     *
     * @param sourceRND
     * @param targetRDN
     * @param ignoreVersion
     * @return
     * @throws McException
     */
    public ManagedData createDCoreRelation(String sourceRND, String targetRDN, boolean ignoreVersion) throws McValidationException, McException
    {
        // No progress reporting.
        return createDCoreRelation(null, sourceRND, targetRDN, ignoreVersion);
    }

    /**
     * 不需要 lock RDN
     *
     * 所有 createDCoreRelation 最后都会调用本方法
     *
     * @param prog
     * @param sourceRND
     * @param targetRDN
     * @param ignoreVersion
     * @return
     * @throws McException
     */
    public ManagedData createDCoreRelation(ProgressControllerFEIntf prog, String sourceRND, String targetRDN, boolean ignoreVersion) throws McValidationException, McException
    {
        // Throws DeadCycleException before anything is stored.
        checkDeadCycle(prog, sourceRND, targetRDN, null);
        // Flow links are weak-dependency relations placed below the root DN.
        MDRelationShip relMo = MDUtil.createMORelationShip(sourceRND, targetRDN, RelationShipType.getWeakDependency().getID());
        relMo.setPDN(getDCoreRoot().getDN());
        MDMgrConn conn = getMoMgr();
        conn.setVersionEnable(!ignoreVersion);
        try
        {
            // Cache and graph are updated before commit.
            MDRelationShip newMo = (MDRelationShip) conn.createMO(relMo);
            // Notifies the relation add.
            OnCreateCoreRelation(newMo);
            conn.commit();
            return newMo;
        } catch (Throwable err)
        {
            rollback(conn);
            throw new McException(err);
        } finally
        {
            closeMoConn(conn);
        }
    }

    /**
     *
     * @param node
     * @param mo
     * @return
     */
    public DCoreCacheNode addMainCache(DCoreCacheNode node, DCoreBase mo) throws TimeoutException
    {
        // Attaches mo to node and adds both the node and its status counts under the _mainCache
        // monitor, so cache and statistics stay in step.
        StringLock.LockObject lock = null;
        try
        {
            lock = _RDNLock.lockDN(mo.getRDN());
            node.setMo(mo);
            // Readers that synchronize on _mainCache see cache and statistics changed together.
            synchronized (_mainCache)
            {
                _mainCache.addNode(node, mo);
                _statusStastic.addOneNode(getOpTimeMill(), node);
            }
            // Marks activity for getLastTouchTime.
            touchTimeTicker();
            return node;
        } finally
        {
            StringLock.unlock(lock);
        }
    }

    /**
     *
     * @param sRDN
     */
    public void removeMainCache(String sRDN) throws TimeoutException
    {
        // Removes the node and its counts together under the _mainCache monitor.
        StringLock.LockObject lock = null;
        try
        {
            lock = _RDNLock.lockDN(sRDN);
            synchronized (_mainCache)
            {
                DCoreCacheNode rmNode = _mainCache.removeNode(sRDN);
                // The removed node, as returned by the cache, is passed to the statistics.
                _statusStastic.removeOneNode(getOpTimeMill(), rmNode);
            }
            touchTimeTicker();
        } finally
        {
            StringLock.unlock(lock);
        }
    }

    /**
     *
     * @param node
     * @param newMO
     */
    public DCoreCacheNode updateMainCache(DCoreCacheNode node, DCoreBase newMO) throws TimeoutException
    {
        // Removes and re-adds the same node object with the new mo inside one _mainCache block, so
        // no reader sees the node missing.
        StringLock.LockObject lock = null;
        try
        {
            lock = _RDNLock.lockDN(node.getRDN());
            if (ToolUtilities.isDebug())
            {
                ToolUtilities.debug("DataCoreCache", "UpdateMainCache : " + node + ", NEW=" + newMO);
            }

            // Nested monitor and RDN lock entries below are reentrant for this thread.
            synchronized (_mainCache)
            {
                removeMainCache(node.getKey());
                node = addMainCache(node, newMO);
            }
            return node;
        } finally
        {
            StringLock.unlock(lock);
        }
    }

	/**
	 * Refreshes at most every 2000 ms; between refreshes the same object is returned as is.
	 */
	public DCoreStastic queryStastic() throws TimeoutException {
		// Example: two calls 1500 ms apart give the same object, the second without refresh.
		if (System.currentTimeMillis() - _lastQueryStasticTime < 2000)
			return _statusStastic;
		_statusStastic.setFlowMo(getDCoreRoot());
		_lastQueryStasticTime = System.currentTimeMillis();
		return _statusStastic;

	}

	/**
	 * Names not in poolNames are skipped; equal names keep the last status seen.
	 */
	public Map<String, Integer> queryStatus_ByPoolName(Collection<String> poolNames) {
		Map<String, Integer> mapRet = new TreeMap<String, Integer>();
		for (DCoreCacheNode node : this.getAllCachedNodes()) {
			if (!poolNames.contains(node.getName()))
				continue;
			mapRet.put(node.getName(), this.getNodeCmbStatus(node));
		}
		return mapRet;
	}

	/**
	 * First node with the name in cache order; null if none.
	 */
	@Override
	public DCoreCacheNode findNodeByName(String poolName) {
		for (DCoreCacheNode node : this.getAllCachedNodes()) {
			if (ToolUtilities.isStringEqual(node.getName(), poolName))
				return node;
		}
		return null;
	}

	/**
	 * Keyed by name, so equal names keep one entry.
	 */
	@Override
	public Map<String, Integer> getAllStatus() {
		Map<String, Integer> mapRet = new TreeMap<String, Integer>();
		for (DCoreCacheNode node : this.getAllCachedNodes())
			mapRet.put(node.getName(), this.getNodeCmbStatus(node));
		return mapRet;
	}

	/**
	 * Node list as provided by the cache.
	 */
	@Override
	public List<DCoreCacheNode> getAllCachedNodes() {
		return _mainCache.getDCoreNodes();
	}

	/**
	 * One link per alone node whose PSM exists, with no target set.
	 */
	public List<PsmJobLink> getAlonRelation() throws McValidationException, McException {
		List<PsmJobLink> lstAlone = new ArrayList<PsmJobLink>();
		Set<DCoreCacheNode> lstCoreNode = this.getAloneNodeClone();
		if (ToolUtilities.isCollectionEmpty(lstCoreNode))
			return lstAlone;

		// 分析仅有一个联接的Relation
		for (DCoreCacheNode coreNode : lstCoreNode) {
			// Nodes with a missing PSM are left out.
			ManagedData srcPsm = mdaMgr.getInstance().getMo(coreNode.getDependenceRDN());
			if (srcPsm == null)
				continue;
			PsmJobLink srcLink = convert2Link(coreNode, null);
			lstAlone.add(srcLink);
		}
		return lstAlone;
	}

	/**
	 * Returns at once; the result is produced on another thread and delivered through srvProg.
	 */
	public SrvProgressIntf<List<PsmJobLink>> getAllRelation() throws RemoteException {
		SrvProgressImpl<List<PsmJobLink>> srvProg = new SrvProgressImpl<List<PsmJobLink>>();
		// Called by method name, so doGetAllRelation must keep this public name and parameter.
		ToolUtilities.asynCallFunction(this, "doGetAllRelation", new Object[] { srvProg });
		return srvProg;
	}

	/**
	 * Alive flag is cleared in finally whether a result or an exception was set.
	 */
	public void doGetAllRelation(SrvProgressImpl<List<PsmJobLink>> srvProg) {
		try {
			List<PsmJobLink> lstResult = this.getAllRelation(srvProg);
			srvProg.setResult(lstResult);
		} catch (Throwable err) {
			srvProg.setException(err);
		} finally {
			srvProg.setIsAlive(false);
		}
	}

	/**
	 * Alone links first, then one link per cached source→target pair whose PSMs both exist, with
	 * progress reports.
	 */
	public List<PsmJobLink> getAllRelation(ProgressControllerFEIntf progCtrl)
			throws McValidationException, McException {
		// Progress goes 1, 5, then grows per source.
		ProgressCtrlUtil.sendProcess(progCtrl, 1, "Analysis Alone node", true);
		List<PsmJobLink> lstLinks = this.getAlonRelation();
		Map<String, Set<String>> lstSourceTarget = _relCache.getAllSource2Target();
		if (ToolUtilities.isMapEmpty(lstSourceTarget))
			return lstLinks;
		ProgressCtrlUtil.sendProcess(progCtrl, 5, "Analysis Core Relation", true);
		int iCnt = lstSourceTarget.keySet().size();
		int iPos = 5;
		for (Iterator<String> itSrc = lstSourceTarget.keySet().iterator(); itSrc.hasNext();) {
			// A cancel returns the links gathered so far.
			if (ProgressCtrlUtil.isCancel(progCtrl))
				return lstLinks;
			String srcRdn = itSrc.next();
			Set<String> setDst = lstSourceTarget.get(srcRdn);
			if (!ToolUtilities.isCollectionEmpty(setDst)) {
				DCoreCacheNode srcNode = this.getCacheNode(srcRdn);
				if (srcNode != null) {
					ManagedData srcPsm = mdaMgr.getInstance().getMo(srcNode.getDependenceRDN());
					if (srcPsm != null) {
						// Example with 100 sources: the first report is 5 + 5*95/100 = 9.
						ProgressCtrlUtil.sendProcess(progCtrl, 5 + (iPos * 95) / iCnt,
								SrvRes.getString("Analysising Core Relation") + " : " + srcNode.getName(), true);
						for (String dstRdn : setDst) {
							DCoreCacheNode dstNode = this.getCacheNode(dstRdn);
							if (dstNode == null)
								continue;
							ManagedData dstPsm = mdaMgr.getInstance().getMo(dstNode.getDependenceRDN());
							if (dstPsm == null)
								continue;

							PsmJobLink link = convert2Link(srcNode, dstNode);
							lstLinks.add(link);
						}
					}
				}
			}
			iPos++;
		}
		return lstLinks;
	}

	protected PsmJobLink newJobLink() {
		return new PsmJobLink();
	}

	/**
	 * Fills a link from the source node and, when given, the target node, with statuses at the
	 * flow's op time.
	 */
	public PsmJobLink convert2Link(DCoreCacheNode srcNode, DCoreCacheNode dstNode) {
		PsmJobLink link = newJobLink();

		// The GUID comes from the pool name.
		String srcGuid = PIMBase.getGuidByPoolName(srcNode.getName());
		int srcStatus = DCorePeriodic.calculateCombinStatus(srcNode, this.getOpTimeMill());

		link.setSourceRdn(srcNode.getRDN());
		link.setSrcFullClass(srcNode.getMoClass());
		link.setSrcIsCopy(srcNode.isPsmCopy());
		link.setSrcGuid(srcGuid);
		link.setSrcStatus(srcStatus);
		link.setSrcJobName(srcNode.getDependJob());
		if (dstNode != null) {
			String dstGuid = PIMBase.getGuidByPoolName(dstNode.getName());
			int dstStatus = DCorePeriodic.calculateCombinStatus(dstNode, this.getOpTimeMill());
			link.setTargetRdn(dstNode.getRDN());
			link.setDstFullClass(dstNode.getMoClass());
			link.setDstIsCopy(dstNode.isPsmCopy());
			link.setDstGuid(dstGuid);
			link.setDstStatus(dstStatus);
			link.setDstJobName(dstNode.getDependJob());
		}
		return link;
	}

	/**
	 * Looks up the stored weak-dependency relation between two RDNs; the first match is returned.
	 */
	public MDRelationShipIntf findRelation(String src, String dst) {
		MDMgrConn trans = null;
		try {
			trans = getMoMgr();
			List<NameValuePair> nvList = new ArrayList<NameValuePair>();
			nvList.add(new NameValuePair("ReleationType", Long.valueOf(RelationShipType.getWeakDependency().getID())));
			nvList.add(new NameValuePair("SourceMO", src));
			nvList.add(new NameValuePair("TargetMO", dst));
			List lst = trans.getMOList("MDRelationShip", new AndOPNameValue(nvList));
			if (lst == null || lst.isEmpty())
				return null;
			return (MDRelationShipIntf) lst.get(0);
		} catch (Exception e) {
			// a failed lookup is reported as no relation
		} finally {
			closeMoConn(trans);
		}
		return null;

	}

	public void deleteDCoreRelation(String src, String dst) throws McException {
		deleteDCoreRelation(src, dst, false);
	}

	/**
	 * No stored relation between the two, nothing to delete.
	 */
	public void deleteDCoreRelation(String src, String dst, boolean ignoreVersion) throws McException {
		MDRelationShipIntf rel = findRelation(src, dst);
		if (rel != null)
			deleteDCoreRelation(rel.getRDN(), ignoreVersion);
	}

	/**
	 * Deletes each relation to and from the node one by one; each deletion updates the graph.
	 */
	public void deleteAllRelationOf(String nodeRDN, boolean ignoreVersion) throws McException {
		Set<String> allSrcs = getSource(nodeRDN);
		if (allSrcs != null) {
			for (String src : allSrcs)
				deleteDCoreRelation(src, nodeRDN, ignoreVersion);
		}

		Set<String> allDst = getTarget(nodeRDN);
		if (allDst != null) {
			for (String dst : allDst)
				deleteDCoreRelation(nodeRDN, dst, ignoreVersion);
		}
	}

	public void deleteDCoreRelation(String srdn) throws McException {
		deleteDCoreRelation(srdn, false);
	}

	/**
	 * Deletes the stored relation, updates the graph with notification, then commits.
	 */
	public void deleteDCoreRelation(String srdn, boolean ignoreVersion) throws McException {

		MDMgrConn trans = DCoreCache.getMoMgr();
		trans.setVersionEnable(!ignoreVersion);
		StringLock.LockObject lockRel = null;
		try {
			lockRel = this._RDNLock.lockDN(srdn);
			// The relation is read before deletion so the graph update knows its ends.
			MDRelationShipIntf coreRel = (MDRelationShipIntf) trans.getMO(srdn);
			trans.deleteMO(srdn);
			// Graph updated before commit; a commit failure rolls back the store.
			OnDeleteCoreRelation(coreRel);
			trans.commit();
		} catch (Throwable err) {
			DCoreCache.rollback(trans);
			throw new McException(err);
		} finally {
			StringLock.unlock(lockRel);
			DCoreCache.closeMoConn(trans);
		}

	}

	/**
	 * Resets the node and stores run status 5; refused while the node is in status 3, 4 or 10.
	 */
	protected void updateStatus_Suspend(DCoreCacheNode node, boolean blSuspend) {
		assertNotDestroyed();

		StringLock.LockObject lock = null;
		try {
			lock = _RDNLock.lockDN(node.getRDN());
			// Running or pooling nodes can't be changed.
			int iStatus = this.getNodeCmbStatus(node);
			if (iStatus == 3 || iStatus == 4 || iStatus == 10)
				throw new ExtRuntimeException(
						SrvRes.getString("Node(@) can not be modified, because it is running or pooling"),
						new Object[] { node.getName() });

			DCoreBase mo = this.getCachedMoForUpdateStatus(node.getRDN());
			// Reset clears previous results before the new status is set.
			mo.resetRunStatus();
			mo.setRunStatus(5);

			mo = (DCoreBase) this.updateDCoreMoStatus(mo);
		} catch (Exception exp) {
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		} finally {
			StringLock.unlock(lock);
		}

	}

	/**
	 * 在加入Pool前
	 */
	public boolean beforeSwitchStatus_AddinPool(DCoreCacheNode node) {
		// Allowed from 8, 9 or 10; 3 is refused quietly, other statuses logged at debug level.
		int iStatus = this.getNodeCmbStatus(node.getRDN());
		if (iStatus != 9 && iStatus != 10 && iStatus != 8) {
			// Already pooling needs no second entry.
			if (iStatus == 3) {
				return false;
			}
			String sLog = "Reject to update status addin pool : " + node.getName();
			sLog += "\n Current Status = " + iStatus + ", optime="
					+ ToolUtilities.time2String(this.getOpTimeMill(), false);
			sLog += "\n Node=" + node;
			sLog += "\n Call Stack = " + ToolUtilities.getCurrentStack(true, true, true);
			ToolUtilities.debug("DataCoreCache", sLog);
			return false;
		}
		return true;
	}

	/**
	 * Records the pool entry: queue RDN, run status 2, start time, result 1, and clears finish
	 * time, errors and trace.
	 */
	protected void updateStatus_AddinPool(DCoreCacheNode node) {

		assertNotDestroyed();

		StringLock.LockObject lock = null;
		try {
			lock = _RDNLock.lockDN(node.getRDN());

			DCoreBase mo = this.getCachedMoForUpdateStatus(node.getRDN());
			// The queue comes from the cache node.
			mo.setQueueRdn(node.getQueueRDN());
			mo.setRunStatus(2);
			mo.setLastRunStartTime(System.currentTimeMillis());
			mo.setLastRunResult(1);
			mo.setLastRunFinishTime(-1);
			mo.setLastErrorMsg("");
			mo.setLastErrorDetail("");
			mo.setLastTrace(null);
			mo = (DCoreBase) this.updateDCoreMoStatus(mo);
		} catch (Exception exp) {
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		} finally {
			StringLock.unlock(lock);
		}

	}

	/**
	 * Combined status at the flow's op time.
	 */
	public int getNodeCmbStatus(DCoreExe node) {
		return DCorePeriodic.calculateCombinStatus(node, this.getOpTimeMill());
	}

	/**
	 * Returns -1 for an empty RDN, an uncached node or any failure.
	 */
	public int getNodeCmbStatus(String nodeRDN) {
		if (ToolUtilities.isStringEmpty(nodeRDN))
			return -1;
		StringLock.LockObject lock = null;
		try {
			lock = _RDNLock.lockDN(nodeRDN);
			DCoreCacheNode cacheNode = this.getCacheNode(nodeRDN);
			// Uncached nodes read as -1.
			if (cacheNode == null)
				return -1;
			return DCorePeriodic.calculateCombinStatus(cacheNode, this.getOpTimeMill());
		} catch (Exception exp) {
			ToolUtilities.error("DataCoreCache", exp);
			return -1;
		} finally {
			StringLock.unlock(lock);
		}
	}

	/**
	 * Same allowed statuses as the pool check: 8, 9, 10.
	 */
	public boolean beforeSwitchStatus_CheckCondition_Start(DCoreCacheNode node) {
		int iStatus = this.getNodeCmbStatus(node.getRDN());
		if (iStatus != 9 && iStatus != 10 && iStatus != 8)
			return false;
		return true;
	}

	/**
	 * Marks the start of a condition check: run status 6, start time, cleared results; skipped
	 * when already in status 10.
	 */
	protected void updateStatus_CheckCondition_Start(DCoreCacheNode node) {

		assertNotDestroyed();

		StringLock.LockObject lock = null;
		try {

			lock = _RDNLock.lockDN(node.getRDN());

			DCoreBase mo = this.getCachedMoForUpdateStatus(node.getRDN());

			// Status 10 means a check already marked its start.
			int iStatus = this.getNodeCmbStatus(node);
			if (iStatus == 10)
				return;

			// Finish time -1 marks the check as open.
			mo.setRunStatus(6);
			mo.setLastRunStartTime(System.currentTimeMillis());

			mo.setLastRunFinishTime(-1);
			mo.setLastErrorMsg(SrvRes.getString("Begin check start condition"));
			mo.setLastErrorDetail("");
			mo.setLastTrace(null);
			mo.setStartConditionTrace(null);
			mo = (DCoreBase) this.updateDCoreMoStatus(mo);
		} catch (Exception exp) {
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		} finally {
			StringLock.unlock(lock);
		}

	}

	/**
	 * Records a passed check: finish time, message and trace; run status is left to the pool step.
	 */
	protected void updateStatus_CheckCondition_OK(DCoreCacheNode node, String scTrace) {

		assertNotDestroyed();

		StringLock.LockObject lock = null;
		try {

			lock = _RDNLock.lockDN(node.getRDN());

			DCoreBase mo = this.getCachedMoForUpdateStatus(node.getRDN());

			// Start-condition trace is saved with the node.
			mo.setLastRunFinishTime(System.currentTimeMillis());

			mo.setLastErrorMsg(SrvRes.getString("Finish check start condition"));
			mo.setLastErrorDetail("");
			mo.setStartConditionTrace(scTrace);
			mo = (DCoreBase) this.updateDCoreMoStatus(mo);
		} catch (Exception exp) {
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		} finally {
			StringLock.unlock(lock);
		}

	}

	/**
	 * Records a not-yet-passed check: run status 6, result 3, message and trace; an identical
	 * state already stored is left untouched.
	 */
	protected void updateStatus_CheckCondition_Failed(DCoreCacheNode node, String sInfo, String sDetail, String scTrace) {

		assertNotDestroyed();

		// A termination in progress stops the record.
		this.EXT_ThrowTerminalException();

		DCoreBase mo = null;
		StringLock.LockObject lock = null;
		try {

			lock = _RDNLock.lockDN(node.getRDN());

			mo = this.getCachedMoForUpdateStatus(node.getRDN());

			// skip the update when the same failure is already recorded
			int iCmbStatusOld = this.getNodeCmbStatus(mo);
			// Same status, message, detail and stored trace means nothing changed, so no update or
			// history.
			if (iCmbStatusOld == 10
					&& ToolUtilities.isStringEqual(ToolUtilities.getString(mo.getLastErrorMsg(), ""),
							ToolUtilities.getString(sInfo, ""))
					&& ToolUtilities.isStringEqual(ToolUtilities.getString(mo.getLastErrorDetail(), ""),
							ToolUtilities.getString(sDetail, ""))) {
				MDMgrConn moMgr = DCoreCache.getMoMgr();
				try {
					String sTrace = mo.getStartConditionTrace(moMgr);
					if (ToolUtilities.isStringEqual(sTrace, scTrace)) {
						return;
					}
				} finally {
					DCoreCache.closeMoConn(moMgr);
				}
			}

			// Result 3 is the same value a failed run stores.
			mo.setRunStatus(6);
			mo.setLastRunResult(3);

			mo.setLastRunFinishTime(System.currentTimeMillis());
			mo.setLastErrorMsg(sInfo);
			mo.setLastErrorDetail(sDetail);
			mo.setStartConditionTrace(scTrace);
			mo = (DCoreBase) this.updateDCoreMoStatus(mo);
		} catch (Exception exp) {
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		} finally {
			StringLock.unlock(lock);
		}
		// History recorded only after an actual update.
		this.recordHistory(mo, true);

	}

	/**
	 * Requires status 3; otherwise the node is marked finished with failure and a termination
	 * exception is thrown.
	 */
	public void beforeSwitchStatus_StartRun(DCoreCacheNode node) throws TimeoutException {
		int iStatus = this.getNodeCmbStatus(node.getRDN());
		if (iStatus != 3) {
			ToolUtilities.error("DataCoreCache", "Only pooling node can start run : " + iStatus + ", Flow="
					+ this.printString() + "\n" + node.getRDN() + " -- " + node + "\n==== Stack ====\n"
					+ ToolUtilities.printThreadStacks());
			this.getNodeCmbStatus(node.getRDN());
			// Failure recorded before throwing so the node does not stay in its current state.
			this.updateStatus_Finished(node.getRDN(), false, SrvRes.getString("Only pooling node can start run"),
					"Status=" + iStatus + ", Node=" + node.toString() + "\n\n" + ToolUtilities.getCurrentStack());
			throw new DFCRuntimeTerminateException(
					SrvRes.getString("Only pooling node can start run") + " : " + node.getName());
		}
	}

	/**
	 * Only 9, 2 or 8 may be suspended or activated.
	 */
	public void beforeSwitchStatus_SuspendOrActive(DCoreExe node) throws TimeoutException {
		int iStatus = this.getNodeCmbStatus(node.getRDN());
		if (iStatus != 9 && iStatus != 2 && iStatus != 8) {
			throw new DFCRuntimeTerminateException(
					SrvRes.getString("Only waiting or suspending node can be suspended or activated"));
		}
	}

	/**
	 * Checks pooling first.
	 */
	protected void updateStatus_StartRun(DCoreCacheNode node) {
		this.updateStatus_StartRun(node, true);
	}

	/**
	 * Marks the run start: run status 3, result 1, start and finish time now, errors cleared.
	 */
	protected void updateStatus_StartRun(DCoreCacheNode node, boolean isCheckPooling) {
		assertNotDestroyed();

		StringLock.LockObject lock = null;
		try {

			lock = _RDNLock.lockDN(node.getRDN());

			// asyncRunCorePool and tryRunOneNode pass false to skip the pooling check.
			if (isCheckPooling)
				this.beforeSwitchStatus_StartRun(node);

			DCoreBase mo = this.getCachedMoForUpdateStatus(node.getRDN());

			// Same run status value that beforeSwitchStatus_StartRun expects in combined form.
			mo.setRunStatus(3);
			mo.setLastRunStartTime(System.currentTimeMillis());

			mo.setLastRunResult(1);
			// Finish time is set to now as well.
			mo.setLastRunFinishTime(System.currentTimeMillis());

			mo.setLastErrorMsg("");
			mo.setLastErrorDetail("");
			mo.setLastTrace(null);
			mo = (DCoreBase) this.updateDCoreMoStatus(mo);
		} catch (Exception exp) {
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		} finally {
			StringLock.unlock(lock);
		}

	}

	/**
	 * No trace.
	 */
	public void updateStatus_Finished(String sRDN, boolean blSucess, String sError, String sErrorDetail) {
		this.updateStatus_Finished(sRDN, blSucess, sError, sErrorDetail, null);
	}

	/**
	 * Marks a run finished: run status 4, result 2 on success or 3 on failure, messages and trace,
	 * then history.
	 */
	protected void updateStatus_Finished(String sRDN, boolean blSucess, String sError, String sErrorDetail,
			String sTrace) {

		assertNotDestroyed();

		DCoreBase mo = null;
		StringLock.LockObject lock = null;
		try {

			lock = _RDNLock.lockDN(sRDN);

			mo = this.getCachedMoForUpdateStatus(sRDN);

			// Status 4 regardless of success; the result field tells the two apart.
			mo.setRunStatus(4);
			mo.setLastRunFinishTime(System.currentTimeMillis());

			mo.setLastErrorMsg(sError);
			mo.setLastErrorDetail(sErrorDetail);
			mo.setLastRunResult(blSucess ? 2 : 3);
			mo.setLastTrace(sTrace);

			mo = (DCoreBase) this.updateDCoreMoStatus(mo);
		} catch (Exception exp) {
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		} finally {
			StringLock.unlock(lock);
		}
		// History written after the lock is released.
		this.recordHistory(mo, true);

	}

	/**
	 * Same as updateStatus_Finished plus the start-condition trace.
	 */
	protected void updateStatus_Finished_WithSCTrace(String sRDN, boolean blSucess, String sError, String sErrorDetail, String sTrace,
			String scTrace)
	{
		assertNotDestroyed();

		// A termination in progress prevents the record.
		EXT_ThrowTerminalException();

		DCoreBase mo = null;
		StringLock.LockObject lock = null;

		try
		{
			lock = _RDNLock.lockDN(sRDN);

			mo = getCachedMoForUpdateStatus(sRDN);

			mo.setRunStatus(4);
			mo.setLastRunFinishTime(System.currentTimeMillis());
			mo.setLastErrorMsg(sError);
			mo.setLastErrorDetail(sErrorDetail);
			mo.setLastRunResult(blSucess ? 2 : 3);
			mo.setLastTrace(sTrace);
			mo.setStartConditionTrace(scTrace);

			mo = (DCoreBase) updateDCoreMoStatus(mo);

		}
		catch (Exception exp)
		{
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		}
		finally
		{
			StringLock.unlock(lock);
		}

		recordHistory(mo, true);
	}

	/**
	 * Takes run results recorded by agents for the given pools and stores finished statuses from
	 * them; a missing node stops the loop with earlier pools already updated.
	 */
	public void forceOverwriteStatusByAgent(Collection<String> lstPools) throws Exception
	{
		// One query for all pools at the flow's op time.
		final Map<String, DFlowRunRecord> map = SshMasterMgr.getInstance().queryRunLogFromAgent(lstPools, getOpTimeMill());

		for(String rdn : lstPools)
		{
			DCoreCacheNode node = getCacheNode(rdn);

			if(node==null)
				throw new Exception(SrvRes.getString("Can not find pool")+" : "+rdn);

			DFlowRunRecord rcd = map.get(rdn);
			// Agent records with status 0 or 1, or none, are skipped.
			if(rcd==null || rcd.getStatus()==0 || rcd.getStatus()==1)
				continue;

			int iStatus = getNodeCmbStatus(node.getRDN());
			// Checking, pooling or running nodes can't be overwritten.
			if(iStatus==10
					|| iStatus==3
					|| iStatus==4)
			{
				throw new Exception(SrvRes.getString("Can not overwrite status when checking pooling running")+" : "+node.getName());
			}

			ToolUtilities.info("DataCoreCache", "Force overwrite status by agent : "+node+"\n"+rcd);

			// Agent record 2 stores success, 3 stores failure with the agent's error.
			if(rcd.getStatus() == 2)
			{
				updateStatus_Finished(rdn, true, "", "", rcd.getTrace());
			}
			else if(rcd.getStatus() == 3)
			{
				updateStatus_Finished(rdn, false, SrvRes.getString("DCore Pool run failed"), rcd.getError(), rcd.getTrace());
			}
		}
	}

	/**
	 * Shared by all caches; turns history recording on or off globally.
	 */
	static volatile boolean _isSaveHistory = true;

	/**
	 * Applies to every flow.
	 */
	public static void setEnableSaveHistory(boolean isSave){
		_isSaveHistory =isSave;
	}

	public static boolean isSaveHistory(){
		return _isSaveHistory;
	}


	/**
	 * Writes one history record for mo unless history is switched off; a timeout is logged only.
	 */
	public void recordHistory(DCoreBase mo, boolean isCreated)
	{


		// Skipped entirely when disabled.
		if(!isSaveHistory())
			return;


		LoadingMgr.addLoading();

		try
		{
			DCoreHistoryMgr.getInstance().recordDCoreHistory(getDCoreRoot(), mo, isCreated);
		}
		catch (TimeoutException exp)
		{
			ToolUtilities.fatal("DataCoreCache", "Failed to save history record : " + mo, exp);
		}
	}

	/**
	 * Sets run status 5 to suspend or 1 to resume; only nodes in status 9, 2 or 8 qualify.
	 */
	protected void updateStatus_Suspend(String sRDN, boolean blSuspend) throws McException, TimeoutException
	{
		assertNotDestroyed();

		StringLock.LockObject lock = null;

		try
		{
			lock = _RDNLock.lockDN(sRDN);

			DCoreBase mo = getCachedMoForUpdateStatus(sRDN);

			// Throws for other statuses.
			beforeSwitchStatus_SuspendOrActive(mo);

			// Already in the wanted state, nothing to store.
			if(mo.isSuspend()==blSuspend)
				return;

			// Suspend stores 5, resume stores 1.
			mo.setRunStatus(blSuspend ? 5 : 1);

			mo = (DCoreBase) updateDCoreMoStatus(mo);
		}
		finally
		{
			StringLock.unlock(lock);
		}

	}



	/**
	 * Verifies that the last run failed.
	 */
	protected void updateStatus_IgnoreFail(String sRDN, String sIgnoreMsg) throws McException, TimeoutException
	{
		updateStatus_IgnoreFail(sRDN, sIgnoreMsg, true);
	}

	/**
	 * Marks a failed node as finished with ignored failure: run status 4, result 5; the old
	 * message is moved into the detail.
	 */
	protected void updateStatus_IgnoreFail(String sRDN, String sIgnoreMsg, boolean verify) throws McException, TimeoutException
	{
		assertNotDestroyed();

		DCoreBase mo = null;
		StringLock.LockObject lock = null;

		try
		{
			lock = _RDNLock.lockDN(sRDN);

			mo = getCachedMoForUpdateStatus(sRDN);

			// With verify, only a failed last run may be ignored.
			if (verify && !mo.isLastRunFailed())
				throw new RuntimeException(SrvRes.getString("This is not a failed node. Can not be ignored."));

			// Status 4 lets successors see the node as finished.
			mo.setRunStatus(4);
			mo.setLastRunResult(5);

			// Example: message "X" and detail "Y" become message sIgnoreMsg and detail "X\nY".
			mo.setLastErrorDetail(mo.getLastErrorMsg() + "\n" + mo.getLastErrorDetail());
			mo.setLastErrorMsg(sIgnoreMsg);

			mo = (DCoreBase) updateDCoreMoStatus(mo);

		}
		finally
		{
			StringLock.unlock(lock);
		}

		recordHistory(mo, true);
	}


	/**
	 * No detail.
	 */
	protected void updateStatus_Finished(String sRDN, boolean blSucess, String sError)
	{
		updateStatus_Finished(sRDN, blSucess, sError, null);
	}

	/**
	 * True unless the node is in status 5, 6 or 7, which are kept and logged as a warning; -1 also
	 * passes.
	 */
	public boolean beforeSwitchStatus_Terminate(String sRDN)
	{
		int iStatus = getNodeCmbStatus(sRDN);
		// Finished or waiting states are not overwritten by a termination.
		if(iStatus==5
				|| iStatus==6
				|| iStatus==7)
		{}
		else
		{
			return true;
		}

		String sLog = "Reject to update status terminated : "+sRDN;

		sLog += "\n" + getCacheNode(sRDN);
		sLog += "\n Current Status = "+iStatus+", optime="+ToolUtilities.time2String(getOpTimeMill(), false);
		sLog += "\n Call Stack = "+ToolUtilities.getCurrentStack(true, true, true);


		ToolUtilities.warning("DataCoreCache", sLog);

		return false;
	}

	/**
	 * No trace.
	 */
	protected void updateStatus_Terminated(String sRDN, String sError, String sErrorDetail)
	{
		updateStatus_Terminated(sRDN, sError, sErrorDetail, null);
	}

	/**
	 * Stores a terminated run: run status 1, result 4, finish time, message and time-stamped
	 * detail, then history.
	 */
	protected void updateStatus_Terminated(String sRDN, String sError, String sErrorDetail, String sTrace)
	{
		assertNotDestroyed();

		DCoreBase mo = null;

		StringLock.LockObject lock = null;
		try
		{
			lock = _RDNLock.lockDN(sRDN);

			// A refused change returns without history.
			if(!beforeSwitchStatus_Terminate(sRDN))
				return;

			mo = getCachedMoForUpdateStatus(sRDN);
			// Name and start time go to standard output.
			System.out.println(mo.getName()+":"+ToolUtilities.time2String(mo.getLastRunStartTime()));

			// Run status 1 lets the node be started again.
			mo.setRunStatus(1);

			mo.setLastRunResult(4);
			mo.setLastRunFinishTime(System.currentTimeMillis());

			mo.setLastErrorMsg(sError);
			// Detail starts with the termination time.
			mo.setLastErrorDetail("(" + ToolUtilities.time2String(System.currentTimeMillis(), true) + ")" + sErrorDetail);
			mo.setLastTrace(sTrace);

			mo = (DCoreBase) updateDCoreMoStatus(mo);

		}
		catch (Exception exp)
		{
			throw new RuntimeException(exp);
		}
		finally
		{
			StringLock.unlock(lock);
		}

		recordHistory(mo, true);
	}


	/**
	 * Version checking on.
	 */
	protected void updatePool_Queue(String sRDN, String queueRdn) throws Exception
	{
		updatePool_Queue(sRDN, queueRdn, false);
	}

	/**
	 * Takes the node's RDN lock before the flow queue lock.
	 */
	public void updatePool_Queue(String sRDN, String queueRdn, boolean ignoreVersion) throws Exception
	{
		// Locked before the flow lock, the same order the batch path takes.
		StringLock.LockObject lock = _RDNLock.lockDN(sRDN);

		try
		{
			// Flow lock for queue changes.
			_opLock.lockFlow_ChangeQueue(getOpLockTimeOut());
			try
			{
				_updatePoolQueue_Unsafe(sRDN, queueRdn, ignoreVersion);
			}
			finally
			{
				_opLock.unlockFlow();
			}
		}
		finally
		{
			StringLock.unlock(lock);
		}
	}

	/**
	 * Expects the caller to hold the node's RDN lock; moves a node to another queue and re-queues
	 * it if it was pooling.
	 */
	protected void _updatePoolQueue_Unsafe(String poolRdn, String queueRdn, boolean ignoreVersion) throws Exception
	{
		// A new object from the cache.
		DCoreBase mo = getCachedMoClone(poolRdn);

		if (ToolUtilities.isStringEqual(mo.getQueueRdn(), queueRdn))
			return;

		// A node already running can't be moved; a pooled one is taken out of the pool first.
		if (getExecutor()!=null && !getExecutor().getQueueCache().removeFromPool_NotRunning(poolRdn))
			throw new RuntimeException(SrvRes.getString("Node is already running, can not change queue") + " : " + mo.getName());

		// Pooling status decides whether the node is re-queued after the move.
		int iCmbStatus = DCorePeriodic.calculateCombinStatus(mo, getOpTimeMill());
		final boolean isOrgPooling = iCmbStatus==3;
		if(isOrgPooling)
			mo.resetRunStatus();

		mo.setQueueRdn(queueRdn);

		// Op times are not restamped for this change.
		mo = (DCoreBase) updateDCoreMo(mo, ignoreVersion, false);

		// A pooled node goes back to the pool on its new queue; otherwise, in a running flow, it
		// is tried again.
		if(isOrgPooling)
		{
			getEventQueue().fireEvent(new CmnEvent("EVT_ADD_NODE_TO_POOL",
					new Object[]{ getCacheNode(mo.getRDN())}));
		}
		else if (isCurrentRunning())
		{
			fireTryRunOneNode(getCacheNode(mo.getRDN()));
		}
	}

	/**
	 * Moves many nodes to one queue in parallel under the flow lock, reporting progress each
	 * second; failures are collected and thrown together.
	 */
	public void updatePool_QueueBatch(ProgressControllerFEIntf prog, final Set<String> lstRdns, final String queueRdn, final boolean ignoreVersion) throws Exception
	{
		_opLock.lockFlow_ChangeQueue(getOpLockTimeOut());
		try
		{
			final MultipleException exp = new MultipleException(SrvRes.getString("Failed to batch update queue of nodes"));

			// Each task takes its own node's RDN lock.
			CmnThreadPool pool = new CmnThreadPool("Batch update queue of core pool", 0, 10);
			try
			{
				for (final String sRDN : lstRdns)
				{
					ProgressCtrlUtil.assertCancel(prog);

					pool.run(new CmnRunnable(ToolUtilities.allockUUID())
					{
						public void run()
						{
							try
							{
								// Lock per node inside the worker.
								StringLock.LockObject lock = DCoreCache.this._RDNLock.lockDN(sRDN);
								try
								{
									DCoreCache.this._updatePoolQueue_Unsafe(sRDN, queueRdn, ignoreVersion);
								}
								finally
								{
									StringLock.unlock(lock);
								}
							}
							catch (Exception err)
							{
								// Errors are gathered instead of stopping other nodes.
								exp.addException(err);
							}
						}
					});
				}

				// Progress from the pool's remaining task count.
				int total = lstRdns.size();
				while (pool.isAlive())
				{
					ProgressCtrlUtil.assertCancel(prog);

					int curr = pool.getTotalCount();
					int finish = total - curr;

					// Example: 20 nodes with 5 remaining report 75.
					ProgressCtrlUtil.sendProcess(prog, finish * 100 / total, SrvRes.getString("Batch change queue")+" : "+finish+" / "+total, true);

					ToolUtilities.sleep(1000L);
				}
			}
			finally
			{
				// Pool shut down even on cancel.
				pool.shutdown();
			}

			// Thrown after all tasks ended.
			if (exp.hasChildException())
				throw exp;
		}
		finally
		{
			_opLock.unlockFlow();
			ProgressCtrlUtil.sendFinishProcess(prog);
		}

	}



	/**
	 * Stores a new priority and tells the executor; the same priority is a no-op.
	 */
	public void updatePool_Priority(String sRDN, int priority) throws Exception
	{
		StringLock.LockObject lock = _RDNLock.lockDN(sRDN);
		try
		{
			DCoreBase mo = getCachedMoClone(sRDN);

			if (mo.getPriority() == priority)
				return;

			mo.setPriority(priority);

			// Op times are not restamped.
			mo = (DCoreBase) updateDCoreMo(mo, false, false);

			// The executor reorders the node if it is queued.
			EXT_changePriority(mo.getRDN(), priority);

		}
		finally
		{
			StringLock.unlock(lock);
		}

	}


	/**
	 * True when the node has no sources or every source is ready for its successors at
	 * refrenceTime; false for a null node.
	 */
	protected boolean isAllSourceFinished(long refrenceTime, DCoreCacheNode node) throws TimeoutException
	{
		if (node == null)
			return false;

		// Locks the node, not its sources.
		StringLock.LockObject lock = _RDNLock.lockDN(node.getRDN());

		try
		{

			//无上级的节点总是可以直接运行。
			if (!hasSources(node.getRDN()))
				return true;

			// Sources read from the graph.
			List<DCoreCacheNode> sources = getSourceNodes(node.getRDN());

			if (!ToolUtilities.isCollectionEmpty(sources))
			{
				DCoreCacheNode src;
				for (Iterator<DCoreCacheNode> itSrc = sources.iterator(); itSrc.hasNext();)
				{
					src = itSrc.next();
					// One unready source is enough to wait.
					if (!src.isReadyToNextNode(refrenceTime))
						return false;
				}
			}
		}
		finally
		{
			StringLock.unlock(lock);
		}
		return true;
	}


	/**
	 * Store listener: on a pool delete not done through this class, removes the pool from its
	 * flow's cache; pool history is deleted in every case.
	 */
	public static class CoreMoDeleteListener extends DefaultChangeListener
	{
		/**
		 * Returns true on every path.
		 */
		public boolean syncNotifyDelete(MDDataEvent event)
		{
			final ManagedData mo = event.getSourceMO();

			if (mo == null)
				return true;

			if(mo instanceof EFlowNodeMo)
				return true;

			// Only pools are handled.
			if (mo instanceof DCorePool)
			{
				DCorePool pool = (DCorePool) mo;

				// History removed before the source check.
				DCoreHistoryMgr.getInstance().deleteAllDcHistory(pool);

				// Deletes made through getMoMgr connections were already mirrored by
				// deleteDCoreMo.
				if (DCoreCache.isDCoreCacheMoMgr(event.getMoMgrConnection()))
				{
					return true;
				}

				try
				{
					// The flow cache is found by the pool's parent RDN; no cache, no action.
					DCoreCache coreCache = FlowMgr.getInstance().getJobCacheIfExist(DNParser.getRDN(pool.getPDN()));

					if (coreCache != null)
						coreCache.OnDeleteCoreMos(pool.getRDN());
				}
				catch (Exception exp)
				{
					ToolUtilities.fatal("DataCoreCache", "Failed to delete core cache after a corepool was deleted.", exp);
				}

				return true;
			}

			return true;
		}

	}

	/**
	 * Makes sure the schedule manager singleton exists.
	 */
	public static void startAutoThread()
	{
		DFlowScheduleMgr.getInstance();
	}


	/**
	 * Starts 100 threads, each running a two-node JavaScript flow in an endless loop.
	 */
	public static void testJob()
	{
		// One thread per iteration.
		for (int i = 0; i < 100; i++)
		{
			new Thread("Start-Auto-Thread")
			{
				@Override
				public void run()
				{
					long lStart = System.currentTimeMillis();
					TJob_Flow tmpJob;
					FlowCtrlNode aNode;
					FlowCtrlNode bNode;
					T_LJavaScript etlA;
					T_LJavaScript etlB;
					// Errors are printed and the loop goes on.
					while(true)
					{
						try
						{

							tmpJob = TJob_Flow.createEmpty_JobFlow("haha" + lStart);
							// 添加连接线
							tmpJob.getFlow().getStartNode().addTransition(new FlowTransitionConf("", "a"));
							tmpJob.getFlow().getStartNode().addTransition(new FlowTransitionConf("", "b"));
							// add a b节点
							//create node a,b（create default dpi）
							 aNode = FlowHandlerForT.createDefaultFlowNode("a");
							 bNode = FlowHandlerForT.createDefaultFlowNode("b");
							tmpJob.getFlow().addNode(aNode);
							tmpJob.getFlow().addNode(bNode);
							//add etl javascript to flow node
							etlA = new T_LJavaScript();
							etlA.setName("a");
							etlA.setScript("System.out.println(\"+++++++++++++++++++++++ aaa\");",false);
							tmpJob.addDpi("a",etlA);
							etlB = new T_LJavaScript();
							etlB.setName("b");
							etlB.setScript("System.out.println(\"&&&&&&&&&&&&&&&&&& bbb\");",false);
							tmpJob.addDpi("b",etlB);
							// Run with the day periodic.
							DFlowEngine.executeOneETL(DCorePeriodic.PERIODIC_DAY, tmpJob);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
					}
				}
			}.start();
		}

	}

	/**
	 * Non-forced reset.
	 */
	protected void updateStatus_Reset(DCoreCacheNode node) throws McException, TimeoutException
	{
		updateStatus_Reset(node, false);
	}

	/**
	 * With history, without new op times.
	 */
	protected void updateStatus_Reset(DCoreCacheNode node, boolean blForceClearDirt)
	{
		updateStatus_Reset(node,blForceClearDirt,true,null,null);
	}

	/**
	 * Resets a node's run status, optionally to new op and app op times, and sets its period from
	 * the flow's periodic.
	 */
	protected void updateStatus_Reset(DCoreCacheNode node, boolean blForceClearDirt,boolean isRecordHistory,OpTime newOptime,OpTime newAppOptime)
	{
		assertNotDestroyed();

		DCoreBase mo = null;

		StringLock.LockObject lock = null;
		try
		{
			lock = _RDNLock.lockDN(node.getRDN());

			// Without force, running or pooling nodes can't be reset.
			if (!blForceClearDirt)
			{
				int iStatus = getNodeCmbStatus(node);
				if (iStatus == 3
						|| iStatus == 4
						|| iStatus == 10)
				{
					throw new ExtRuntimeException(SrvRes.getString("Node(@) can not be modified, because it is running or pooling"),
							new Object[]{node.getName()});
				}
			}

			// A new object from the cache.
			mo = getCachedMoForUpdateStatus(node.getRDN());
			mo.resetRunStatus();
			if(newOptime!=null)
			{
				mo.setOpTime(newOptime.getOpTime());
			}
			if(newAppOptime!=null)
			{
				mo.setAppOptime(newAppOptime.getOpTime());
			}
			// Period always follows the flow's periodic.
			mo.setPeriod(getPeriodic().getPeriodic());

			mo = (DCoreBase) updateDCoreMoStatus(mo);

		}
		catch (Exception exp)
		{
			ToolUtilities.fatal("DataCoreCache", "Update status exception", exp);
			throw new RuntimeException(exp);
		}
		finally
		{
			StringLock.unlock(lock);
		}

		// History only when asked.
		if(isRecordHistory)
			recordHistory(mo, false);
	}

	/**
	 * Resets each listed cached node under its node lock; errors are gathered and thrown after
	 * all, and an end notification is sent in any case.
	 */
	public void resetRunStatus(Collection<String> lstRDN) throws Exception
	{
		long iPos = 0;
		int i = 0;
		int iCnt = lstRDN.size();

		String flowName = getFlowName();
		MultipleException muExp = new MultipleException(SrvRes.getString("Some error occurs when reset status")+" : "+flowName);

		try
		{
			for(String rdn:lstRDN)
			{
				final DCoreCacheNode node = getCacheNode(rdn);

				if(node==null)
					continue;

				try
				{
					// Node lock for the reset.
					_opLock.lockNode(rdn);
					updateStatus_Reset(node);

					// Example with 4 nodes: 0, 25, 50, 75.
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_RESET_LOTS_OF_NODE_STATUS,
							new Object[]{Integer.valueOf(i++ * 100 / iCnt), flowName});

					// Pauses 1 ms on the first node and every 100th after.
					if(iPos++%100==0)
						ToolUtilities.sleep(1L);
				}
				catch (Throwable exp)
				{
					// Only the message is kept.
					muExp.addException(SrvRes.getString("Error")+" : "+ToolUtilities.getExceptionMessage(exp, true));
				}
				finally
				{
					_opLock.unlockNode(rdn);
				}
			}
		}
		finally
		{
			// Sent even when resets fail.
			EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_END_RESET_STATUS, new Object[]{flowName});
		}

		if(muExp.hasChildException())
			throw muExp;
	}

    

    /**
     * Resets nodes in status 6 or 8, and with blResetSuccessFinished also 5 and 7; the full reset
     * needs a stopped flow.
     */
    public void resetAllErrorNodes(boolean blResetSuccessFinished) throws Exception {
        // Each mode takes its own lock kind.
        if (blResetSuccessFinished) {
            _opLock.lockFlow_ResetAll(getOpLockTimeOut());
        } else {
            _opLock.lockFlow_ResetAllError(getOpLockTimeOut());
        }
        try {
            // Only the full reset requires a stopped flow.
            if (blResetSuccessFinished) {
                assertCurrentStopped();
            }
            String flowName = getFlowName();

            try {

                MultipleException muExp = new MultipleException(SrvRes.getString("Some error occurs when reset status"));

                List<DCoreCacheNode> lstNodes = getAllCachedNodes();
                int iCnt = lstNodes.size();
                int i = 0;
                for (DCoreCacheNode node : lstNodes) {
                    i++;
                    StringLock.LockObject lock = null;
                    try {
                        // Node locked for the status read and reset.
                        lock = _RDNLock.lockDN(node.getRDN());
                        int iStatus = getNodeCmbStatus(node);
                        // status 6 and 8 are always reset, 5 and 7 only when blResetSuccessFinished is set
                        if (6 == iStatus || 8 == iStatus) {
                            updateStatus_Reset(node);
                        } else {
                            if (!blResetSuccessFinished) {
                                continue;
                            } else {
                                if (5 == iStatus || 7 == iStatus) {
                                    updateStatus_Reset(node);
                                } else {
                                    continue;
                                }
                            }
                        }

                        // 1 ms pause every 100 nodes.
                        if (i % 100 == 0) {
                            ToolUtilities.sleep(1);
                        }

                    } catch (Throwable exp) {
                        muExp.addException(SrvRes.getString("Error") + " : "
                                + ToolUtilities.getExceptionMessage(exp, true));
                    } finally {
                        StringLock.unlock(lock);
                    }

                    // Progress from node count.
                    EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_RESET_LOTS_OF_NODE_STATUS,
                            new Object[]{(i * 100) / iCnt, flowName});
                }

                if (muExp.hasChildException()) {
                    throw muExp;
                }
            } finally {
                EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_END_RESET_STATUS, new Object[]{flowName});
                // Statistics rebuilt in finally.
                reloadStasticInfo();
            }

        } finally {
            _opLock.unlockFlow();
        }
    }

    /**
     * Resets the node and all nodes downstream; targets are inserted in front, so the node itself
     * comes last.
     */
    public void resetAllDependNodes_Org(String sNodeRdn) throws Exception {
        if (ToolUtilities.isStringEmpty(sNodeRdn) || getCacheNode(sNodeRdn) == null) {
            return;
        }

        _opLock.lockFlow_ResetAll(getOpLockTimeOut());
        try {

            List<String> lstNeedReset = new ArrayList<String>();
            lstNeedReset.add(sNodeRdn);

            // Nodes reached by several paths appear more than once.
            Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> pair = getAllTargets(sNodeRdn);

            if (pair != null && !ToolUtilities.isObjectEmpty(pair.left)) {
                for (DCoreCacheNode node : pair.left) {
                    // Insertion at the front reverses the discovery order.
                    lstNeedReset.add(0, node.getRDN());
                }
            }

            // Non-forced resets.
            resetRunStatus(lstNeedReset);
        } finally {
            _opLock.unlockFlow();
        }
    }
    /**
     * Resets the node and all its downstream nodes as given by the relation cache.
     */
    public void resetAllDependNodes(String sNodeRdn) throws Exception {
        if (ToolUtilities.isStringEmpty(sNodeRdn) || getCacheNode(sNodeRdn) == null) {
            return;
        }

        _opLock.lockFlow_ResetAll(getOpLockTimeOut());
        try {

            List<String> lstNeedReset = new ArrayList<String>();
            lstNeedReset.add(sNodeRdn);

            // The node is added so it is reset too.
            Set<String> allDst = getRelationCache().getAllTarget(sNodeRdn);
            allDst.add(sNodeRdn);
            // Order is the set's iteration order.
            resetRunStatus(allDst);
        } finally {
            _opLock.unlockFlow();
        }
    }
    
    
    /**
     * Root's name.
     */
    public String getFlowName() {
    	return getDCoreRoot().getName();
    }
    
    /**
     * Cached flag.
     */
    public boolean isIgnoreRelation() {
        return _isIgnoreRelation;
    }

    /**
     * Resolves the node from PSM and job; null if none.
     */
    public Set<String> deleteUnnecessaryDependence(PsmAndJob psmJob, boolean ignoreVersion) throws Exception {

        DCoreCacheNode coreNode = mdaMgr.getInstance().getCoreOfPsm(this.getDCoreRoot(), psmJob.getJobName(),
                psmJob.getPsmRDN());
        if (coreNode == null) {
            return null;
        }

        return deleteUnnecessaryDependence(coreNode.getRDN(), ignoreVersion);
    }

    /**
     * Removes the links to the node from sources that already reach it through another source.
     *
     */
    public Set<String> deleteUnnecessaryDependence(String sCoreRDN, boolean ignoreVersion) throws MultipleException {

		// Node looked up through FlowMgr.
		DCoreCacheNode rootNode = FlowMgr.getInstance().getCachedNode(sCoreRDN);
        if (rootNode == null) {
            return null;
        }
        // Null or empty, nothing to delete.
        Set<String> unnsRdns = getUnnecessaryDependence(sCoreRDN);
        if (ToolUtilities.isCollectionEmpty(unnsRdns)) {
            return unnsRdns;
        }

        MultipleException exception = new MultipleException(
                SrvRes.getString("Failed to remove unnecessary dependence of") + " : " + rootNode.getName());

        // Each failing deletion is collected and the rest go on.
        for (String srcRdn : unnsRdns) {
            try {
                this.deleteDCoreRelation(srcRdn, sCoreRDN,ignoreVersion);
            } catch (Exception exp) {
                exception.addException(
                        new Exception("Failed to remove relation between " + srcRdn + ", " + rootNode.getName(), exp));
            }
        }

        if (exception.hasChildException()) {
            throw exception;
        }
        return unnsRdns;
    }

    /**
     * Runs the redundant-link removal on every node with progress; an event is sent only if
     * something was deleted and nothing failed.
     */
    public void deleteUnnecessaryDependence(ProgressControllerFEIntf prog, boolean ignoreVersion) throws Exception {
        boolean hasDelete = false;
        try {
            List<DCoreCacheNode> allNodes = getAllCachedNodes();
            int iCnt = allNodes.size();
            for (int i = 0; i < iCnt; i++) {
                ProgressCtrlUtil.assertCancel(prog);

                DCoreCacheNode node = allNodes.get(i);
                ProgressCtrlUtil.sendProcess(prog, i * 100 / iCnt,
                        SrvRes.getString("Remove unnecessary dependence of") + " : " + node.getName(), true);

                // Non-empty result means a deletion.
                Set<String> setDeleted = deleteUnnecessaryDependence(node.getRDN(),ignoreVersion);
                if (!ToolUtilities.isObjectEmpty(setDeleted)) {
                    hasDelete = true;
                }

                if (i % 50 == 0) {
                    ToolUtilities.sleep(1);
                }
            }
        } catch (Throwable err) {
            ProgressCtrlUtil.setException(err, prog);
            ToolUtilities.throwException(err);
        } finally {
            ProgressCtrlUtil.sendFinishProcess(prog);
        }
        
        
        // Skipped when an exception was rethrown above.
        if(hasDelete)
        	EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DCORE_UNNECESSARY_RELATION_DELETED,new Object[]{getDCoreRoot().getRDN()});
    }
 
   /**
    * Graph queries delegated to _relCache.
    */
   public Set<String> getSource(String dst) {
	   return _relCache.getSource(dst);
   }
   public Set<String> getTarget(String src) {
	   return _relCache.getTarget(src);
   }
   
   
   /**
    * Existence checks on the graph.
    */
   public boolean hasSources(String dst) {
	   return _relCache.hasSource(dst);
   }
   public boolean hasTarget(String src) {
	   return _relCache.hasTarget(src);
   }
   
   
   /**
    * Direct counts.
    */
   public int getSourceCount(String dst) {
	   return _relCache.getSourceCount(dst);
   }
   public int getTargetCount(String src) {
	   return _relCache.getTargetCount(src);
   }
   
   /**
    * Direct edge test.
    */
   public boolean containsRelation(String src, String dst) {
	   return _relCache.containsRelation(src, dst);
   }

   /**
    * Null when the node has no sources.
    */
   public Set<String> getUnnecessaryDependence(String sCoreNodeRDN) {
	   Set<String> sources = _relCache.getSource(sCoreNodeRDN);
       if (ToolUtilities.isCollectionEmpty(sources)) {
           return null;
       }
	   return getUnnecessaryDependence(sources,sCoreNodeRDN);
   }
   
   /**
    * All paths from src to dst in the graph.
    */
   public List<NodePath<String>> getAllPathBetween(String src, String dst) {
	   return _relCache.getAllPathBetween(src, dst);
   }
   
   /**
    * A source with at least two paths to dst is redundant when the longest one passes another
    * source of dst; e.g. sources {A, B} with A→B→D and A→D make A redundant if that path contains
    * B.
    */
   public Set<String> getUnnecessaryDependence(Set<String> sources, String dst) {
       long curtime = System.currentTimeMillis();

       Set<String> setUnnecessary = new TreeSet<String>();

       // for multiple sources, check if exists relation between other sources.
       // at last, collect the sources has on any relation to another source, it is unnecessary
       for(String src: sources) {
           // A single path can't be redundant.
           List<NodePath<String>> lstPaths = _relCache.getAllPathBetween(src, dst);
           if(lstPaths.size() <=1) {
               continue;
           }
           
           // get the longest path
           NodePath longPath = null;
           // First longest path wins on ties.
           for(NodePath path: lstPaths) {
               if(longPath == null) {
                   longPath = path;
               }
               else {
                   if(path.size()> longPath.size()) {
                       longPath = path;
                   }
               }
           }
 
           
           // Any source on the path marks src.
           for(Object ss: longPath) {
               String oneNode = (String)ss;
               if(sources.contains(oneNode)) {
                   setUnnecessary.add(src);
               }
           }
       }

       return setUnnecessary;
   }

    /**
     * Stamp under its own lock.
     */
    public void touchTimeTicker() {
        _lockLastTouchTime.lock();
        try {
            _lastTouchTime = System.currentTimeMillis();
        } finally {
            _lockLastTouchTime.unlock();
        }
    }
    
    /**
     * Read under the same lock.
     */
    public long getLastTouchTime() {
        _lockLastTouchTime.lock();
        try {
            return _lastTouchTime;
        } finally {
            _lockLastTouchTime.unlock();
        }
    }

    /**
     * Starts 600 threads compiling and running an MVEL expression every 10 ms.
     */
    public static void main(String[] args) {
        for (int i = 0; i < 600; i++) {
            Thread thrd = new Thread() {

                @Override
                public void run() {
                    while(true) {
                        Object bin=MVEL.compileExpression("System.out.println(\"hello\")");
                        MVEL.executeExpression(bin,new TreeMap());
                        
                        ToolUtilities.sleep(10);
                    }
                }
                
            };

            thrd.start();
        }
    }

    /**
     * Debug flag.
     */
    public boolean isDebug_SimulateRunEmpty() {
        return _isDebug_SimulateRunEmpty;
    }

    public void setDebug_SimulateRunEmpty(boolean isDebug) {
        _isDebug_SimulateRunEmpty = isDebug;
    }

    /**
     * Node lock around the suspend.
     */
    public void setNodeSuspend(String sRDN, boolean blSuspend) throws TimeoutException, McException {
        _opLock.lockNode(sRDN);
        try {
            updateStatus_Suspend(sRDN, blSuspend);
        } finally {
            _opLock.unlockNode(sRDN);
        }
    }

    /**
     * Verifying overload.
     */
    public void setNodeIgnoreFailed(String sRDN, String sIgnoreMsg) throws McException, TimeoutException {
        setNodeIgnoreFailed(sRDN, sIgnoreMsg, true);
    }

    /**
     * Node lock around the ignore.
     */
    public void setNodeIgnoreFailed(String sRDN, String sIgnoreMsg, boolean verify)
            throws McException, TimeoutException {
        _opLock.lockNode(sRDN);
        try {
            updateStatus_IgnoreFail(sRDN, sIgnoreMsg, verify);
        } finally {
            _opLock.unlockNode(sRDN);
        }
    }

    /**
     * Stores a new agent; the same agent is a no-op.
     */
    public void updatePool_Agent(String sRDN, String agentName) throws Exception {
        StringLock.LockObject lock = _RDNLock.lockDN(sRDN);
        try {
            DCoreBase mo = getCachedMoClone(sRDN);
            // No change, no update.
            if(ToolUtilities.isStringEqual(mo.getAgent(), agentName)) {
                return;
            }
            
            mo.setAgent(agentName);
            mo = (DCoreBase) updateDCoreMo(mo,false,false);
        } finally {
            StringLock.unlock(lock);
        }
    }

    /**
     * Sets the agent on every node with progress.
     */
    public void updateAllPoolAgent(ProgressControllerFEIntf prog, String sAgentName) throws Exception {
        try {
            List<DCoreCacheNode> allNodes = getAllCachedNodes();
            int iCnt = allNodes.size();
            for (int i = 0; i < iCnt; i++) {
                ProgressCtrlUtil.assertCancel(prog);

                DCoreCacheNode node = allNodes.get(i);
                ProgressCtrlUtil.sendProcess(prog, i * 100 / iCnt, SrvRes.getString("Update agent of") + " : " + node.getName(),
                        true);

                this.updatePool_Agent(node.getRDN(), sAgentName);

                if (i % 50 == 0) {
                    ToolUtilities.sleep(1);
                }
            }
        } catch (Throwable err) {
            ProgressCtrlUtil.setException(err, prog);
            ToolUtilities.throwException(err);
        } finally {
            ProgressCtrlUtil.sendFinishProcess(prog);
        }
    }

    /**
     * Caller must call unlockFlowOperation.
     */
    public void lockUploadingProduction() throws TimeoutException {
        _opLock.lockFlow_UploadingProduction(getOpLockTimeOut());
    }
    
    /**
     * Releases the flow lock.
     */
    public void unlockFlowOperation() {
        _opLock.unlockFlow();
    }
    
    /**
     * Import lock.
     */
    @Override
    public void lockFlow_ImportDFP() throws TimeoutException {
        _opLock.lockFlow_ImportDFP(this.getOpLockTimeOut());
    }

    @Override
    public void unlockFlow() {
        _opLock.unlockFlow();
    }
    
    /**
     * First cached node depending on the PSM with the given job; null for bad input, no match or
     * errors.
     */
    public DCoreCacheNode getCoreOfPsm(String sJobName, ManagedData psmMO) throws McValidationException, McException {
        if (ToolUtilities.isStringEmpty(sJobName) || psmMO == null) {
            return null;
        }
        MDMgrConn moMgr = null;
        try {
            moMgr = getMoMgr();
            // Dependency relations of the PSM.
            List<String> lst = moMgr.getRelatedByDNList((MDBase) psmMO, true, RelationShipType.getDependency());
            if (lst == null || lst.isEmpty()) {
                return null;
            }

            List<DCoreCacheNode> lstRet = new ArrayList<DCoreCacheNode>();
            for (int i = 0, size = lst.size(); i < size; i++) {
                String sCoreRdn = lst.get(i);
                DCoreCacheNode coreNode = getCacheNode(sCoreRdn);
                // Job name must match exactly.
                if (coreNode != null && sJobName.equals(coreNode.getDependJob())) {
                    return coreNode;
                }
            }

            return null;
        } catch (Throwable err) {
            ToolUtilities.error("DataCoreCache", err);
            return null;
        } finally {
            if (moMgr != null) {
                moMgr.close();
            }
        }
    }


	/**
	 * Interface form.
	 */
	@Override
	public FlowNodeKey getFlowNodeOfPsm(ManagedData psmMO, String sJobName) throws McException {
		return getCoreOfPsm(sJobName, psmMO);
	}

	/**
	 * Creates the node if missing, then stores PSM, job and period on it.
	 */
	@Override
	public DCoreCacheNode createFlowNodeOfPsm(String sJobName, ManagedData psm, boolean ignoreVersion) throws Exception {
		DCoreCacheNode coreNode = getCoreOfPsm(sJobName, psm);
        if (coreNode == null) {
            DCorePool newPool = new DCorePool();
            newPool.setDependPSM(psm, sJobName);
            newPool.setPeriod(this.getDCoreRoot().getPeriodic().getPeriodic());

            newPool = (DCorePool) this.createDCoreMO(newPool, ignoreVersion);
            coreNode = getCacheNode(newPool.getRDN());
        }

        // Re-applied even for an existing node.
        DCorePool pool = (DCorePool) getCachedMoClone(coreNode.getRDN());
        pool.setDependPSM(psm, sJobName);
        pool.setPeriod(this.getDCoreRoot().getPeriodic().getPeriodic());
        
        this.updateDCoreMo(pool, ignoreVersion);
        return getCacheNode(coreNode.getRDN());
	}

	/**
	 * Version checking on.
	 */
	@Override
	public ManagedData createFlowLink(ProgressControllerFEIntf prog, String sourceRND, String targetRDN) throws McValidationException, McException {
		return createDCoreRelation(prog, sourceRND, targetRDN,false);
	}

	/**
	 * Builds a relation with this flow's periodic so the periodic check passes.
	 */
	@Override
	public ManagedData importFlowLink(ProgressControllerFEIntf prog, String srcGUID, String srcJob, String dstGUID, String dstJob) throws Exception {
        SimpleDCoreRelation rel = new SimpleDCoreRelation();
        // Same periodic as the flow.
        rel.setPeriodic(this.getPeriodic());
        rel.setSrcGUID(srcGUID);
        rel.setDstGUID(dstGUID);
        rel.setSrcJob(srcJob);
        rel.setDstJob(dstJob);

        return importDCoreRelation(prog, rel, false,false);
	}
	
	/**
	 * Root object.
	 */
	@Override
	public DCoreRoot getFlowMo() {
		return getDCoreRoot();
	}

	/**
	 * Null when no relation exists.
	 */
	@Override
	public FlowLinkKey findLink(String src, String dst) {
		MDRelationShipIntf rel = findRelation(src, dst);
		if(rel ==null)
			return null;
		return new FlowLinkKey(rel);
	}

	@Override
	public void deleteFlowLink(String srcRdn, String dstRdn) throws McException {
		deleteDCoreRelation(srcRdn, dstRdn);
	}
	
	/**
	 * Op time from root.
	 */
	@Override
	public long getOptime() {
		return getFlowMo().getOpTimeMill();
	}
	
	@Override
	public long getAppOptime() {
		return getFlowMo().getAppOpTimeMill();
	}

	/**
	 * Cache lookup.
	 */
	@Override
	public DCoreCacheNode getDCoreCacheNode(String sRDN) {
		return getCacheNode(sRDN);
	}

	// ---- members the flow code calls ----

	/** Milliseconds to wait for the flow's operation lock. */
	public long getOpLockTimeOut() {
		// Configured value, default 120000 ms.
		return com.telrito.common.util.MppContext.getLong("com.telrito.core.flow.oplock.timeout", 120000L);
	}

	/**
	 * Flow name.
	 */
	public String getName() {
		return getFlowName();
	}

	/**
	 * Read under this object's monitor.
	 */
	public DCorePeriodic getPeriodic() {
		synchronized (this) {
			return periodic;
		}
	}

	/**
	 * Root's op time.
	 */
	public long getOpTimeMill() {
		return getDCoreRoot().getOpTimeMill();
	}

	/**
	 * New object each call.
	 */
	public OpTime getOpTime() {
		return new OpTime(getOpTimeMill());
	}

	public long getAppOptimeMill() {
		return getDCoreRoot().getAppOpTimeMill();
	}

	public OpTime getAppOpTime() {
		return new OpTime(getAppOptimeMill());
	}

	/**
	 * Main cache lookup.
	 */
	@Override
	public DCoreCacheNode getCacheNode(String sRDN) {
		return _mainCache.getCacheNode(sRDN);
	}

	/** The cached node as a new mo; null when the node is not cached. */
	public DCoreBase getCachedMo(String sRDN) {
		// Validation failures are wrapped unchecked.
		DCoreCacheNode node = getCacheNode(sRDN);
		if (node == null)
			return null;
		try {
			return node.createMo();
		} catch (McValidationException exp) {
			throw new RuntimeException(exp);
		}
	}

	/** Same as getCachedMo: every call builds a new mo from the cached node. */
	public DCoreBase getCachedMoClone(String sRDN) {
		return getCachedMo(sRDN);
	}

	/**
	 * Cache map.
	 */
	public Map<String, DCoreCacheNode> getMapCachedNodes() {
		return _mainCache.getMapCachedNodes();
	}

	/**
	 * Relation graph.
	 */
	@Override
	public DCoreRelationCache getRelationCache() {
		return _relCache;
	}

	/**
	 * Snapshot under the layer lock so callers can iterate freely.
	 */
	public Set<DCoreCacheNode> getFirstLayerClone() {
		_lockLayerCache.lock();
		try {
			return new TreeSet<DCoreCacheNode>(firstLayer);
		} finally {
			_lockLayerCache.unlock();
		}
	}

	public Set<DCoreCacheNode> getLastLayerClone() {
		_lockLayerCache.lock();
		try {
			return new TreeSet<DCoreCacheNode>(lastLayer);
		} finally {
			_lockLayerCache.unlock();
		}
	}

	public Set<DCoreCacheNode> getAloneNodeClone() {
		_lockLayerCache.lock();
		try {
			return new TreeSet<DCoreCacheNode>(aloneNode);
		} finally {
			_lockLayerCache.unlock();
		}
	}

	/** Counts the nodes again from the cache for the flow's current op time. */
	public void reloadStasticInfo() {
		// Builds new statistics from the cache outside any lock.
		DCoreStastic st = new DCoreStastic(getDCoreRoot());
		long opTime = getOpTimeMill();
		for (DCoreCacheNode node : getAllCachedNodes()) {
			st.addOneNode(opTime, node);
		}
		// Swapped under this object's monitor.
		synchronized (this) {
			_statusStastic = st;
		}
		// Next queryStastic refreshes.
		_lastQueryStasticTime = -1;
	}

	/** Flow, layers, event queues and thread pool, for logs. */
	public String printString() {
		// One-line flow summary plus queue and pool state.
		StringBuilder sb = new StringBuilder();
		sb.append("Flow=").append(getFlowName()).append(", OpTime=").append(ToolUtilities.time2String(getOpTimeMill(), false));
		sb.append(", Nodes=").append(_mainCache.size());
		sb.append(", FirstLayer=").append(getFirstLayerClone().size()).append(", LastLayer=").append(getLastLayerClone().size());
		sb.append(", Alone=").append(getAloneNodeClone().size());
		sb.append(", StartingPeriod=").append(isStartingRunOnePeriodic()).append(", TryingTerminate=").append(isTryingTerminate());
		sb.append(", Terminating=").append(isTerminating());
		sb.append("\nEventQ=").append(_evtQ_TryRunNextNode == null ? 0 : _evtQ_TryRunNextNode.getEventCount());
		sb.append(", CheckConditionQ=").append(_evtQ_CheckCondition == null ? 0 : _evtQ_CheckCondition.getEventCount());
		sb.append("\nThreadPool=").append(EXT_printThreadPool());
		return sb.toString();
	}

	// -- start of one period: begun and ended by startRunOnePeriodic
	final java.util.concurrent.atomic.AtomicInteger _startingPeriodCount = new java.util.concurrent.atomic.AtomicInteger();

	/**
	 * Incremented at the start of startRunOnePeriodic.
	 */
	protected void setBeginRunOnePeriodic() {
		_startingPeriodCount.incrementAndGet();
	}

	protected void endStartRunOnePeriodic() {
		_startingPeriodCount.decrementAndGet();
	}

	/**
	 * True while any start is in progress.
	 */
	public boolean isStartingRunOnePeriodic() {
		return _startingPeriodCount.get() > 0;
	}

	// -- termination of all running nodes
	volatile boolean _tryingTerminate = false;

	/** True from a terminate request until the terminate is done; starting loops stop on it. */
	public boolean isTryingTerminate() {
		// Read by the start loops.
		return _tryingTerminate;
	}

	/**
	 * No suspend.
	 */
	public void terminateAll() {
		terminateAll(false);
	}

	/**
	 * Stops all running and waiting nodes of the flow and waits for it; with
	 * isSuspendAfterTerminate the flow is suspended first so no new period starts.
	 */
	public void terminateAll(boolean isSuspendAfterTerminate) {
		// Flag set first so start loops stop; cleared in finally.
		_tryingTerminate = true;
		try {
			try {
				// Plugin failures logged.
				SysPluginMgr.newInstance(FlowHook.class).beforeTerminateFlow(getDCoreRoot());
			} catch (Throwable exp) {
				ToolUtilities.fatal(LOG, exp);
			}
			// Suspend before stopping so no new period starts.
			if (isSuspendAfterTerminate && getDCoreRoot().isActive()) {
				try {
					setFlowMoSuspend();
				} catch (Throwable exp) {
					ToolUtilities.error(LOG, "Failed to suspend flow : " + getFlowName(), exp);
				}
			}
			// Held while queues and executor are cleared.
			_terminateLock.lock();
			try {
				if (_evtQ_TryRunNextNode != null)
					_evtQ_TryRunNextNode.clearAllEvents();
				if (_evtQ_CheckCondition != null)
					_evtQ_CheckCondition.clearAllEvents();
				EXT_terminateAll();
			} finally {
				_terminateLock.unlock();
			}
			// Statistics rebuilt after the stop.
			reloadStasticInfo();
			try {
				SysPluginMgr.newInstance(FlowHook.class).afterTerminateFlow(getDCoreRoot());
			} catch (Throwable exp) {
				ToolUtilities.fatal(LOG, exp);
			}
		} finally {
			// Cleared on every exit.
			_tryingTerminate = false;
		}
	}

	/** terminateAll on its own thread; returns at once. */
	public void startTerminateAll(final boolean isSuspendAfterTerminate) {
		// Flag set before the thread starts so callers see it at once.
		_tryingTerminate = true;
		Thread thr = new Thread("Terminate flow : " + getFlowName()) {
			@Override
			public void run() {
				try {
					terminateAll(isSuspendAfterTerminate);
				} catch (Throwable err) {
					ToolUtilities.error(LOG, "Failed to terminate flow : " + getFlowName(), err);
				}
			}
		};
		thr.start();
	}

	/** Lets the event queues that exist take events again after a stop. */
	public void setEventQResume() {
		// Only existing queues.
		if (_evtQ_TryRunNextNode != null)
			_evtQ_TryRunNextNode.setPause(false);
		if (_evtQ_CheckCondition != null)
			_evtQ_CheckCondition.setPause(false);
	}

	/**
	 * After the flow's op time changed from oldOpTime to newOpTime: resets every node to the new
	 * period (after stopping the running ones when isTerminateFirst) and counts the nodes again.
	 */
	protected void switchPeriod(boolean isTerminateFirst, long oldOpTime, long newOpTime) throws Exception {
		// With isTerminateFirst, running nodes stop before the resets.
		if (isTerminateFirst)
			terminateAll();
		// Op times read from the root already stored.
		DCoreRoot flow = getDCoreRoot();
		OpTime newOptimeObj = flow.getOpTime();
		OpTime newAppOptimeObj = flow.getAppOpTime();
		// Forced resets, no history.
		for (DCoreCacheNode node : getAllCachedNodes()) {
			updateStatus_Reset(node, true, false, newOptimeObj, newAppOptimeObj);
		}
		reloadStasticInfo();
		try {
			SysPluginMgr.newInstance(FlowHook.class).afterChangeOptime(getDCoreRoot(), oldOpTime, newOpTime);
		} catch (Throwable exp) {
			ToolUtilities.fatal(LOG, exp);
		}
	}

	/**
	 * For a fixed flow: when the current period of its periodic is later than its op time and the
	 * flow is ready, switches to that period and starts it.
	 */
	public void trySwitchNextPeriod() throws Exception {
		// Switches a flow to the current period if active, later than now and ready.
		if (!getDCoreRoot().isActive())
			return;
		// Current period start for now.
		long newOpTime = DCorePeriodic.calCurrOpTime(getPeriodic(), System.currentTimeMillis());
		if (newOpTime <= getOpTimeMill())
			return;
		// Must be idle and finished.
		if (!isReadyToSwitchPeriodic())
			return;
		forceChangeOptime(null, newOpTime);
		startRunOnePeriodic();
	}

	/**
	 * Reads the flow's nodes and pipes from storage again and rebuilds the node cache, the
	 * relations, the layers and the statistics; with isReloadRoot the flow root is read again first.
	 */
	public DCoreCache reloadCoreCache(boolean isReloadRoot) {
		// Rebuilds everything from the store.
		try {
			// Root reread first when asked.
			if (isReloadRoot) {
				MDMgrConn conn = getMoMgr();
				try {
					setCoreRoot((DCoreRoot) conn.getMO(getDCoreRoot().getRDN()), true);
				} finally {
					closeMoConn(conn);
				}
			}
			// Fresh statistics.
			synchronized (this) {
				_statusStastic = new DCoreStastic(getDCoreRoot());
			}
			// Caches cleared before reloading.
			_mainCache.clear();
			_relCache.clearAll();
			_lockLayerCache.lock();
			try {
				firstLayer.clear();
				lastLayer.clear();
				aloneNode.clear();
			} finally {
				_lockLayerCache.unlock();
			}
			// Every stored node added.
			for (DCoreBase mo : getAllDataCoreMos()) {
				addMainCache(new DCoreCacheNode(mo), mo);
			}
			// Relations with an uncached end are skipped.
			for (MDRelationShipIntf rel : getAllDCorePipes()) {
				String src = rel.getSourceMO(), dst = rel.getTargetMO();
				if (getCacheNode(src) != null && getCacheNode(dst) != null)
					_relCache.addRelation(src, dst);
			}
			// Layers computed after all relations are loaded.
			for (DCoreCacheNode node : getAllCachedNodes()) {
				updateLayerCache(node);
			}
			_lastQueryStasticTime = -1;
			return this;
		} catch (Exception exp) {
			ToolUtilities.error(LOG, "Failed to load flow cache : " + getFlowName(), exp);
			throw new RuntimeException(exp);
		}
	}
}
