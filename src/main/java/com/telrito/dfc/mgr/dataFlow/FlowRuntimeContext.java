/*
 * Holds per-run state for executing a graph of FlowCtrlNode objects: which nodes have finished and
 * from which predecessor, which successors each branch node chose to skip, which thread runs which
 * node, and a pool for parallel nodes. executeNode runs the first node, the one with no
 * predecessor, on the calling thread and sends later nodes to the pool, keeping a counter of
 * submissions in progress. isAllLastArrived, isIgnoredByAnyOneLast and isAnyOneUnignored make the
 * join and skip decisions, finding predecessors through the node's flow. Shutdown moves from
 * graceful to forced, and reportRootError_AndShutdown records the error that ended the run.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.common.util.RuntimeContext;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.TRuntimeContext;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FlowRuntimeContext extends RuntimeContext {
	FlowCtrlNode RT_CurrentNode = null;
	/**
	 * Maps each finished node to the predecessor it was reached from, or to ToolBasic.NULL_OBJECT
	 * for a start node, because ConcurrentHashMap rejects null values.
	 */
	Map<FlowCtrlNode, Object> m_mapFinishedNode = new ConcurrentHashMap<FlowCtrlNode, Object>();
	/**
	 * For each branch node, holds the names of the next nodes it chose to skip; lookups compare
	 * names, not node objects.
	 */
	Map<FlowBranchNode, Vector<String>> m_mapIgnoreNode = new ConcurrentHashMap<FlowBranchNode, Vector<String>>();
	/**
	 * Maps a node name to the thread running it; a second push of the same name replaces the
	 * earlier thread.
	 */
	Map<String, Thread> m_mapRunningThread = new ConcurrentHashMap<String, Thread>();
	/**
	 * Created with a minimum of 0 and a maximum of Integer.MAX_VALUE; setPoolSize lowers the
	 * maximum, and the constructor renames the pool after the flow.
	 */
	CmnThreadPool _pool = new CmnThreadPool("FRC-Pool - " + this.hashCode(), 0, Integer.MAX_VALUE);
	Thread _mainThread = null;
	protected boolean _updateThreadName = true;
	FlowCtrlNode _firstNode = null;
	/**
	 * Greater than zero while any executeNode call is still submitting a node.
	 */
	protected AtomicInteger _isCommitingAsyncNode = new AtomicInteger();
	protected AtomicInteger _atmExeCount = new AtomicInteger();
	Throwable _rootErrorShutdown = null;

	public FlowRuntimeContext(String flowName) {
		_pool.setKeepIdleTime(0);
		_pool.setName("FRC-Pool-" + flowName);
	}

	public void initMainThread() {
		_mainThread = Thread.currentThread();
	}

	public void setUpdateThreadName(boolean updateThreadName) {
		this._updateThreadName = updateThreadName;
	}

	public boolean isUpdateThreadName() {
		return _updateThreadName;
	}

	/**
	 * Renames the current thread only when the flag is set. The pool name is added from the ETL
	 * context's $POOL_NAME$ global when that context is present, and is empty otherwise. currNode
	 * must not be null.
	 */
	public void updateCurrentThreadName(FlowCtrlNode currNode, FlowCtrlNode lastNode, String status) {
		if (isUpdateThreadName()) {
			String poolName = "";
			TRuntimeContext rc = (TRuntimeContext) getParam("$PARAM_ETL_RUNTIME_RC$");
			if (rc != null) {
				poolName = ToolBasic.getString(rc.getGlobalParam("$POOL_NAME$"), "");
			}
			Thread.currentThread().setName("FRC-Pool-Job = " + poolName + " - " + currNode.getName() + ", Last="
					+ lastNode + ", [" + status + "]");
		}
	}

	@Override
	public synchronized Object clone() {
		FlowRuntimeContext o = (FlowRuntimeContext) super.clone();
		return o;
	}

	@Override
	public synchronized FlowRuntimeContext cloneNew() {
		return (FlowRuntimeContext) this.clone();
	}

	public synchronized void setCurrentNode(FlowCtrlNode currNode) {
		this.RT_CurrentNode = currNode;
	}

	public synchronized FlowCtrlNode getCurrentNode() {
		return RT_CurrentNode;
	}

	public synchronized Collection<FlowCtrlNode> getFinishedNode() {
		return m_mapFinishedNode.keySet();
	}

	public synchronized void addFinishedNode(FlowCtrlNode node, FlowCtrlNode lastNode) {
		m_mapFinishedNode.put(node, lastNode == null ? ToolBasic.NULL_OBJECT : lastNode);
	}

	public synchronized boolean isAlreadyRun(FlowCtrlNode currNode) {
		return m_mapFinishedNode.containsKey(currNode);
	}

	public void clearIgnoreFlag(FlowCtrlNode node) {
		m_mapIgnoreNode.remove(node);
	}

	/**
	 * Clearing both records lets the node run again from a clean state; the ignore map is keyed by
	 * branch node, so clearIgnoreFlag only has an effect when node is a FlowBranchNode.
	 */
	public void clearRunFinished(FlowCtrlNode node) {
		m_mapFinishedNode.remove(node);
		clearIgnoreFlag(node);
	}

	/**
	 * Returns false as soon as any predecessor is unfinished, and true when there are no
	 * predecessors. A finished predecessor whose runtime result is a Throwable is rethrown inside
	 * a RuntimeException, so the join fails instead of running.
	 */
	public synchronized boolean isAllLastArrived(FlowCtrlNode currNode) {
		Map<String, FlowCtrlNode> myLastNode = currNode.getFlow().getLastNodes(currNode);
		Iterator<String> itLast = myLastNode.keySet().iterator();

		while (itLast.hasNext()) {
			String nodeName = itLast.next();
			FlowCtrlNode lastNode = myLastNode.get(nodeName);
			if (!isAlreadyRun(lastNode)) {
				return false;
			} else {
				if (lastNode.getRuntimeResult() != null && lastNode.getRuntimeResult() instanceof Throwable) {
					throw new RuntimeException((Throwable) lastNode.getRuntimeResult());
				}
			}
		}
		return true;
	}

	/**
	 * 添加忽略节点，主分支节点指定忽略。
	 * 
	 * @param brcNode
	 *            主分支节点
	 * @param ignoreNode
	 *            需要忽略的 next 节点.
	 */
	public synchronized void addIgnoreNode(FlowBranchNode brcNode, FlowCtrlNode ignoreNode) {
		Vector<String> rec = m_mapIgnoreNode.get(brcNode);
		if (rec == null) {
			rec = new Vector<String>();
			m_mapIgnoreNode.put(brcNode, rec);
		}
		rec.add(ignoreNode.getName());
	}

	/**
	 * A null next node, or a branch that has recorded no skips, counts as not ignored.
	 */
	public boolean isIgnoredNode(FlowBranchNode brcNode, FlowCtrlNode nextNode) {
		if (nextNode == null)
			return false;
		Vector<String> rec = m_mapIgnoreNode.get(brcNode);
		if (rec == null)
			return false;
		return rec.contains(nextNode.getName());
	}

	/**
	 * A finished branch predecessor counts if it listed currNode as skipped. An unfinished
	 * predecessor counts if it was skipped further up, which is checked recursively. For example,
	 * if branch A skips B and C follows B, B is unfinished, so the check recurses into B and finds
	 * that A skipped it, and the result is true.
	 */
	public synchronized boolean isIgnoredByAnyOneLast(FlowCtrlNode currNode) {
		Map<String, FlowCtrlNode> mapNodes = currNode.getFlow().getLastNodes(currNode);
		if (ToolUtilities.isObjectEmpty(mapNodes)) {
			return false;
		}

		for (FlowCtrlNode lastNode : mapNodes.values()) {
			if (!isAlreadyRun(lastNode)) {
				boolean ignoreLast = isIgnoredByAnyOneLast(lastNode);
				if (ignoreLast)
					return true;
			} else {
				if (lastNode instanceof FlowBranchNode) {
					boolean ignored = isIgnoredNode((FlowBranchNode) lastNode, currNode);
					if (ignored)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true when there are no predecessors, or when any finished predecessor is not a
	 * branch or is a branch that did not skip currNode. Unfinished predecessors are passed over,
	 * so the result is false when none has finished.
	 */
	public synchronized boolean isAnyOneUnignored(FlowCtrlNode currNode) {
		Map<String, FlowCtrlNode> mapNodes = currNode.getFlow().getLastNodes(currNode);
		if (ToolUtilities.isObjectEmpty(mapNodes)) {
			return true;
		}

		for (FlowCtrlNode lastNode : mapNodes.values()) {
			if (!isAlreadyRun(lastNode)) {
				continue;
			} else {
				if (lastNode instanceof FlowBranchNode) {
					boolean ignored = isIgnoredNode((FlowBranchNode) lastNode, currNode);
					if (!ignored) // 没有被忽略.
						return true;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	public void pushRunningThread(String nodeName) {
		m_mapRunningThread.put(nodeName, Thread.currentThread());
	}

	public void quitRunningThread(String nodeName) {
		m_mapRunningThread.remove(nodeName);
	}

	public Thread getRunningThread(String nodeName) {
		return m_mapRunningThread.get(nodeName);
	}

	/**
	 * True when some node is registered to a thread other than the caller's.
	 */
	public boolean hasOtherRunningThread() {
		if (m_mapRunningThread.isEmpty())
			return false;
		Thread cur = Thread.currentThread();
		for (Thread thrd : m_mapRunningThread.values()) {
			if (thrd.equals(cur))
				continue;
			else
				return true;
		}
		return false;
	}

	public void setPoolSize(int poolSize) {
		_pool.setMax(poolSize);
	}

	/**
	 * The start node, where lastNode is null, is recorded as _firstNode and run synchronously, so
	 * this call returns only after it ends. Other nodes are queued on the pool, and the returned
	 * ThreadParallel may still be running. The finally block keeps the counter balanced even if
	 * rpc or the submission throws.
	 */
	public FlowCtrlNode.ThreadParallel executeNode(final FlowCtrlNode thisNode, final FlowCtrlNode lastNode,
			final FlowCtrlNode.JUMP_FLAG jumpFlag) {
		this.beginCommitAsyncNode();
		try {
			rpc();
			if (lastNode == null) {
				_firstNode = thisNode;
			}
			FlowCtrlNode.ThreadParallel thrd = new FlowCtrlNode.ThreadParallel(lastNode, thisNode, this, null,
					jumpFlag);
			if (lastNode == null) {
				thrd.run();
			} else {
				_pool.run(thrd);
			}
			return thrd;
		} finally {
			this.endCommitAsyncNode();
		}
	}

	protected void incExeCount() {
		_atmExeCount.incrementAndGet();
	}

	protected void decExeCount() {
		_atmExeCount.decrementAndGet();
	}

	public int getRunningCount() {
		return _atmExeCount.get();
	}

	protected void beginCommitAsyncNode() {
		_isCommitingAsyncNode.incrementAndGet();
	}

	protected void endCommitAsyncNode() {
		_isCommitingAsyncNode.decrementAndGet();
	}

	public boolean isCommitingAsyncNode() {
		return _isCommitingAsyncNode.get() > 0;
	}

	public TRuntimeContext getRC() {
		return (TRuntimeContext) getParam("$RC$");
	}

	public void rpc() {
		TRuntimeContext rc = getRC();
		if (rc != null)
			rc.rpc();
	}

	public ETLRpcImpl getRPC() {
		TRuntimeContext rc = getRC();
		return rc == null ? null : rc.getRPC();
	}

	public boolean isPoolRunning() {
		return _pool.isAlive();
	}

	public boolean isPoolWaitingOrRunning() {
		return _pool.getWaitingCount() > 0 || _pool.getRunningCount() > 0;
	}

	public CmnThreadPool getPool() {
		return _pool;
	}

	public boolean isWaitOrRunning(String nodeName) {
		return _pool.isRunnableWaitingOrRunning(nodeName);
	}

	public void shutdown(boolean force) {
		_pool.shutdown(force);
	}

	public void asyncReportRootError_AndShutdown(Throwable err) {
		// Calls reportRootError_AndShutdown by its method name string, so renaming that method
		// breaks this call.
		ToolUtilities.asynCallFunction(this, "reportRootError_AndShutdown", new Object[] { err });
	}

	/**
	 * Forces shutdown after the engine's terminate delay and gives up after 60 s. The timeout is
	 * logged, not rethrown, and the error is stored in finally, so getRootError returns it even
	 * after a timeout.
	 */
	public void reportRootError_AndShutdown(Throwable err) {
		try {
			shutdownByStep(DFlowEngine.getTerminateKillDelay(), 60000L);
		} catch (TimeoutException exp) {
			ToolUtilities.error(exp);
			return;
		} finally {
			_rootErrorShutdown = err;
		}
	}

	public Throwable getRootError() {
		return _rootErrorShutdown;
	}

	/**
	 * Each pass requests shutdown, forced once the elapsed time exceeds forceAfterTime, and throws
	 * TimeoutException once the elapsed time exceeds timeOut. With forceAfterTime at 5000, the
	 * passes in the first 5 s are graceful.
	 */
	public void shutdownByStep(long forceAfterTime, long timeOut) throws TimeoutException {
		long start = System.currentTimeMillis();
		int retryTime = 0;
		while (isPoolRunning() || getPool().getAliveThreadCount() > 0) {
			boolean force = (System.currentTimeMillis() - start) > forceAfterTime;
			shutdown(force);
			if (System.currentTimeMillis() - start > timeOut) {
				throw new TimeoutException("Timed out to kill dpp parallel node");
			}
			try {
				if (isPoolRunning()) {
					// retryTime++ <= 1 holds for 0 and 1, so the first two waits are 1 ms and the
					// later ones 100 ms; there is no wait once only stray threads remain alive.
					ToolUtilities.sleep(retryTime++ <= 1 ? 1L : 100L);
				}
			} catch (Throwable e) {
			}
		}
	}
}
