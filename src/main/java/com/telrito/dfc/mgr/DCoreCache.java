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

public class DCoreCache implements FlowCacheIntf, Serializable {
	ReentrantLock _terminateLock = new ReentrantLock();
	public static final String LOG = "DataCoreCache";

	DCorePeriodic periodic = null;

	/** The _ RDN lock. */
	// 保证一个DataCore对象的有且只有一个线程对他进行更新：
	protected StringLock _RDNLock = new StringLock(120000L);// 最长等待2分钟.

	protected boolean _isDebug_SimulateRunEmpty = false;

	/** The _last query stastic time. */
	protected long _lastQueryStasticTime = -1;

	/** The _status stastic. */
	DCoreStastic _statusStastic = null;

	// ===================================================================================
	// === 对每一个Job的第一层依赖(被依赖)作缓存: ===
	ReentrantLock _lockLayerCache = new ReentrantLock();
	/**
	 * These sets are TreeSets, so DCoreCacheNode needs an ordering.
	 */
	Set<DCoreCacheNode> firstLayer = new TreeSet<DCoreCacheNode>();
	TreeSet<DCoreCacheNode> lastLayer = new TreeSet<DCoreCacheNode>();
	TreeSet<DCoreCacheNode> aloneNode = new TreeSet<DCoreCacheNode>();

	/** The _main cache. */
	// === 处理Job对象和节点、节点与节点之间的关系:
	DCoreMoCache _mainCache = new DCoreMoCache();
	DCoreRelationCache _relCache = new DCoreRelationCache();

	// === 节点调度的事件队列：
	private CmnEventQ _evtQ_TryRunNextNode = null;
	String GUIEVENTQ_LOCK = "GUIEVENTQ_LOCK";

	private CmnEventQ _evtQ_CheckCondition = null;
	String CHKCONDEVENTQ_LOCK = "CHKCONDEVENTQ_LOCK";

	String EXECUTOR_LOCK = "EXECUTOR_LOCK";
	private DFlowExecutor _realExecutor = null;

	private long _lastTouchTime = System.currentTimeMillis();
	private ReentrantLock _lockLastTouchTime = new ReentrantLock();

	DFlowOpLock _opLock = new DFlowOpLock() {

		@Override
		public String getLockFlowMsg() {
			try {
				// The flow name is appended to the lock message. If getting the name throws, the
				// plain message is returned.
				return super.getLockFlowMsg() + " (" + getFlowName() + ")";
			} catch (Throwable err) {
				return super.getLockFlowMsg();
			}
		}
	};

	// ===================================================================================
	// 事件处理用的EVENTS:
	static final String EVT_ADD_NODE_TO_POOL = "EVT_ADD_NODE_TO_POOL";
	static final String EVT_TRY_RUN_NEXT_NODE = "EVT_TRY_RUN_NEXT_NODE";
	static final String EVT_CHECK_START_CONDITION = "EVT_CHECK_START_CONDITION";

	// 清理单个JOB的所有事件:
	public void clearEventQ() {
		_evtQ_TryRunNextNode.clearAllEvents();
	};

	/**
	 * The core root is set before the cache is reloaded.
	 */
	public DCoreCache(DCoreRoot coreRoot) {
		setCoreRoot(coreRoot, true);
		initThis();
	}

	private void initThis() {
		// 重新加载缓存：
		reloadCoreCache(false);
	}

	public CmnEventQ getEventQueue() {
		// GUIEVENTQ_LOCK is an interned string literal, so every DCoreCache instance synchronizes
		// on the same monitor here. The queue is created and started once, on first use.
		synchronized (GUIEVENTQ_LOCK) {
			if (_evtQ_TryRunNextNode != null) {
				return _evtQ_TryRunNextNode;
			}

			// 注册用于调度节点的事件Q:
			_evtQ_TryRunNextNode = new CmnEventQ("DCore Event Q_" + getFlowName(), 5);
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
			_evtQ_TryRunNextNode.start();
			return _evtQ_TryRunNextNode;
		}
	}

	/**
	 * These checks throw before anything is queued. The queue is created lazily on the first call.
	 */
	protected void fireTryRunOneNode(DCoreCacheNode node) throws InterruptedException, McValidationException {
		this.assertNotDestroyed();
		this.EXT_ThrowTerminalException();
		this.assertFlowActive(); // TODO: 是否紧急停止JOB时允许执行呢？这里是不允许的。
		this.getEventQueue().fireEvent(new CmnEvent(EVT_TRY_RUN_NEXT_NODE, new Object[] { node }));
	}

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
					// Errors from the condition check are logged with the node and not rethrown.
					try {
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
		synchronized (EXECUTOR_LOCK) {
			if (_realExecutor == null) {
				_realExecutor = new DFlowExecutor(this);
				try {
					int iSize = getDCoreRoot().getMaxPoolSize();
					// This re-enters EXECUTOR_LOCK. That is allowed because Java monitors are
					// reentrant.
					EXT_setMaxPoolSize(iSize);
				} catch (Exception exp) {
					ToolUtilities.error(LOG, exp);
				}
			}
			return _realExecutor;
		}
	}

	protected void EXT_addNode2RunPool(DCoreCacheNode node) throws RemoteException, TimeoutException {
		DFlowExecutor exe = this.getOrCreateExecutor();
		if (exe != null)
			exe.addNode2RunPool(node);
	}

	protected void EXT_removeFrmPool(String nodeRdn) {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.removeFrmPool(nodeRdn);
	}

	protected void EXT_removeFrmPool(CmnRunnable runn) {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.getQueueCache().removeFrmPool(runn);
	}

	protected void EXT_terminateOnePool(DCoreCacheNode node, long lTimeOut) throws Exception {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.terminateNode(node, lTimeOut);
	}

	protected void EXT_terminateOnePool_WithoutWait(DCoreCacheNode node) throws Exception {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.terminateNode_WithoutWait(node);
	}

	/**
	 * The executor is shut down and then cleared. The next add to the run pool creates a fresh
	 * one.
	 */
	protected void EXT_shutdownExecutor() {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.shutdown();
		clearExecutor();
	}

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

	protected void EXT_ThrowTerminalException() {
		// The termination check runs even when no executor exists.
		this.assertNotTermination();
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			exe.ThrowTerminalException();
	}

	/**
	 * Returns true while any thread holds _terminateLock.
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
	 * The reference is read under the lock, but it may be cleared as soon as the lock is released.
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
		EXT_setMaxPoolSize(null, iSize);
	}

	/**
	 * @param queueRdn
	 *            specify queue RDN
	 * @param iSize
	 *            new size of max pool
	 */
	public void EXT_setMaxPoolSize(String queueRdn, int iSize) {
		synchronized (EXECUTOR_LOCK) {
			if (this._realExecutor != null) {
				this._realExecutor.setMaxPoolSize(queueRdn, iSize);
			}
		}
	}

	/**
	 * Returns 0 when no executor exists.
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
		synchronized (EXECUTOR_LOCK) {
			if (this._realExecutor != null) {
				return _realExecutor.isCurrentRunning();
			}
			return false;
		}
	}

	public String EXT_printThreadPool() {
		synchronized (EXECUTOR_LOCK) {
			if (this._realExecutor != null) {
				return _realExecutor.printThreadPool();
			}
			// Returns "EMPTY" when no executor exists.
			return "EMPTY";
		}
	}

	/**
	 * Returns null when no executor exists.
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
		this.EXT_ThrowTerminalException();
		this.assertFlowActive(); // 监察JOB是否紧急关闭中!

		// Only DCorePool objects are run. For other objects, or when no executor exists yet, the
		// call does nothing, because this path never creates an executor.
		DCoreBase mo = getCachedMo(node.getRDN());

		if (mo instanceof DCorePool) {
			DFlowExecutor exe = this.getExecutor();

			if (exe != null)
				exe.asyncRunCorePool(sCmdUUID, this, rpc, (DCorePool) mo);
		}
	}

	/**
	 * The node's RDN is locked for the whole status update so that only one thread updates a
	 * DataCore object at a time. The lock waits at most 120000 ms (2 minutes) and then throws
	 * TimeoutException. It is released in finally, even when the update throws.
	 */
	public boolean processAsyncResult(DCoreCacheNode node, Object result, RunLog runLog, Throwable exp) throws TimeoutException {
		// 首先锁定这个节点的更新:
		StringLock.LockObject lock = null;
		try {
			lock = _RDNLock.lockDN(node.getRDN());
			return this._processAsyncResult(node, result, runLog, exp);
		} finally {
			StringLock.unlock(lock);
		}
	}

	/**
	 * Results are handled only when the node's op time equals the flow's. A result stamped with
	 * another op time belongs to an older load of the cache, so it is logged and ignored, and
	 * false is returned.
	 */
	public boolean _processAsyncResult(DCoreCacheNode node, Object result, RunLog runLog, Throwable exp) {
		// 首先检查NODE是否过期的缓存，每个节点有一个时戳；
		if (node.getOpTimeMill() != this.getOpTimeMill()) { // 有可能以前的缓存的消息不一致，这里忽略这个消息：
			ToolUtilities.error(LOG, "Some dirty unmatch notification is ignored because optime is unmatched. NodeOptime="
					+ ToolUtilities.time2String(node.getOpTimeMill()) + ", FlowOptime=" + ToolUtilities.time2String(this.getOpTimeMill())
					+ "\nFlow=" + this.getFlowName() + ", Node=" + node + "\n==== Stack ====\n" + ToolUtilities.getCurrentStack());
			return false;
		}

		int iCmbStatus = this.getNodeCmbStatus(node.getRDN());

		// Only combined status 4 is processed. For 5, 6 and 8 the method returns true. Any other
		// status is logged as fatal and returns false. A failure while building the log message is
		// caught, so the outcome stays the same.
		if (4 != iCmbStatus) {
			try {
				String sMsg = node.getName() + "(" + node.getRDN() + "), CombineStatus=" + DCoreBase.getStatusDesc(iCmbStatus)
						+ ", FlowOptime=" + ToolUtilities.time2String(this.getOpTimeMill(), false) + "\n" + node.toString()
						+ "\n === Stack ===\n" + ToolUtilities.getCurrentStack();

				if (exp != null) {
					sMsg += "\n ==== With Exception ==== \n" + ToolUtilities.getExceptionStatck(exp, true);
				}

				if (5 == iCmbStatus || 6 == iCmbStatus || 8 == iCmbStatus) {
					ToolUtilities.debug(LOG, "Some node finished but it is already finished, will remove this runnable : " + sMsg);
					return true;
				}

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
				this.updateStatus_Finished(node.getRDN(), true, null, RunLog.formatMemo(runLog), RunLog.format(runLog));
			} else {
				String sTrace = RunLog.format(runLog);

				// The order of these checks matters when one exception chain matches more than one
				// type. The first match decides the outcome: ignore-and-wait wins over
				// termination, and termination wins over a suspend or reset request.
				if (ToolUtilities.isCausedBy(exp, IgnoreAndWaitException.class)) {
					ToolUtilities.info(LOG, "Node is ignore and wait : " + node);
					this.updateStatus_Reset(node, true);
				} else if (ToolUtilities.isCausedBy(exp, TTerminatedException.class) || ToolUtilities.isCausedBy(exp, InterruptedException.class) || ToolUtilities.isCausedBy(exp, TerminatException.class)
				) {
					ToolUtilities.info(LOG, "Node is terminated : " + node);
					this.updateStatus_Terminated(node.getRDN(), ToolUtilities.getExceptionMessage(exp, true), ToolUtilities.getExceptionStackMessage(exp) + "\n\n" + ToolUtilities.getExceptionStatck(exp, true), sTrace);
				} else if (ToolUtilities.isCausedBy(exp, RequireSuspendNode.class)) {
					ToolUtilities.info(LOG, "Node is RequireSuspendNode : " + node);
					// The node is reset first and then suspended, so the suspend applies to the
					// reset state.
					this.updateStatus_Reset(node, true);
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

			return true;
		} catch (Throwable err) {
			ToolUtilities.fatal(LOG, "!!! Failed to process async EXE result. RPC will be closed : " + node + " (" + node.getRDN()
					+ ")\n" + ToolUtilities.getCurrentStack(), err);
		}
		return false;
	}

	protected ServerRPCIntf EXT_getRunnNodeRpc(String sNodeRDN) {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			return exe.getRunnNodeRpc(sNodeRDN);

		return null;
	}

	protected CmnRunnable EXT_getNodeRunnable(String sNodeRDN) {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			return exe.getQueueCache().findRunnInQueues(sNodeRDN);

		return null;
	}

	public CmnThreadPoolInfo EXT_getRunnNodePoolInfo(String sNodeRDN) {
		DFlowExecutor exe = this.getExecutor();
		if (exe != null)
			return exe.getRunnNodePoolInfo(sNodeRDN);

		return null;
	}

	protected void clearExecutor() {
		synchronized (EXECUTOR_LOCK) {
			_realExecutor = null;
		}
	}

	public boolean hasExecutor() {
		synchronized (EXECUTOR_LOCK) {
			return _realExecutor != null;
		}
	}

	/**
	 * 返回的KeyValuePair分别表示一个依赖节点RDN，一个父亲的DEPENDENCE RDN.
	 */
	public static Set<KeyValuePair> analysisAffect(Set<String> srcNodesRdn, Set<String> affectModelClass) {
		if (ToolUtilities.isCollectionEmpty(srcNodesRdn) || ToolUtilities.isCollectionEmpty(affectModelClass)) {
			return null;
		}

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
	 * Traversal is depth-first along target relations. A node is added only if its model class is
	 * listed, but the search still continues below nodes that are not listed. The relation graph
	 * must be acyclic, since no visited set is kept and a cycle would recurse without end.
	 */
	public static Set<KeyValuePair> analysisAffect(String sourceRDN, Set<String> affectModelClass) {
		if (ToolUtilities.isStringEmpty(sourceRDN) || ToolUtilities.isCollectionEmpty(affectModelClass)) {
			return null;
		}

		Set<KeyValuePair> setRet = new TreeSet<KeyValuePair>();

		List<DCoreCacheNode> targets = DCoreCache.searchTargetNodes(sourceRDN);
		if (ToolUtilities.isCollectionEmpty(targets)) {
			return setRet;
		}

		for (DCoreCacheNode targetNode : targets) {
			if (affectModelClass.contains(MDUtil.getClassNameForSysteMO(targetNode.getPsmClass()))) {
				setRet.add(new KeyValuePair(targetNode.getRDN(), targetNode.getDependenceRDN()));
			}

			Set<KeyValuePair> nextLayerResult = analysisAffect(targetNode.getRDN(), affectModelClass);
			if (ToolUtilities.isCollectionEmpty(nextLayerResult)) {
				continue;
			}
			setRet.addAll(nextLayerResult);
		}

		return setRet;
	}

	/**
	 * Looks up the flow cache that owns this pool. Returns null when no cache owns it.
	 */
	public static List<DCoreCacheNode> searchTargetNodes(String sourceRDN) {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(sourceRDN);
		if (cache == null) {
			return null;
		}

		return cache.getTargetNodes(sourceRDN);
	}

	/**
	 * Returns null rather than an empty list when there are no targets. Throws if a related RDN
	 * has no cached node.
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
				throw new RuntimeException("Found incorrect relation cache which point to a null object");
			}
			lstReturn.add(node);
		}

		return lstReturn;
	}

	public static List<DCoreCacheNode> searchSourceNodes(String targetRDN) {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(targetRDN);
		if (cache == null) {
			return null;
		}

		return cache.getSourceNodes(targetRDN);
	}

	/**
	 * Returns null when there are no sources. Throws if a related RDN has no cached node.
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

	public static Set<String> getSourceNodeRDNs(String targetRDN) {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(targetRDN);
		if (cache == null) {
			return null;
		}

		return cache._relCache.getSource(targetRDN);
	}
}
