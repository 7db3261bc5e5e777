/*
 * Keeps one thread pool for each custom queue, keyed by the queue's RDN, plus a default pool that
 * is held apart from the maps. Tasks submitted through run are routed to the pool named by their
 * node's queue RDN, or fall back to the default pool. Queries, searches and lifecycle calls go
 * over the list from getAllPools: the default pool first, then a copy of the custom pools taken
 * under _lockMap. initCache sets up the default pool and registers the custom queues found under
 * the core root. Both it and OnCreateQueue must run before a queue's nodes can reach its own pool.
 */
package com.telrito.dfc.mgr;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.client.util.CmnEvent.CmnThreadPoolEx;
import com.telrito.client.util.CmnEvent.CmnThreadPoolInfo;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.datacore.DCoreQueue;

public class DCQueueCache {
  /**
   * Guards _mapQueueMo and _mapThreadPool together, so a queue and its pool are added or removed
   * as a pair; Hashtable only synchronizes single calls.
   */
  public ReentrantLock                            _lockMap     = new ReentrantLock();
  public Hashtable<String, DCoreQueue>            _mapQueueMo  = new Hashtable<String, DCoreQueue>();
  public Hashtable<String, CmnThreadPoolEx> _mapThreadPool = new Hashtable<String, CmnThreadPoolEx>();

  /**
   * Starts with min 0 and max 1; initCache raises the max to 5. Because it is not stored in the
   * maps, getQueueByRdn never returns it.
   */
  private CmnThreadPoolEx _dftThreadPool = new CmnThreadPoolEx("DFlowExecutor", 0, 1);

  public DCQueueCache() {
    _dftThreadPool.setDefaultThreadPriority(1);
    _dftThreadPool.setKeepIdleTime(5000L);
  }

  /**
   * Creates a pool sized from 0 to the queue's max run size and stores it and the queue under the
   * same RDN. A repeated RDN replaces both map entries.
   */
  public void OnCreateQueue(DCoreQueue newQueue) {
    this._lockMap.lock();
    try {
      // 队列缓存增加新队列
      CmnThreadPoolEx thrPool = new CmnThreadPoolEx(newQueue.getRDN(), 0, newQueue.getMaxRunSize());
      thrPool.setDefaultThreadPriority(1);
      thrPool.setLabel(newQueue.getQueueName());
      _mapQueueMo.put(newQueue.getRDN(), newQueue);
      _mapThreadPool.put(newQueue.getRDN(), thrPool);
    } finally {
      this._lockMap.unlock();
    }
  }

  /**
   * An unknown RDN is a no-op. The pool is shut down outside the lock, and then both map entries
   * are removed together.
   */
  public void OnRemoveQueue(String sQueueRdn) {
    CmnThreadPool queue = getQueueByRdn(sQueueRdn);
    if (queue == null)
      return;
    queue.shutdown();
    this._lockMap.lock();
    try {
      // 队列缓存删除RDN为sQueueRdn的队列
      this._mapQueueMo.remove(sQueueRdn);
      this._mapThreadPool.remove(sQueueRdn);
    } finally {
      this._lockMap.unlock();
    }
  }

  /**
   * Returns null for an unknown RDN, and also for the default pool, which is not in the map.
   */
  public CmnThreadPoolEx getQueueByRdn(String queueRdn) {
    // 根据RDN获得对应队列中实时的队列对象
    this._lockMap.lock();
    try {
      return this._mapThreadPool.get(queueRdn);
    } finally {
      this._lockMap.unlock();
    }
  }

  /**
   * 获得默认的线程池
   * 
   * @return
   */
  public CmnThreadPoolEx getDefaultPool() {
    return _dftThreadPool;
  }

  /**
   * 初始化默认流程队列，步骤:<br>
   * 设置默认线程池信息：最小线程数：0，最大线程数：5<br>
   * 调用DCQueueMgr获得子队列对象并为其创建线程池<br>
   * 
   * @throws Exception
   */
  public synchronized void initCache(DFlowExecutor exe) throws Exception {
    // 默认流程队列最大线程数为5
    getDefaultPool().setMax(5);
    getDefaultPool().setMin(0);
    getDefaultPool().setLabel(DCoreQueue.DEFAULT_QUEUE_NAME);
    // Without a core cache, the method returns with the default pool's size and label set but not
    // its name, and no custom queues registered.
    if (exe.getCoreCache() == null)
      return;
    // 默认队列的名称使用流程缓存的名称
    getDefaultPool().setName(exe.getCoreCache().getName());
    // 获得自定义队列
    List<DCoreQueue> queues = DCQueueMgr.getInstance().getAllChildQueue(exe.getCoreCache().getDCoreRoot().getRDN());
    // A null or empty list leaves only the default pool; each child queue otherwise gets its own
    // pool through OnCreateQueue.
    if (!ToolUtilities.isObjectEmpty(queues)) {
      for (DCoreQueue queue : queues) {
        OnCreateQueue(queue);
      }
    }
  }

  /**
   * 获得所有队列
   * 
   * @return
   */
  public List<CmnThreadPoolEx> getAllPools() {
    // The default pool is always element 0, so any search by key checks it before the custom
    // pools. The order of custom pools follows Hashtable iteration. Callers loop over this copy,
    // so a concurrent create or remove does not disturb their iteration.
    List<CmnThreadPoolEx> list = new ArrayList<CmnThreadPoolEx>();
    list.add(getDefaultPool());
    this._lockMap.lock();
    try {
      list.addAll(_mapThreadPool.values());
    } finally {
      this._lockMap.unlock();
    }
    return list;
  }

  protected void setDefaultMin(int min) {
    getDefaultPool().setMin(1);
  }

  /**
   * 设置线程池最大值
   * 
   * @param queueRdn
   * @param max
   */
  public void setMax(String queueRdn, int max) {
    // An empty RDN targets the default pool, and an unknown RDN throws. The min is lowered first
    // when needed to keep min <= max: with min 3, setMax(rdn, 2) leaves min 2 and max 2.
    if (max < 0) {
      throw new RuntimeException("Can't set pool size as negative");
    }
    CmnThreadPool queue = null;
    if (ToolUtilities.isStringEmpty(queueRdn)) {
      queue = this.getDefaultPool();
    } else {
      queue = this.getQueueByRdn(queueRdn);
    }

    if (queue == null) {
      throw new RuntimeException(SrvRes.getString("Queue is not exist") + " : " + queueRdn);
    }
    if (queue.getMin() > max) {
      queue.setMin(max);
    }
    queue.setMax(max);
  }

  /**
   * 获得所有队列中，实际运行的线程数
   * 
   * @return
   */
  public int getCurrentRunSize() {
    // Sums the running counts across every pool, the default pool included.
    int iRun = 0;
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      iRun = iRun + pool.getRunningCount();
    }
    return iRun;
  }

  /**
   * 获得所有队列的最大值
   * 
   * @return
   */
  public int getMaxPoolSize() {
    // Adds up the configured maximum of every pool: a default of 5 plus queues with max 3 and 2
    // gives 10.
    int iMax = 0;
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      iMax = iMax + pool.getMax();
    }
    return iMax;
  }

  /**
   * 查询是否有任务在运行
   * 
   * @return
   */
  public boolean hasRunningObject() {
    // Stops at the first pool that has a positive running count; isCurrentRunning asks isAlive
    // instead.
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      if (pool.getRunningCount() > 0)
        return true;
    }
    return false;
  }

  /**
   * 判断是否有线程池正在运行
   * 
   * @return
   */
  public boolean isCurrentRunning() {
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      if (pool.isAlive())
        return true;
    }
    return false;
  }

  /**
   * 设置任务优先级
   * 
   * @param sKey 任务的Key
   * @param priority 优先级
   */
  public boolean changePriority(String sKey, int priority) {
    // Acts on the first pool that holds the key. An unchanged priority returns true without
    // re-sorting; otherwise the waiting tasks are re-sorted so the new priority takes effect.
    // Returns false when no pool holds the key.
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      CmnRunnable poolWorker = pool.getRunnable(sKey);
      if (poolWorker != null) {
        if (poolWorker.getPriority() == priority)
          return true;
        poolWorker.setPriority(priority);
        pool.resortWaiting();
        return true;
      }
    } // end for
    return false;
  }

  /**
   * 根据NodeRdn删除队列内任务
   * 
   * @param nodeRdn
   */
  public void removeFrmPool(String nodeRdn) {
    // Stops after the first pool that reports a removal, so only one pool is changed per call.
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      if (pool.removeRunnable(nodeRdn))
        return;
    } // end for
    return;
  }

  public void removeFrmPool(CmnRunnable runn) {
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      if (pool.removeRunnable(runn))
        return;
    } // end for
    return;
  }

  /**
   * 判断该节点是否在任何一个队列，包括默认队列
   * 
   * @param node
   * @return
   */
  public boolean isNodeInPool(DCoreCacheNode node) {
    // Looks up the node by its RDN in every pool, the default pool included.
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      if (pool.getRunnable(node.getRDN()) != null)
        return true;
    } // end for
    return false;
  }

  /**
   * 终止节点，不等待
   * 
   * @param node
   * @throws RemoteException
   */
  public void terminateNode_WithoutWait(DCoreCacheNode node) throws RemoteException {
    ServerRPCIntf rpc = null;
    // Locks on the default pool object, the same monitor terminateNode uses, so the two lookups do
    // not interleave. A node found in no pool is ignored silently.
    synchronized (getDefaultPool()) {
      CmnRunnable runn = findRunnInQueues(node.getRDN());
      if (runn == null) {
        return;
      }
      // The RPC lookup is keyed by the node's key, while the check above is keyed by its RDN.
      rpc = getRunnNodeRpc_WithoutCheck("" + node.getKey());
      if (rpc != null)
        rpc.terminate();
      return;
    }
  }

  public ServerRPCIntf terminateNode(DCoreCacheNode node, long lTimeOut) throws TimeoutException, Exception {
    // Throws when the node is in no pool. Only the lookup holds the monitor; the wait below runs
    // outside it, so other callers are not blocked for the whole timeout.
    ServerRPCIntf rpc = null;
    synchronized (getDefaultPool()) {
      CmnRunnable runn = findRunnInQueues(node.getRDN());
      if (runn == null) {
        throw new Exception(SrvRes.getString("Node is not actually running") + " : " + node.getName());
      }
      rpc = getRunnNodeRpc_WithoutCheck("" + node.getKey());
    }

    if (rpc != null) {
      long lStartTime = System.currentTimeMillis();
      // Sends terminate every 100 ms until the RPC stops or lTimeOut passes; with lTimeOut 1000
      // that is about 10 tries. A null RPC is returned without waiting.
      while (rpc.isRunning() && (System.currentTimeMillis() - lStartTime <= lTimeOut)) {
        rpc.terminate();
        ToolUtilities.sleep(100L);
      }
      if (rpc.isRunning())
        throw new TimeoutException(SrvRes.getString("Time out to kill node") + " : " + node.getName());
    }
    return rpc;
  }

  /**
   * 在所有队列中查找该Key对应的任务
   * 
   * @param sKey
   * @return
   */
  public CmnRunnable findRunnInQueues(String sKey) {
    // Returns the first match, checking the default pool first.
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      CmnRunnable poolWorker = pool.getRunnable(sKey);
      if (poolWorker != null) {
        return poolWorker;
      }
    }
    return null;
  }

  public ServerRPCIntf getRunnNodeRpc_WithoutCheck(String sNodeRDN) {
    CmnRunnable poolWorker = findRunnInQueues(sNodeRDN);
    // Returns null unless the task is a DFlowExecutor.DCoreWorkerIntf, the only type that exposes
    // an RPC.
    if (poolWorker == null || !(poolWorker instanceof DFlowExecutor.DCoreWorkerIntf))
      return null;
    DFlowExecutor.DCoreWorkerIntf coreWorker = (DFlowExecutor.DCoreWorkerIntf) poolWorker;
    if (coreWorker == null)
      return null;
    return coreWorker.getRealRPC();
  }

  public CmnThreadPoolInfo getRunnNodePoolInfo(String sNodeRDN) {
    CmnRunnable poolWorker = findRunnInQueues(sNodeRDN);
    if (poolWorker == null || !(poolWorker instanceof DFlowExecutor.DCoreWorkerIntf))
      return null;
    DFlowExecutor.DCoreWorkerIntf coreWorker = (DFlowExecutor.DCoreWorkerIntf) poolWorker;
    return coreWorker.getPoolInfo();
  }

  /**
   * 所有线程池停止
   */
  public void shutdown() {
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      pool.shutdown();
    }
  }

  /**
   * Each pool gets the full lTimeOut in turn, so the total wait can reach the pool count times
   * lTimeOut. A TimeoutException from one pool leaves the later pools not shut down.
   */
  public void shutdownAndWait(long lTimeOut) throws TimeoutException {
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      pool.shutdownAndWait(lTimeOut);
    }
  }

  /**
   * 启动所有线程池
   */
  public void start() {
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      pool.start();
    }
  }

  /**
   * Gathers the waiting tasks removed from every pool into one list.
   */
  public List<CmnRunnable> clearAllWaiting() {
    List<CmnRunnable> lstRet = new ArrayList<CmnRunnable>();
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      lstRet.addAll(pool.clearAllWaiting());
    }
    return lstRet;
  }

  public List<CmnRunnable> getRunningRunnable() {
    List<CmnRunnable> lstRet = new ArrayList<CmnRunnable>();
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      lstRet.addAll(pool.getRunningRunnable());
    }
    return lstRet;
  }

  public List<CmnRunnable> getAllRunnable() {
    List<CmnRunnable> lstRet = new ArrayList<CmnRunnable>();
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      lstRet.addAll(pool.getAllRunnable());
    }
    return lstRet;
  }

  public List<CmnThreadPool.ThreadWorker> getRunningWorker() {
    List<CmnThreadPool.ThreadWorker> lstRet = new ArrayList<CmnThreadPool.ThreadWorker>();
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      lstRet.addAll(pool.getRunningWorker());
    }
    return lstRet;
  }

  /**
   * 选择具体队列进行Runnable的run
   * 
   * @param runn
   */
  public void run(CmnRunnable runn) {
    // Tasks that are not core workers always go to the default pool.
    CmnThreadPoolEx pool = getDefaultPool();
    if (runn instanceof DFlowExecutor.DCoreWorkerIntf) {
      DCoreCacheNode node = ((DFlowExecutor.DCoreWorkerIntf) runn).getNode();
      pool = chosePool(node);
    }
    pool.run(runn);
  }

  /**
   * 根据节点所指定的队列RDN，获得对应的{@link CmnThreadPoolEx 线程池}。<br>
   * 如果节点的队列属性为空，获取默认队列。<br>
   * 
   * @param node 节点
   * @return
   */
  public CmnThreadPoolEx chosePool(DCoreCacheNode node) {
    // A null node, an empty queue RDN or an RDN with no registered pool each fall back to the
    // default pool.
    if (node == null)
      return this.getDefaultPool();
    String queueName = node.getQueueRDN();
    if (ToolUtilities.isStringEmpty(queueName))
      return this.getDefaultPool();
    CmnThreadPoolEx pool = getQueueByRdn(queueName);
    if (pool == null)
      return this.getDefaultPool();
    return pool;
  }

  /**
   * Returns null in exactly the cases where chosePool falls back, so null means the default pool.
   */
  public String chosePoolRdn(DCoreCacheNode node) {
    if (node == null)
      return null;
    String queueRdn = node.getQueueRDN();
    if (ToolUtilities.isStringEmpty(queueRdn))
      return null;
    if (null == getQueueByRdn(queueRdn))
      return null;
    return queueRdn;
  }

  /**
   * 在线程池中删除runnable
   * 
   * @param coreRdn
   * @return 删除前是否不在运行
   */
  public boolean removeFromPool_NotRunning(String coreRdn) {
    // Returns true for an empty RDN or a task found in no pool. Otherwise it reads the running
    // state before removing the task, and returns true only if the task was still waiting.
    if (ToolUtilities.isStringEmpty(coreRdn))
      return true;
    CmnRunnable existRunn = null;
    CmnThreadPoolEx existPool = null;
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      CmnRunnable runn = pool.getRunnable(coreRdn);
      if (runn != null) {
        existRunn = runn;
        existPool = pool;
        break;
      }
    }
    if (existPool == null)
      return true;// 该流程不在任何队列中
    boolean isRunning = existPool.isRunnableRunning(existRunn);
    existPool.removeRunnable(existRunn);
    return !isRunning;
  }

  /**
   * Pauses or resumes every pool, the default pool included.
   */
  public void setPause(boolean pause) {
    List<CmnThreadPoolEx> lstPools = getAllPools();
    for (CmnThreadPoolEx pool : lstPools) {
      pool.setPause(pause);
    }
  }

  public String printLog() {
    // Shows only the default pool.
    return "" + getDefaultPool();
  }
}
