/*
 * Runs the flows whose center is this process: it caches their flow and queue definitions, keeps
 * one in-memory status table per flow, and moves nodes through integer statuses from reset to
 * pooled, running and finished. A background service thread periodically starts flows, moves
 * pooled nodes to running, restarts pending nodes, checks schedule switches and probes running
 * nodes, handing each job to a thread pool keyed by flow or node RDN. Executions go to an agent or
 * the local engine, and their stop notices come back through RpcWaiterTriger into
 * _doRecieveNodeNotify, which records the outcome and triggers downstream nodes.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.EThreadPool;
import com.telrito.client.util.CmnEvent.TerminatException;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DBPool;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.ServerRPC.RPCWaiterIntf;
import com.telrito.common.util.ServerRPC.RpcResult;
import com.telrito.common.util.ServerRPC.RpcWaiterImpl;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.StringLock.LockObject;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.TriplePair;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreRelationCache;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.mgr.dcore.TimeRule;
import com.telrito.dfc.mgr.dcore.TimeRuleUtil;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.Exception.TIgnoreNodeException;
import com.telrito.dfc.mgr.etl.Exception.TPendNodeException;
import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;
import com.telrito.jmxfw.util.rmi.RmiFactory;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.mgr.MDUtil;
import com.telrito.sshAgent.SshAgentIntf;
import com.telrito.sshAgent.SshAgentMgr;
import com.telrito.sshAgent.SshMasterMgr;

import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

import org.mvel2.OpTime;

/**
 * 
 * EFlow Center Process
 * Data Structure : 
 * <li> Pool ---> Running ---> Ok/Failed for sequence
 * <li> Pool ---> Ok/Failed for history
 * <li> Pool ---> Pending
 * 1) Memory table and file db for run-status
 * 2) DB for history archive
 */
public class EFlowCenter extends RemoteObject implements EFlowCenterIntf {
	
	/**
	 * Singleton created lazily by getInstance under the class lock; getInstanceIfExist reads it
	 * without creating it, so diagnostics such as printAll never force a center into existence.
	 */
	private static EFlowCenter _instance = null;
	public static final String LOG = "EFlowCenter";

	
	/**
	 * When true, the add-pool, execute and notify paths log the current stack; volatile so a
	 * toggle from a console thread is seen by pool threads at once.
	 */
	public static volatile boolean _LogDebug = false;
	public static void setLogDebug(boolean debug) {
		_LogDebug = debug;		
	}
	
	/**
	 * Flows of this center keyed by RDN; full rebuilds build a new map and swap the reference
	 * under this lock, while single adds and removes write the concurrent map directly without it.
	 */
	ReentrantLock _lockTotalCache = new ReentrantLock();
	volatile ConcurrentHashMap<String,EFlowMo> _flowCache = new ConcurrentHashMap<String, EFlowMo>();

	/**
	 * Queue definitions of all cached flows keyed by queue RDN; checkIsFull reads them for each
	 * queue's pause flag and maximum run size.
	 */
	ReentrantLock _lockQueueCache = new ReentrantLock();
	volatile ConcurrentHashMap<String,EFlowQueue> _queueCache = new ConcurrentHashMap<String, EFlowQueue>();

	/**
	 * Per-flow named lock on the RDN part of the given name, so a full DN and its RDN share one
	 * lock; waits up to 120000 ms (2 minutes) and then throws TimeoutException. doCheckSwitch and
	 * tryStartFlow take it so a start and a switch of one flow never interleave.
	 */
	StringLock _lockFlow = new StringLock();
	public static final long LOCK_FLOW_TIMEOUT = 120000L;
	protected LockObject lockFlow(String flowRdn) throws TimeoutException{
		return _lockFlow.lockDN(DNParser.getRDN(flowRdn), LOCK_FLOW_TIMEOUT);
	}

	/**
	 * Per-node lock taken around each read-then-write of a node's status row; tryAddNode2Pool
	 * calls updateNode_AddPool while holding it for the same node, and rebuildMemDB calls removeDB
	 * under its own memory lock, so these nested calls need the locks to allow re-entry by the
	 * owning thread.
	 */
	StringLock _lockNode = new StringLock();
	public static final long LOCK_FLOW_NODE_TIMEOUT = 120000L;
	protected LockObject lockNode(String nodeRdn) throws TimeoutException{
		LockObject lc =  _lockNode.lockDN(DNParser.getRDN(nodeRdn), LOCK_FLOW_NODE_TIMEOUT);
		return lc;
	}

	/**
	 * Node RDN to the remote key of its current execution; a plain HashMap so every access goes
	 * through _lockRmtKey, and putRmtKey refuses a second key for the same node.
	 */
	ReentrantLock _lockRmtKey = new ReentrantLock();
	Map<String,RmtRunKey> _mapRmtKey = new HashMap<String, EFlowCenter.RmtRunKey>();

	/**
	 * Each stage has its own pool; starter, switcher, pending and move tasks are keyed by flow
	 * RDN, execute and clean tasks by node RDN, and removeRunnable, getRunnable and
	 * getWaitPosition look them up by that key.
	 */
	EThreadPool _poolFlowStarter = new EThreadPool("EFlow Loop Starter", 5, 50, false);
	EThreadPool _poolFlowSwitcher = new EThreadPool("EFlow Switch Pool", 5, 50, false);
	EThreadPool _poolStartPending = new EThreadPool("EFlow Start Pending", 5, 50, false);
	EThreadPool _poolNextTrigger = new EThreadPool("EFlow Next Trigger", 5,100, false);  
	EThreadPool _poolMovePoolNode = new EThreadPool("EFlow Move Pool Node", 5,100, false);  
	EThreadPool _poolExecute = new EThreadPool("Prepare And Execute Flow Node", 5,100, false);
	EThreadPool _poolRecievNodeNotify = new EThreadPool("Recieve Node Notify", 5, 50, false);
	/**
	 * Rubbish probes run on minimum-priority workers so liveness checks yield CPU to the execute
	 * and notify pools.
	 */
	EThreadPool _poolCleanRubbish = new EThreadPool("Clean Rubbish", 1, 50, false) {
		@Override
		public Worker createNewWorker() {
			Worker wk = super.createNewWorker();
			wk.setPriority(Thread.MIN_PRIORITY);
			return wk;
		}
	};
	EThreadPool _poolTerminate = new EThreadPool("Terminate Node", 1,10, false);  //终止操作，只有一个有效，多的无效
	
	/**
	 * Timestamps per flow RDN used by the service thread to space out auto start, switch checks
	 * and rubbish probes; Notify_EFlowRemoved drops them.
	 */
	Map<String,Long> _mapFlowStartTime = new ConcurrentHashMap<String, Long>(); //记录流程最后一次开始时间
	Map<String,Long> _mapSwitchFlowTime = new ConcurrentHashMap<String, Long>(); //记录流程最后一次切换时间
	Map<String,Long> _mapCleanRubbishTime = new ConcurrentHashMap<String, Long>(); //记录流程最后一次垃圾收集时间
	
	/**
	 * Flow control state per RDN; getFlowStatus returns 0 when absent, 1 makes isFlowTerminating
	 * true and 2 makes isFlowSwitching true, and either blocks isFlowRunnable. _mapNextOptime
	 * caches the next schedule time from doCheckSwitch, with -1 from getNextOptime meaning not yet
	 * computed.
	 */
	Map<String, Integer> _mapFlowStatus = new ConcurrentHashMap<String, Integer>(); //最后一次的运行状态
	Map<String, Long> _mapNextOptime = new ConcurrentHashMap<String, Long>();
	
	
	public static synchronized EFlowCenter getInstanceIfExist() {
		return _instance;
	}

	/**
	 * The constructor runs init(), so the first call can block on DB setup and cache build; a
	 * RemoteException from the export is rethrown unchecked.
	 */
	public static synchronized EFlowCenter getInstance() {
		try {
			if(_instance == null){
				_instance = new EFlowCenter(); 
			}
		} catch (RemoteException exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
		return _instance;
	}
	
	DBDatasource _ds = null;
	/**
	 * Resolves the flow center datasource once and caches it. On an agent it loads this agent's MO
	 * by ID and fails when the ID is empty or the MO is missing; on the main server it uses the
	 * server process agent. The agent's own flow center DB is used only when isUseOtherDB is set,
	 * otherwise the main DB is taken with a pool of 1 to 200 connections; failures are logged and
	 * rethrown, and a later call retries while _ds is still null.
	 */
	@Override
	public synchronized DBDatasource getDs() {
		if(_ds == null){
			try {
				SshAgentMO agtMo = null;
				if(SshAgentMgr.isRunInAgent()){ //本机属于agent
					String currAgtRdn = SshAgentMgr.getAgentID();
					if(ToolUtilities.isStringEmpty(currAgtRdn)){
						throw new RuntimeException(SrvRes.getString("Can not get agent ID or uninit"));
					}
					agtMo = (SshAgentMO)getIntf().getMo(currAgtRdn);
					if(agtMo == null){
						throw new RuntimeException("Agent dosn't exist in server : "+ currAgtRdn);
					}
					ToolUtilities.infoAndOutput(LOG,"Flow center is running on agent : " + MDUtil.getAttrString(agtMo,"name",currAgtRdn));
				}
				else{
					agtMo = getIntf().getServerProcessAgent();
					ToolUtilities.infoAndOutput(LOG,"Flow center is running on main server");
				}
				//agent根据是否配置DB，确定是外部DB还是本地DB
				if (agtMo !=null && agtMo.isUseOtherDB()) {
					_ds = agtMo.getFlowCenterDB();
				}
				if(_ds==null){
					ToolUtilities.infoAndOutput(LOG,"Flow center will use main DB");
					_ds = getIntf().getMainDB();
					_ds.setMinConns(1);
					_ds.setMaxConns(200);
				}
			} catch (Exception exp) {
				ToolUtilities.fatal(LOG,exp);
				ToolUtilities.throwRuntimeException(exp);
			}
		}
		return _ds;
	}
	
	/**
	 * Page size for MovePoolNode2RunningCmd; volatile so setPageOfMovePool takes effect on the
	 * next move run.
	 */
	volatile int _pageOfMovePool = 20;
	public int getPageSizeOfMovePool(){
		return _pageOfMovePool;
	}
	public void setPageOfMovePool(int pageOfMovePool){
		this._pageOfMovePool = pageOfMovePool;
	}
	
	/**
	 * Runtime tuning of pool maximums; only the limit changes, queued tasks stay.
	 */
	public void setExecutePoolSize(int size){
		_poolExecute.setMax(size);
	}
	
	public void setMovePoolSize(int size){
		_poolMovePoolNode.setMax(size);
	}
	
	public void setCleanPoolSize(int size){
		_poolCleanRubbish.setMax(size);
	}
	
	/**
	 * Order matters: the lazy pools and the check-fail and optime-row maps are built before
	 * init(), because init starts asynchronous loading and service threads that read them. The
	 * object is exported for remote calls before init, so remote notifications can already arrive
	 * while caches are being built.
	 */
	protected EFlowCenter() throws RemoteException {
		_lazyFireMovePool.setPriority(Thread.MAX_PRIORITY);
		// Batches node completions: entries whose recorded optime no longer equals the flow's
		// current optime belong to a period that has since been switched and are dropped, and the
		// rest are grouped by flow so a burst of completions costs one TriggerNextStepCmd per
		// flow.
		_poolLazyTriggerNext = new LazyPool<LazyTriggerNextStepInfo>("EFlow Trigger Next Step", 500) {
			@Override
			public void handle(List<LazyTriggerNextStepInfo> objects) {
				Map<String,Set<String>> map = new HashMap<String, Set<String>>();
				for (LazyTriggerNextStepInfo p : objects) {
					//前面已经禁止切换运行，这里再次判断，防止因切换运行导致的运行错误
					if(p.optime != getFlowOptime(p.flowRdn)){
						continue;
					}
					
					Set<String> nodes = map.get(p.flowRdn);
					if (nodes == null) {
						nodes = new HashSet<String>();
						map.put(DNParser.getRDN(p.flowRdn), nodes);
					}
					nodes.add(p.nodeRdn);
				}
				
				// A failure for one flow is logged so the other flows in the batch are still
				// triggered.
				for (Entry<String, Set<String>> ent : map.entrySet()) {
					try {
						fireTriggerNextStep(ent.getKey(), ent.getValue());
					} catch (Exception exp) {
						ToolUtilities.error(LOG, exp);
					}
				}
			}
		};

		_mapCheckFailTime = new ConcurrentHashMap<String, Long>();
		_mapFlowOpRow = new ConcurrentHashMap<String, EFlowRow>();
		
		// Export happens before init, so a failing init still leaves the object exported while the
		// exception propagates.
		RmiFactory.getInstance().UnicastRemoteObject(this);
		
		try {
			init();
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
	}
	
	/**
	 * Single connection plus a connection pool shared by EFlowDB, EFlowPersistent and
	 * EFlowHistory; initDB replaces both.
	 */
	IConnectDB _conn = null;
	DBPool _db = null;
	/**
	 * Releases any previous connection and pool first, logging but not rethrowing errors so
	 * re-initialization still proceeds. Pool bounds are clamped: min is at least 1 and max at
	 * least min, so a datasource with 0/0 yields 1/1 and the main-DB fallback yields 1/200.
	 */
	protected synchronized void initDB() throws Exception{
		try{
			if(_conn != null){
				_conn.release();
				_conn = null;
			}
			if(_db!=null){
				_db.shutdown();
				_db = null;
			}
		}
		catch(Throwable err){
			ToolUtilities.fatal(LOG, err);
		}
		
		DBDatasource ds = this.getDs();
		ToolUtilities.infoAndOutput(LOG,"[Init Flow Center DB : "+ ds.getUrl()+"]");
		_conn = IConnectDB.connectDB(ds);
		
		int min = Math.max(1, ds.getMinConns());
		int max = Math.max(min, ds.getMaxConns());
		_db = new DBPool();
		_db.setSize(min, max);
		_db.inspectDB(ds.getDriverClass(), ds.getUrl(), ds.getUserName(), ds.getPassword());
	}
	
	/**
	 * Does nothing after disableInit, or on an agent that is neither the server process nor an app
	 * flow center. Otherwise the three persistence singletons are initialized with the same pool
	 * before the cache is built, and a cache failure is only logged so the center starts with
	 * whatever it has. afterInit is then invoked by name on another thread, so that method must
	 * stay public and keep its name.
	 */
	protected void init() throws Exception{
		if(!needInitFlowCenter()){
			return;
		}

		SshAgentMO agtMo = SshAgentMgr.getCurrentAgentMo(getIntf());
		if(agtMo != null){
			if(!agtMo.isServerProcess() && !agtMo.isAppFlowCenter()){
				ToolUtilities.info(LOG,"This agent is not flow center, ignore initialization");
				return;
			}
		}
		
		ToolUtilities.infoAndOutput(LOG,"Init EFlow Persistent DB ... ");
		this.initDB();
		EFlowDB.getInstance().init(_db);
		EFlowPersistent.getInstance().init(_db);
		EFlowHistory.getInstance().init(_db);
		
		try{
			ToolUtilities.infoAndOutput(LOG,"Build EFlow Cache ... ");
			rebuildFlowCache();
		}
		catch(Exception exp){
			ToolUtilities.fatal(LOG, exp);
		}
		
		//将数据加载过程移动到线程池，在前台显示进度条，实时加载内存的速度很慢
		ToolUtilities.asynCallFunction(this, "afterInit");
	}
	
	/**
	 * Warms one flow's memory DB: getDB builds the table and loads persisted status on first
	 * access; keyed by flow RDN so one flow is not loaded twice at once.
	 */
	class LoadingCmd extends CmnRunnable{
		EFlowMo flow;
		public LoadingCmd(EFlowMo flow) {
			super(flow.getRDN());
			this.flow = flow;
		}
		public void run() {
			try {
				getDB(flow.getRDN());
			} catch (Exception exp) {
				ToolUtilities.fatal(LOG, exp);
			}
		}
	}
	
	//初始化实时数据，异步完成
	@SuppressWarnings("unused")
	public void afterInit(){
		// Loads the memory DB of each active flow in parallel, then polls every 2 s until the
		// loading pool drains, and only then starts the two service threads, so scheduling never
		// reads a half-loaded status table. Progress example: 40 tasks with 10 left prints
		// (40-10)*100/40 = 75%; with no flows the loop never runs, so the division by zero is
		// never reached.
		EThreadPool poolLoading = new EThreadPool("Initial Flow Data", 0, 50, false);
		try {
			List<EFlowMo> lstFlows = getIntf().queryEFlowListOfCenter(getCenterRdn(),false);
			for(EFlowMo flow : lstFlows){
				if(flow.isActive()){
					poolLoading.run(new LoadingCmd(flow));
				}
			}
		} catch (Throwable err) {
			ToolUtilities.fatal(LOG, err);
		}

		int total = poolLoading.getTotalCount();
		while(poolLoading.getTotalCount()>0){	
			ToolUtilities.infoAndOutput(LOG,"Initialize Flow Data From DB ......... " + (total - poolLoading.getTotalCount()) * 100  / total + "%");
			ToolUtilities.sleep(2 *1000);
		}

		_srvThread.start();
		ToolUtilities.infoAndOutput(LOG,"\nFlow Main Thread Started");
		
		_srvThreadRes.start();
		ToolUtilities.infoAndOutput(LOG,"\nFlow Resource Thread Started");
	}
	
	/**
	 * Fetches the node-to-queue map of the flow from the main server and loads persisted statuses
	 * into memory; a failure is logged with the flow name and rethrown so getDB does not register
	 * the table.
	 */
	private void loadStatusToMem(String flowRdn, String flowName) throws Exception{
		long time = System.currentTimeMillis();
		ToolUtilities.infoAndOutput(LOG,"Loading EFlow Status : " + flowName + " ... ");
		try {
			Map<String,String> allNodeAndQueue = this.getCallbackIntf().unsafe_getAllNodeQueues(flowRdn);
			EFlowPersistent.getInstance().loadStatusToMem(flowRdn, allNodeAndQueue);
			ToolUtilities.infoAndOutput(LOG,"Finish Load Status : " + flowName + " - " + (System.currentTimeMillis() - time) +"ms");
		} catch (Throwable err) {
			ToolUtilities.fatal(LOG, "Failed to load status from DB : " + flowName,err);
			ToolUtilities.throwException(err);
		}
	}
	
	

	//本地控制，运行状态;成员中心不参与选择过程
	volatile boolean _enable = true;
	/**
	 * Pauses only the main service thread, which then idles in 1 s steps; the resource thread and
	 * already queued pool tasks keep running.
	 */
	@Override
	public void setEnable(boolean enable){
		this._enable = enable;
	}
	@Override
	public boolean isEnable(){
		return _enable;
	}
	
	//在超控制运行的认证中心，不参与初始化，以免影响其余流程的正常运行
	static volatile boolean _initFlowCenter = true;
	/**
	 * Static switch read by init(); disableInit must be called before the first getInstance to
	 * have any effect.
	 */
	public static boolean needInitFlowCenter(){
		return _initFlowCenter;
	}
	public static void disableInit(){
		_initFlowCenter = false;
	}

	
	/**
	 * The agent ID identifies this center; Notify_EFlowChanged compares a flow's dependFlowCenter
	 * with it to decide ownership.
	 */
	public String getCenterRdn(){
		return SshAgentMgr.getAgentID();
	}
	
	protected void addCachedFlow(EFlowMo flow){
		_flowCache.put(flow.getRDN(), flow);
	}
	
	protected void removeCachedFlow(String flowRdn){
		_flowCache.remove(flowRdn);
	}
	
	//重建缓存，只获取正常切换流程运行的数据
	public void rebuildFlowCache() throws Exception{
		// Holds _lockTotalCache and then _lockQueueCache during the remote queries, so queue
		// notifications wait until the rebuild ends; each map is swapped as a whole so readers see
		// either the old or the new set.
		Set<String> flowRdns = new HashSet<String>();
		_lockTotalCache.lock();
		try{
			List<EFlowMo> lstFlows = getIntf().queryEFlowListOfCenter(getCenterRdn(), true);
			ConcurrentHashMap<String,EFlowMo> newCache = new ConcurrentHashMap<String, EFlowMo>();
			for(EFlowMo flow : lstFlows){
				newCache.put(flow.getRDN(), flow);
			}
			_flowCache = newCache;
			// flowRdns is the live key view of the new map, so flows added before the queue pass
			// are included.
			flowRdns = _flowCache.keySet();
		}
		finally{
			_lockTotalCache.unlock();
		}

		_lockQueueCache.lock();
		try{
			ConcurrentHashMap<String,EFlowQueue> newCache = new ConcurrentHashMap<String, EFlowQueue>();
			for(String flowRdn : flowRdns){
				List<EFlowQueue> lstQueue = getIntf().getAllChildEFlowQueue(flowRdn);
				ConcurrentHashMap<String,EFlowQueue> mapQueue = new ConcurrentHashMap<String, EFlowQueue>();
				for(EFlowQueue queue : lstQueue){
					mapQueue.put(queue.getRDN(), queue);
				}
				if(mapQueue!=null){
					newCache.putAll(mapQueue);
				}
			}
			_queueCache = newCache;
		}
		finally{
			_lockQueueCache.unlock();
		}
	}
	

	//仅用于定时任务中执行重建缓存，时间较长，和对象创建请求会进入死锁
	public void rebuildFlowCache_Unsafe() throws Exception{
		// Only the reference swaps are done under the locks; the remote queries run outside them,
		// which lets object-creation notifications that need the same locks proceed during a long
		// rebuild.
		Set<String> flowRdns = new HashSet<String>();
		List<EFlowMo> lstFlows = getIntf().queryEFlowListOfCenter(getCenterRdn(), true);
		ConcurrentHashMap<String,EFlowMo> newCache = new ConcurrentHashMap<String, EFlowMo>();
		for(EFlowMo flow : lstFlows){
			newCache.put(flow.getRDN(), flow);
		}
		flowRdns = _flowCache.keySet();

		_lockTotalCache.lock();
		try{
			_flowCache = newCache;
		}
		finally{
			_lockTotalCache.unlock();
		}
		
		
		ConcurrentHashMap<String,EFlowQueue> qCache = new ConcurrentHashMap<String, EFlowQueue>();
		for(String flowRdn : flowRdns){
			List<EFlowQueue> lstQueue = getIntf().getAllChildEFlowQueue(flowRdn);
			ConcurrentHashMap<String,EFlowQueue> mapQueue = new ConcurrentHashMap<String, EFlowQueue>();
			for(EFlowQueue queue : lstQueue){
				mapQueue.put(queue.getRDN(), queue);
			}
			if(mapQueue!=null){
				qCache.putAll(mapQueue);
			}
		}
		
		_lockQueueCache.lock();
		try{
			_queueCache = qCache;
		}
		finally{
			_lockQueueCache.unlock();
		}
	}
	
	
	/**
	 * Linear scan of all cached queues, removing those whose parent DN's RDN equals the flow RDN.
	 */
	public void removeQueueCache(String flowRdn){
		_lockQueueCache.lock();
		try{
			Iterator<Entry<String, EFlowQueue>> it = _queueCache.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, EFlowQueue> ent = it.next();
				if(ToolUtilities.isStringEqual(flowRdn,DNParser.getRDN(ent.getValue().getPDN()))){
					it.remove();
				}
			}
		}
		finally{
			_lockQueueCache.unlock();
		}
	}
	
	/**
	 * Adds or replaces the flow's current queues; queues deleted remotely leave the cache only
	 * through Notify_QueueRemoved or removeQueueCache.
	 */
	public void rebuildQueueCache(String flowRdn) throws Exception{
		_lockQueueCache.lock();
		try{
			List<EFlowQueue> lstQueue = getIntf().getAllChildEFlowQueue(flowRdn);
			ConcurrentHashMap<String,EFlowQueue> mapQueue = new ConcurrentHashMap<String, EFlowQueue>();
			for(EFlowQueue queue : lstQueue){
				_queueCache.put(queue.getRDN(),queue);
			}
		}
		finally{
			_lockQueueCache.unlock();
		}
	}
	
	/**
	 * Copies under the lock so callers can iterate while notifications keep changing the live map.
	 */
	public Map<String,EFlowQueue> peekQueueCache() throws Exception{
		_lockQueueCache.lock();
		try{
			return new HashMap<String, EFlowQueue>(_queueCache);
		}
		finally{
			_lockQueueCache.unlock();
		}
	}
	
	
	/**
	 * Ownership follows dependFlowCenter: a flow moved to another center leaves both caches here.
	 * The cached next optime is cleared so doCheckSwitch recomputes it from the possibly changed
	 * schedule; queue cache errors are logged and do not undo the flow cache change.
	 */
	@Override
	public void Notify_EFlowChanged(EFlowMo nowFlow) {
		boolean nowIsMine = ToolUtilities.isStringEqual(getCenterRdn(), nowFlow.getDependFlowCenter());
		clearNextOptime(nowFlow.getRDN());
		if (nowIsMine) {
			addCachedFlow(nowFlow);
		} else {
			ToolUtilities.info(LOG, "Change flow out of cache : " + nowFlow);
			removeCachedFlow(nowFlow.getRDN());
		}
		
		try{
			if(nowIsMine){
				rebuildQueueCache(nowFlow.getRDN());
			}
			else{
				removeQueueCache(nowFlow.getRDN());
			}
		}
		catch(Throwable err){
			ToolUtilities.fatal(LOG, err);
		}
	}

	/**
	 * Assumes a newly created flow belongs to this center and caches it unconditionally.
	 */
	@Override
	public void Notify_EFlowCreated(EFlowMo nowFlow) {
		clearNextOptime(nowFlow.getRDN());
		addCachedFlow(nowFlow);
		try {
			rebuildQueueCache(nowFlow.getRDN());
		} catch (Exception exp) {
			ToolUtilities.fatal(LOG, exp);
		}
	}
	
	/**
	 * One-minute (1*60*1000 ms) lock per flow RDN guarding creation and removal of that flow's
	 * EFlowMemDB.
	 */
	StringLock _lockMemDB = new StringLock(1*60*1000);
	Map<String,EFlowMemDB> _mapMemDB = new ConcurrentHashMap<String, EFlowMemDB>();
	/**
	 * Creates the table under the flow lock on first use, falling back to the server MO when the
	 * cache has not caught up. The map entry is added only after status loading succeeds, so a
	 * failed load is retried on the next call; errors are rethrown unchecked. The key is used as
	 * given, so callers pass RDNs.
	 */
	public EFlowMemDB getDB(String flowRdn) throws Exception{
		try {
			LockObject lock = _lockMemDB.lockDN(flowRdn,"Initialize Memory DB ... ");
			try{ 
				EFlowMemDB db = _mapMemDB.get(flowRdn);
				if(db==null){
					EFlowMo flow = getCachedFlow(flowRdn);
					if(flow == null){ //远程操作没有删除的提示操作，缓存可能没有及时更新
						flow = (EFlowMo) getIntf().getMo(flowRdn);
					}
					db = new EFlowMemDB(flow);
					loadStatusToMem(flowRdn,flow.getName());
					_mapMemDB.put(flowRdn, db);
				}
				return db;
			}
			finally{
				lock.unlock();
			}
		} catch (Exception e) {
			ToolUtilities.throwRuntimeException(e);
			return null;
		}
	}
	
	/**
	 * Drops the memory table and forgets it; the next getDB builds a fresh one from persisted
	 * status.
	 */
	public void removeDB(String flowRdn) throws Exception{
		LockObject lock = _lockMemDB.lockDN(flowRdn,"Clear Memory DB ... ");
		try{ 
			EFlowMemDbUtil.dropMemTable(flowRdn);
			_mapMemDB.remove(flowRdn);
		}
		finally{
			lock.unlock();
		}
	}
	
	/**
	 * Holds the memory lock across drop and reload, so getDB callers for this flow wait instead of
	 * seeing a missing table.
	 */
	@Override
	public void rebuildMemDB(String flowRdn) throws Exception {
		LockObject lock = _lockMemDB.lockDN(flowRdn,"Rebuild Memory DB ... "); //重建时全部锁住，时间很长，最好创建一个新的再替换
		try{ 
			removeDB(flowRdn);
			loadStatusToMem(flowRdn,"Rebuild Flow");
		}
		finally{
			lock.unlock();
		}
	}


	/**
	 * Each cleanup step runs in its own try so one failure does not skip the rest: timing maps,
	 * flow and queue caches, next optime, remote keys, queued switch and start tasks, and the
	 * memory table. With clearDbData the persisted flow row, status table and history table are
	 * dropped as well; all failures are gathered and thrown together at the end.
	 */
	@Override
	public void Notify_EFlowRemoved(EFlowMo nowFlow,boolean clearDbData) {
		MultipleException error = new MultipleException("Error occurs when clear EFlow");
		try{
			_mapFlowStartTime.remove(nowFlow.getRDN()); 
			_mapSwitchFlowTime.remove(nowFlow.getRDN());
			_mapFlowOpRow.remove(nowFlow.getRDN());
			_mapCleanRubbishTime.remove(nowFlow.getRDN());
		}
		catch(Throwable exp){
			ToolUtilities.fatal(LOG, exp);
			error.addException(exp);
		}

		try{
			ToolUtilities.info(LOG, "Remove flow from cache : " + nowFlow);
			removeCachedFlow(nowFlow.getRDN());
		}
		catch(Throwable exp){
			ToolUtilities.fatal(LOG, exp);
			error.addException(exp);
		}

		try{
			removeQueueCache(nowFlow.getRDN());
		}
		catch(Throwable exp){
			ToolUtilities.fatal(LOG, exp);
			error.addException(exp);
		}
		
		try{
			clearNextOptime(nowFlow.getRDN());
		}
		catch(Throwable exp){
			ToolUtilities.fatal(LOG, exp);
			error.addException(exp);
		}
		
		try{
			removeRmtKeyByFlow(nowFlow.getRDN());
		}
		catch(Throwable exp){
			ToolUtilities.fatal(LOG, exp);
			error.addException(exp);
		}
		
		try{
			removeFromSwitchPool(nowFlow.getRDN());
		}
		catch(Throwable exp){
			ToolUtilities.fatal(LOG, exp);
			error.addException(exp);
		}
		
		try{
			removeFromStartPool(nowFlow.getRDN());
		}
		catch(Throwable exp){
			ToolUtilities.fatal(LOG, exp);
			error.addException(exp);
		}
		
		try{
			removeDB(nowFlow.getRDN());
		}
		catch(Throwable exp){
			ToolUtilities.fatal(LOG, exp);
			error.addException(exp);
		}
		
		if(clearDbData){
			try{
				EFlowDB.getInstance().removeFlow(nowFlow.getRDN());
			}
			catch(Throwable exp){
				ToolUtilities.fatal(LOG, exp);
				error.addException(exp);
			}

			try{
				EFlowPersistent.getInstance().dropTable(nowFlow.getRDN());
			}
			catch(Throwable exp){
				ToolUtilities.fatal(LOG, exp);
				error.addException(exp);
			}
			
			try{
				EFlowHistory.getInstance().dropTable(nowFlow.getRDN());
			}
			catch(Throwable exp){
				ToolUtilities.fatal(LOG, exp);
				error.addException(exp);
			}
		}
		
		if(error.hasChildException()){
			ToolUtilities.throwRuntimeException(error);
		}
	}

	/**
	 * Replaces the queue definition without checking whether its flow belongs here.
	 */
	@Override
	public void Notify_QueueChanged(EFlowQueue nowQueue) {
		_lockQueueCache.lock();
		try{
			_queueCache.put(nowQueue.getRDN(), nowQueue);
		}
		finally{
			_lockQueueCache.unlock();
		}
	}

	/**
	 * Ignores queues of flows unknown both here and on the server; isFlowExist may make a remote
	 * call while the queue lock is held.
	 */
	@Override
	public void Notify_QueueCreated(EFlowQueue nowQueue) {
		_lockQueueCache.lock();
		try{
			String flowRdn = DNParser.getRDN(nowQueue.getPDN());
			
			if(!getInstance().isFlowExist(flowRdn)){
				return;
			}
			
			_queueCache.put(nowQueue.getRDN(), nowQueue);
		}
		finally{
			_lockQueueCache.unlock();
		}
	}

	@Override
	public void Notify_QueueRemoved(EFlowQueue delQueue) {
		_lockQueueCache.lock();
		try{
			_queueCache.remove(delQueue.getRDN());
		}
		finally{
			_lockQueueCache.unlock();
		}
	}
	
	/**
	 * Returns a copy so the service loop is not affected by concurrent cache changes.
	 */
	public List<EFlowMo> getCachedFlows() {
		return new ArrayList<EFlowMo>(_flowCache.values());
	}

	public EFlowMo getCachedFlow(String flowRdn) {
		return _flowCache.get(flowRdn);
	}
	
	/**
	 * Cache hit answers at once; otherwise the server is asked, and a RemoteException is logged
	 * and rethrown unchecked.
	 */
	public boolean isFlowExist(String flowRdn){
		if(_flowCache.containsKey(flowRdn)){
			return true;
		}
		
		try {
			if(!getIntf().isMoExist(flowRdn)){
				return false;
			}
		} catch (RemoteException exp) {
			ToolUtilities.fatal(LOG, exp);
			ToolUtilities.throwRuntimeException(exp);
			return false;
		}
		
		return true;
	}

	public EFlowQueue getCachedQueue(String queueRdn) {
		return _queueCache.get(queueRdn);
	}


	/**
	 * Wraps any failure to reach the main server in an unchecked exception with a localized
	 * message.
	 */
	public dfcIntf getIntf(){
		try {
			return dfcutil.getDfcIntf();
		}
		catch(Exception exp){
			throw new RuntimeException(SrvRes.getString("Failed to contact main server"),exp);
		}
	}
	
	/**
	 * The same main-server interface cast to the callback interface, which provides the unsafe_
	 * graph and status queries used by the start and trigger paths.
	 */
	public EFlowCenterCallBackIntf getCallbackIntf() throws RemoteException, Exception{
		try {
			return (EFlowCenterCallBackIntf)dfcutil.getDfcIntf();
		}
		catch(Exception exp){
			throw new RuntimeException(SrvRes.getString("Failed to contact main server"),exp);
		}
	}
	
	public boolean isNodeExist(String flowRdn,String nodeRdn) throws Exception{
		return getCallbackIntf().unsafe_isNodeExist(flowRdn, nodeRdn);	
	}

	/**
	 * Intervals read from MppContext with defaults of 10000 ms for starting pending nodes and 2000
	 * ms for resource application.
	 */
	public static final long START_PENDING_INTERVAL = MppContext.getInt("com.telrito.eflow.auto.start.pending.interval", 10000);
	public static final long START_RESOURCE_PENDING_INTERVAL = MppContext.getInt("com.telrito.eflow.auto.apply.resource.interval", 2000);
	
	/**
	 * Runs forever and is not gated by isEnable; every error is logged so the loop survives.
	 */
	Thread _srvThreadRes = new Thread("Flow Center Resource Service Thread"){
		public void run() {
			while(true){
				try{
					tryStartResourceApply(); //启动资源申请，独立线程控制
					ToolUtilities.sleep(START_RESOURCE_PENDING_INTERVAL);
				}
				catch(Throwable exp){
					ToolUtilities.fatal(LOG, exp);
				}
			}
		}
	};
	
	
	/**
	 * Starting timestamps are set 30 s in the future, delaying the first passes: move pool and
	 * pending start fire once now exceeds start+40 s (30 s + 10 s), and the cache rebuild once it
	 * exceeds start+10.5 min. Errors in one pass are logged and the loop continues after its 1 s
	 * sleep.
	 */
	Thread _srvThread = new Thread("Flow Center Service Thread"){
		public void run() {
			long initTime = System.currentTimeMillis() + 30 * 1000;
			long lastMovePool = initTime;
			long lastRunPending = initTime;
			long lastRebuild = initTime;
			final long MovePoolInterval = 10 * 1000;
			final long StartInterval = 60 * 1000;
			final long SwitchInterval = 30 * 1000;
			final long CleanRubbishInterval = 10 * 1000;

			while(true){
				try{
					if(!isEnable()){
						ToolUtilities.sleep(1000);
						continue;
					}

					int loopPos = 0;
					
					long curTime = System.currentTimeMillis();
					// Each flag resets its timestamp when it fires, so each action runs at most
					// once per interval across the whole flow pass.
					boolean tryPending = (curTime - lastRunPending) > START_PENDING_INTERVAL;
					if(tryPending){
						lastRunPending = curTime;
					}
					boolean tryMovePool = (curTime - lastMovePool) > MovePoolInterval;
					if(tryMovePool){
						lastMovePool = curTime;
					}
					
					boolean tryRebuildCache = (curTime - lastRebuild) > 10 * 60 * 1000;
					if(tryRebuildCache){
						lastRebuild =  curTime;
					}

					for(EFlowMo flow : getCachedFlows()){
						//将活动的任务，进行自动触发，因为有异步调用，无法让主线程等待执行时间很长，因此使用线程池处理
						if(isFlowRunnable(flow)){
							if(tryPending){
								tryStartPendingNode(flow.getRDN());
							}
							if(tryMovePool){
								fireMovePoolNode2Running(flow.getRDN());
							}

							if(EFlowPlugin.getPlugin().isAutoStartFlow(flow)){
								//自动启动机制
								long lastStartTime = ToolUtilities.getLong(_mapFlowStartTime.get(flow.getRDN()), initTime - StartInterval/2);
								if((curTime - lastStartTime) > StartInterval){
									fireStartFlow(flow);
									updateFlowStartTime(flow.getRDN());
								}
							}

							if(EFlowPlugin.getPlugin().isAutoSwitchFlow(flow)){
								//切换线程，可以设置比较长，因为正常切换会减小切换间隔
								long lastSwitchTime = ToolUtilities.getLong(_mapSwitchFlowTime.get(flow.getRDN()), initTime + SwitchInterval*2);
								//定天/周/月等长周期，可以允许正常切换,防止切换出错以后无法进入下一个阶段
								if((flow.isSecondLevel() || ((curTime - lastSwitchTime) > SwitchInterval)) 
										&& (getFlowOptime(flow.getRDN()) < System.currentTimeMillis())){  
									fireCheckSwitchFlow(flow);
									_mapSwitchFlowTime.put(flow.getRDN(), System.currentTimeMillis());
								}
							}
							
							// The default is thread start, so probes begin 10 s in; each node in
							// status 4 (the running state written by tryExecuteNode) gets one
							// CleanRubbishRunnable, keyed by node so probes of one node do not
							// pile up.
							long lastCleanTime = ToolUtilities.getLong(_mapCleanRubbishTime.get(flow.getRDN()), initTime - StartInterval/2);
							if((curTime - lastCleanTime) > CleanRubbishInterval){
								Set<String> runNodes = getDB(flow.getRDN()).queryNodes(new int[]{4});
								for(String node : runNodes){
									fireCleanRubbishNodes(flow.getRDN(),node);
								}
								updateCleanRubbishTime(flow.getRDN());
							}
						}
						
						// Yields 1 ms at the first flow and after every 100 flows so a long flow
						// list does not monopolize a core.
						if(loopPos++ % 100 == 0){
							ToolUtilities.sleep(1);
						}
					}
					
					// The rebuild runs after the flow pass and uses the variant that holds the
					// cache locks only for the swap.
					if(tryRebuildCache){
						try{
							rebuildFlowCache_Unsafe();
						}
						catch(Exception exp){
							ToolUtilities.fatal(LOG, exp);
						}
					}
	
					ToolUtilities.sleep(1000);
				}
				catch(Throwable exp){
					ToolUtilities.fatal(LOG, exp);
				}
			}
		}
	};
	
	public void _mainLoop(){
		
	}

	///////////////////////////Switch Stage Control////////////////////////////////////////////////////
	public void removeFromSwitchPool(String flowRdn){
		// Removes the queued switch task keyed by this flow RDN.
		_poolFlowSwitcher.removeRunnable(flowRdn);
	}

	//定时及外部主动控制的切换检查，异步实现
	public boolean fireCheckSwitchFlow(EFlowMo flow){
		// Submits a switch check keyed by flow RDN and returns the pool's answer.
		return _poolFlowSwitcher.tryRun(new SwitchFlowRunnable(flow));
	}

	class SwitchFlowRunnable extends CmnRunnable {
		EFlowMo _flow = null;
		public SwitchFlowRunnable(EFlowMo flow) {
			super(flow.getRDN());
			_flow = flow;
		}
		
		@Override
		public void run() {
			try {
				doCheckSwitch(_flow);
			} catch (Exception exp) {
				ToolUtilities.fatal(LOG, exp);
			}
		}
	};
	
	//检查Flow切换，前提所有节点都已经完成(成功或跳过)，否则的情况下，会重置所有的内容
	public void doCheckSwitch(EFlowMo flow) throws Exception{
		// Under the flow lock the check bails out for inactive, unscheduled, switching or
		// terminating flows. The next optime is computed once from the rule and the current optime
		// and cached; a rule with no further time gives Long.MAX_VALUE. The plugin then checks the
		// time window, the statistics must show nothing running, and the plugin's switch decision
		// is persisted as the run script even when no switch follows; only then does the server
		// switch the period.
		boolean switchDone = false;
		String flowRdn = flow.getRDN();
		LockObject lock = lockFlow(flowRdn);
		try{
			if(!flow.isActive()){
				return;
			}
			
			if(!flow.hasScheduleRule()){ //只有手动切换
				return;
			}
			
			if(isFlowSwitching(flow.getRDN())){
				return;
			}
			
			if(isFlowTerminating(flow.getRDN())){
				return;
			}
			
			// Example: a daily rule with current optime D yields D plus one day, cached until the
			// flow changes or switchFlow stores nextNextOptime.
			long nextOptime = getNextOptime(flowRdn);
			if(nextOptime < 0){
				TimeRule rule = flow.getScheduleRule();
				if(rule==null){
					return;
				}
				
				long curOptime = this.getFlowOptime(flowRdn);
				OpTime nextOp = TimeRuleUtil.calcNextOneOpTime(rule, curOptime);
				if(nextOp == null){
					nextOptime = Long.MAX_VALUE;
				}
				else{
					nextOptime = nextOp.getOpTime();
				}
				putNextOptime(flowRdn, nextOptime);
			}
			
			//时间间隔不到，或者限制的切换时间段
			if(!EFlowPlugin.getPlugin().checkSwitchOptime(flow,nextOptime)){
				return;
			}

			int total = getCallbackIntf().unsafe_getTotalCount(flow.getRDN());
			EFlowStastic sts = queryStastic(flow.getRDN(),total);
			if(sts == null){
				return;
			}
			if(sts.isRunning()){ //可能有一些异常的节点没有探测到，这里再次显式的检测
				return;
			}

			EFlowSwitchInfo swtInfo = EFlowPlugin.getPlugin().checkSwitchPeriodic(flow,sts);
			this.updateFlow_RunScript(flowRdn,swtInfo);
			if(!swtInfo.needSwitch){
				return;
			}
			ToolUtilities.info(LOG, "Begin Switch Flow : " + flow);

			//终止流程 & 重置所有节点，这两部都会更新所有相关的节点状态，在同一个中心不需要考虑同步问题
			getIntf().switchEFlowPeriodic(flow.getRDN(), swtInfo);
			
			switchDone = true;
		} catch (TimeoutException timeoutLock) {
			timeoutLock.printStackTrace();
		}
		finally{
			lock.unlock();
			// The switch timestamp is written even on early returns, spacing repeated checks by
			// the service thread's interval.
			updateSwitchFlowTime(flow.getRDN());
		}
		
		// Started after unlocking; the start runs in the starter pool and takes the same flow lock
		// itself.
		if(switchDone){
			this.fireStartFlow(flow);
		}
	}
	
	
	public void updateSwitchFlowTime(String flowRdn){
		_mapSwitchFlowTime.put(flowRdn, System.currentTimeMillis());
	}
	
	
	/////////////////////////////////Start Flow ///////////////////////////////////////////////
	public void removeFromStartPool(String flowRdn){
		// Removes the queued start task keyed by this flow RDN.
		_poolFlowStarter.removeRunnable(flowRdn);
	}
	
	/**
	 * Asynchronous entry for starting a flow; keyed by flow RDN.
	 */
	@Override
	public void fireStartFlow(EFlowMo flow) {
		_poolFlowStarter.tryRun(new TryStartFlowRunnable(flow));
	}

	class TryStartFlowRunnable extends CmnRunnable{
		public EFlowMo _flow;
		public TryStartFlowRunnable(EFlowMo flow){
			super(flow.getRDN());
			_flow = flow;
		}
		@Override
		public void run() {
			try {
				tryStartFlow(_flow);
			} catch (Exception exp) {
				ToolUtilities.fatal(LOG, exp);
			}
		}
	}
	
	
	///////////////////////////////Start Pending Nodes ////////////////////////////////////////
	class StartPendingRunnable extends CmnRunnable{
		String flowRdn;
		public StartPendingRunnable(String flowRdn) {
			super(flowRdn);
			this.flowRdn = flowRdn;
		}

		/**
		 * Looks up pending nodes with stdTime = now minus half the interval (5000 ms with the
		 * default 10000), fetches their run info, and re-adds them in descending priority with
		 * startPendingNode true so status 10 (the pending state written by updateNode_Pending) is
		 * accepted. The flow is rechecked before each node so a switch or terminate stops the
		 * batch.
		 */
		@Override
		public void run() {
			try{
				if(!isFlowRunnable(flowRdn)){
					return;
				}

				
				long stdTime = System.currentTimeMillis() - START_PENDING_INTERVAL/2;  
				Set<String> pendingNodes = getDB(flowRdn).queryOnTimePendingNode(stdTime);  //缩短到达时间的时间，减少重查次数
				if(ToolUtilities.isObjectEmpty(pendingNodes)){
					return;
				}
				
				//重置后的节点，仍然要经过下一个流程的就绪判断
				Set<ENodeRunInfo> chkNodes = getCallbackIntf().unsafe_getEFlowNodeRunInfo(flowRdn, pendingNodes);
				if(chkNodes!=null){
					List<ENodeRunInfo> lstSort = sortRunInfo(chkNodes);
					for(ENodeRunInfo node : lstSort){
						if(!isFlowRunnable(flowRdn)){
							return;
						}
						tryAddNode2Pool(flowRdn, node, true);
					}
				}
			}
			catch(Throwable err){
				ToolUtilities.error(LOG, err);
			}
		}
	}
	
	
	/**
	 * 获取所有的空闲资源，然后对所有绑定资源的节点进行检测，尝试启动节点
	 * @throws Exception 
	 */
	public void tryStartResourceApply() throws Exception{
		// Free resources are offered to cached flows in random order so no flow always gets first
		// pick; each flow's memory DB claims what its nodes can use from freeRes, and the loop
		// stops once the map is empty. The plugin orders the claims and each flow's nodes then go
		// through tryStartRunNode.
		Map<String,Integer> freeRes = this.getIntf().prepareFreeResource();
		if(ToolUtilities.isObjectEmpty(freeRes)){
			return;
		}
		
		List<Pair<String,List<String>>> lstNodes = new ArrayList<Pair<String,List<String>>>();
		List<EFlowMo> lstFlows = this.getCachedFlows();
		ToolUtilities.randomList(lstFlows);
		for(EFlowMo flow : lstFlows){ //需要遍历每个流程，不能在该流程中取资源，可取资源值为0
			if(!isFlowRunnable(flow.getRDN())){
				continue;
			}
			
			if(freeRes.isEmpty()){
				break;
			}

			Set<String> okNodes = this.getDB(flow.getRDN()).tryAllocateFreeResource(freeRes);
			if(!ToolUtilities.isObjectEmpty(okNodes)){
				lstNodes.add(new Pair<String, List<String>>(flow.getRDN(), new LinkedList<String>(okNodes)));
			}
		}
		
		lstNodes = EFlowPlugin.getPlugin().sortResourceApplyQueue(lstNodes,freeRes);
		for(Pair<String, List<String>> pair : lstNodes){
			if(ToolUtilities.isDebug()){
				ToolUtilities.debug(LOG,"Auto start resource apply : " + pair.left + ", " + ToolUtilities.logString(pair.right,false));
			}
			tryStartRunNode(pair.left, pair.right);
		}
	}


	public void tryStartPendingNode(String flowRdn) throws Exception {
		if(!isFlowRunnable(flowRdn)){
			return;
		}
		_poolStartPending.tryRun(new StartPendingRunnable(flowRdn));
	}
	
	//节点优先进入执行，等待到达时间到了以后不可避免的会阻塞
	@Override
	public void tryStartRunNode(String flowRdn, Collection<String> nodes) throws Exception {
		// Keeps only nodes whose direct upstream nodes all have status 5 (written by
		// updateNode_Finish on success); a node without upstream nodes counts as ready. Unlike
		// triggerNextNodes, an ignored upstream (status 7) does not qualify here. Ready nodes are
		// pooled with startPendingNode true, in descending priority.
		if(!isFlowRunnable(flowRdn)){
			return;
		}
		
		Set<String> readyNodes = new HashSet<String>();
		for(String node : nodes){
			//再次检查其上游节点，不要太纠结于影响资源，资源的分配是一个比较独立的情况，无法再保证所有依赖条件
			Set<String> srcNodes = getCallbackIntf().unsafe_queryEFlowLastLayer(flowRdn,node);
			boolean allSrcOK = true;
			if(!ToolUtilities.isObjectEmpty(srcNodes)){
				Map<String,Integer> mapStatus = queryStatus(flowRdn, srcNodes);
				for(Integer sts : mapStatus.values()){
					if(sts != 5){
						allSrcOK = false;
						break;
					}
				}
			}
			if(allSrcOK){
				readyNodes.add(node);
			}
		}

		if(ToolUtilities.isObjectEmpty(readyNodes)){
			return;
		}

		Set<ENodeRunInfo> runnNodes = getCallbackIntf().unsafe_getEFlowNodeRunInfo(flowRdn, readyNodes); 
		if(runnNodes!=null){
			List<ENodeRunInfo> lstSort = sortRunInfo(runnNodes);
			for(ENodeRunInfo node : lstSort){
				if(!isFlowRunnable(flowRdn)){
					return;
				}
				tryAddNode2Pool(flowRdn, node , true); //这里不能混用，状态为pending的任务，会被改为runable的状态
			}
		}
	}
	
	///////////////////////////////Move Pool Node ////////////////////////////////////////////
	/**
	 * Try to move node from Pool to running.
	 * If queue of node is full, ignore it, and try next node.
	 * @param flowRdn
	 */
	public void fireMovePoolNode2Running(String flowRdn){
		// Keyed by flow RDN; called from the service loop, flow starts and the lazy move pool.
		_poolMovePoolNode.tryRun(new MovePoolNode2RunningCmd(flowRdn));
	}

	/**
	 * Moves pooled nodes of one flow to execution, honoring queue and flow concurrency limits.
	 */
	class MovePoolNode2RunningCmd extends CmnRunnable{
		public String _flowRdn;
		public MovePoolNode2RunningCmd(String flowRdn){
			super(flowRdn);
			_flowRdn = flowRdn;
		}
		@Override
		public void run() {
			try{
				realrun();
			}
			catch(TimeoutException exp){
				ToolUtilities.error(LOG, exp);
			}
		}
		/**
		 * Walks the flow's nodes in status 3 (the pooled state written by updateNode_AddPool) with
		 * their queue and priority. A queue found full is remembered and skipped for the rest of
		 * the run, and a lazy rerun is queued. The page counter is tested before its decrement
		 * after each execute attempt, so with page size 20 the 22nd attempt makes it return and
		 * queue another run; tryExecuteNode's result is ignored, so skipped nodes count too.
		 */
		public void realrun() throws TimeoutException{
			try{
				if(!isFlowRunnable(_flowRdn)){
					return;
				}
				
				int cnt = getPageSizeOfMovePool();  //分页查询，处理完排队中的节点，再进入处理过程
				Set<String> fullQueue = new HashSet<String>();
				List<TriplePair<String, String, Integer>> lstNodes = getDB(_flowRdn).queryNodesWithQueuePriority(3);
				for(TriplePair<String, String, Integer> pair : lstNodes){
					if(!isFlowRunnable(_flowRdn)){
						return ;
					}
					String rdn = pair.left;
					String queue = pair.mid;
					int pro = pair.right;
					if(fullQueue.contains(queue)){
						continue;
					}
					
					if(checkIsFull(_flowRdn,queue)){
						fullQueue.add(queue);
						lazyFireMovePool(_flowRdn);
					}
					else{
						tryExecuteNode(_flowRdn, rdn, pro);
						if((cnt--) < 0){
							lazyFireMovePool(_flowRdn); //还有更多的节点需要查询，继续下一页运行
							return;
						}
					}
				}
				
			}
			catch(Exception exp){
				ToolUtilities.fatal(LOG, exp);
			}
		}
	}
	
	/**
	 * Full when the node's queue is paused or its running count reaches the queue's maximum, e.g.
	 * maximum 3 with 3 in status 4; a null or uncached queue skips that check. The flow-wide
	 * running count is then compared with the flow's maximum pool size, and nodes sit in status 4
	 * from tryExecuteNode on, so ones still waiting for an agent count too.
	 */
	public boolean checkIsFull(String flowRdn,String queueRdn) throws Exception{
		if(queueRdn != null){
			EFlowQueue queue  = getCachedQueue(queueRdn);
			if(queue !=null){
				if(queue.isPauseExecute()){
					return true;
				}
				
				long runningCnt = getRunningCnt(flowRdn,queueRdn);  //Queue节点，如果超出最大身限制，什么都不要动
				if(runningCnt >= queue.getMaxRunSize()){
					return true;
				}
			}
		}
		
		//按照流程上的并发进行排除
		long runningCnt = getRunningCnt(flowRdn,null);
		return runningCnt >= getCachedFlow(flowRdn).getMaxPoolSize();
	}
	
	/**
	 * Default start resets terminated nodes before searching for runnable ones.
	 */
	@Override
	public void tryStartFlow(EFlowMo flow) throws Exception{
		tryStartFlow(flow,true);
	}
	
	//启动指定的流程节点，指定的流程节点中含有下接流程节点的，将按照里面所给出的条件进行判断处理
	@Override
	public void tryStartFlow(EFlowMo flow,boolean clearTerminated) throws Exception {
		// Under the flow lock the plugin must allow the start at the current optime, and with
		// clearTerminated nodes in status 8 (written by updateNode_Terminated) are reset. Outside
		// the lock, nodes in 5 or 7 count as done, the server derives the next runnable nodes from
		// them, and the rest are pooled in descending priority before a move run is fired and the
		// start time stamped.
		String flowRdn = flow.getRDN();
		if(!isFlowRunnable(flowRdn)){
			return;
		}

		LockObject lock = lockFlow(flowRdn);
		try{
			long optime = getFlowOptime(flowRdn);
			if(!EFlowPlugin.getPlugin().canStartFlow(flow, optime)){
				return;
			}
			
			if(clearTerminated){
				resetAllNodesByStatus(flowRdn,SrvRes.getString("Starting Flow"),8);  //只加入线程池或运行中，来的操作不需要处理，忽略，挂起
			}
		}
		finally{
			lock.unlock();
		}

		Set<String> okNodes = this.getDB(flowRdn).queryNodes(new int[]{5, 7});
		
		//本地为空，可能进入恶性死循环
		Set<ENodeRunInfo> nextStepNodes =  getCallbackIntf().unsafe_queryEFlowNextRunnableNodes(flowRdn, okNodes); //内部状态可能会自动修改
		if(nextStepNodes != null){
			List<ENodeRunInfo> lstSort = sortRunInfo(nextStepNodes);
			for(ENodeRunInfo node : lstSort){
				if(!isFlowRunnable(flowRdn)){
					return;
				}
				if(okNodes!=null && okNodes.contains(node.getRdn())){//节点只有在ＯＫ或跳过栈中时，才不需要执行
					continue;
				}
				tryAddNode2Pool(flowRdn,node);
			}
		}
		this.fireMovePoolNode2Running(flowRdn);
		this.updateFlowStartTime(flowRdn);
	}

	/**
	 * Read by the service loop for the 60 s auto-start spacing.
	 */
	public void updateFlowStartTime(String flowRdn){
		_mapFlowStartTime.put(flowRdn, System.currentTimeMillis());
	}
	
	/**
	 * Sorts a copy by priority descending; Collections.sort is stable, so equal priorities keep
	 * input order. Example: priorities [1, 5, 3] come out as [5, 3, 1].
	 */
	public List<ENodeRunInfo> sortRunInfo(Collection<ENodeRunInfo> lst){
		List<ENodeRunInfo> lstSort = new ArrayList<ENodeRunInfo>();  //优先级不一致时，进入池子里的节点排序
		lstSort.addAll(lst);
		Collections.sort(lstSort,new Comparator<ENodeRunInfo>() {
			@Override
			public int compare(ENodeRunInfo o1, ENodeRunInfo o2) {
				return -1 * Integer.compare(o1.getPriority(), o2.getPriority());
			}
		});
		return lstSort;
	}
	
	
	
	/**
	 * Defers move requests to the lazy pool, whose handler fires one move task per queued flow
	 * RDN.
	 */
	protected void lazyFireMovePool(String flowRdn){
		_lazyFireMovePool.add(flowRdn);
	}
	/**
	 * Raised to maximum thread priority in the constructor so freed slots are refilled quickly.
	 */
	protected LazyPool<String> _lazyFireMovePool = new LazyPool<String>(50) {
		@Override
		public void handle(List<String> objects) {
			for(String flowRdn : objects){
				fireMovePoolNode2Running(flowRdn);
			}
		}
	};
	

	///////////////////////对于下级有多个依赖的情况，可能需要异步执行,后面的结果，会把前面的结果全部覆盖/////////
	protected LazyPool<LazyTriggerNextStepInfo> _poolLazyTriggerNext;
	/**
	 * Node RDN to the time of its first failed liveness probe; cleared on each status write and on
	 * a successful probe, so an absent entry means no failure pending.
	 */
	ConcurrentHashMap<String, Long> _mapCheckFailTime;  

	/**
	 * Carries the flow optime captured at completion so the batch handler can discard triggers
	 * from a switched-out period.
	 */
	class LazyTriggerNextStepInfo{
		public long optime;
		String flowRdn;
		String nodeRdn;
		public LazyTriggerNextStepInfo(long optime,String flowRdn,String nodeRdn){
			this.optime = optime;
			this.flowRdn = flowRdn;
			this.nodeRdn = nodeRdn;
		}
	}
	/**
	 * Records the completion with the optime of the period it belongs to.
	 */
	protected void fireTriggerNextStepLazy(long flowOptime,String flowRdn,String nodeRdn){
		_poolLazyTriggerNext.add(new LazyTriggerNextStepInfo(flowOptime, flowRdn, nodeRdn));
	}

	/**
	 * 无法确定mirror节点的通知过程，因此使用异步进行节点的判断过程
	 * 容易传递的情况，下游节点监听整个流程
	 */
	public void fireTriggerNextStep(String flowRdn, Collection<String> okNodes){
		// TriggerNextStepCmd has no key, so each call queues its own task.
		_poolNextTrigger.run(new TriggerNextStepCmd(flowRdn, okNodes));
	}

	class TriggerNextStepCmd extends CmnRunnable{
		public String _flowRdn;
		public Collection<String> _okNodes;
		public TriggerNextStepCmd(String flowRdn, Collection<String> okNodes){
			_flowRdn = flowRdn;
			_okNodes = okNodes;
		}
		@Override
		public void run() {
			try{
				triggerNextNodes(_flowRdn,_okNodes);
			}
			catch(Throwable exp){
				ToolUtilities.error(LOG, exp);
			}
		}
	}
	
	
	/**
	 * The relation cache gives the targets and sources of the completed nodes. A target is ready
	 * only when all its sources have status 5 or 7 in memory, e.g. A and B finish, C depends on A,
	 * B and D, and C is ready only once D is 5 or 7. The TreeSet skips targets already found ready
	 * and fixes a sorted order.
	 */
	protected void triggerNextNodes(String flowRdn,Collection<String> okNodes) throws Exception{
		Set<String> nextRunnableNodes = new TreeSet<String>();  //需要有序，防止锁的先后顺序不同，出现死锁，和避免重复计算就绪状态

		DCoreRelationCache rel = getCallbackIntf().unsafe_queryEFlowNextLayer(flowRdn, okNodes);
		if(rel == null){
			rel = new DCoreRelationCache();
		}
		
		for(String okNode : okNodes){
			Set<String> allDst = rel.getTarget(okNode);
			if(allDst == null){
				continue;
			}
			
			for(String nextDst : allDst){
				if(!isFlowRunnable(flowRdn)){
					return;
				}

				if(nextRunnableNodes.contains(nextDst)){ //如果mirror节点已经在就绪列表中，不需要重复判断
					continue;
				}
				
				Set<String> allSrc = rel.getSource(nextDst);
				boolean isAllOK = true;
				if(allSrc != null){
					for(String src : allSrc){
						int status = this.getDB(flowRdn).queryStatus( src);
						if(status != 5 && status != 7){
							isAllOK = false;
							break;
						}
					}
				}
				if(isAllOK){
					nextRunnableNodes.add(nextDst);
				}
			}
		}
		
		Set<ENodeRunInfo> nextStepNodes = getCallbackIntf().unsafe_getEFlowNodeRunInfo(flowRdn, nextRunnableNodes);
		if(!ToolUtilities.isObjectEmpty(nextStepNodes)){
			List<ENodeRunInfo> lstSort = sortRunInfo(nextStepNodes);
			for(ENodeRunInfo node : lstSort){
				if(!isFlowRunnable(flowRdn)){
					return;
				}
				if(okNodes!=null && okNodes.contains(node.getRdn())){//节点只有在ＯＫ或跳过栈中时，才不需要执行
					continue;
				}
				tryAddNode2Pool(flowRdn,node);
			}
		}
		else{  //没有下级节点需要添加
			// With no downstream node to add, the flow may be complete; a non-negative total lets
			// isFlowFinished decide and a switch check is fired.
			int total = getCallbackIntf().unsafe_getTotalCount(flowRdn);
			if(total >= 0 && isFlowFinished(flowRdn,total)){  //查询函数进行数据的统计计算，尝试整个活动的过程
				EFlowMo flow = this.getCachedFlow(flowRdn);
				if(flow != null){
					fireCheckSwitchFlow(flow);
				}
			}
		}
	}
	
	/**
	 * Normal path: pending nodes are not accepted.
	 */
	protected void tryAddNode2Pool(String flowRdn, ENodeRunInfo node) throws Exception {
		tryAddNode2Pool(flowRdn,node,false);
	}

	/***
	 * 启动节点，这里从pool queue中获取信息，排列顺序需要遵循队列中的配置
	 * @param flowRdn
	 * @param node
	 * @param startPendingNode
	 * @throws Exception 
	 */
	protected void tryAddNode2Pool(String flowRdn, ENodeRunInfo node,boolean startPendingNode) throws Exception {
		// Under the node lock only status 9 (written by resetNode), or 10 with startPendingNode,
		// may enter the pool. A registered remote key means an execution is still tracked, so the
		// add is refused with an exception. updateNode_AddPool writes status 3 and a lazy move run
		// is queued.
		if(!isFlowRunnable(flowRdn)){
			return;
		}

		flowRdn = DNParser.getRDN(flowRdn);
		String nodeRdn = DNParser.getRDN(node.getRdn());
		
		LockObject lock = this.lockNode(nodeRdn);
		try{
			//节点进入pool，必须是GENERATED或者PENDING状态，否则不应该进行进入pool的操作
			int orgStatus = getDB(flowRdn).queryStatus( nodeRdn);
			boolean canStart = false;
			if(orgStatus == 9){
				canStart = true;
			}
			else if(orgStatus == 10 && startPendingNode){
				canStart = true;
			}
			if(!canStart){ 
				return;
			}

			RmtRunKey existRun = getRmtKey(nodeRdn);
			if(existRun != null){
				StatusRow stsRow = this.queryStatus(flowRdn, nodeRdn);
				throw new Exception("Found exist remote pooling key : " + existRun + ", Status In DB=" + stsRow);
			}
			
			if(_LogDebug){
				ToolUtilities.info(LOG, "Prepare add to pool : " + nodeRdn + ", Status=" + orgStatus +"\n" + ToolUtilities.getCurrentStack());
			}

			updateNode_AddPool(flowRdn, node);
			lazyFireMovePool(flowRdn);
		}
		finally{
			lock.unlock();
		}
	}
	
	/**
	 * Counts status 4 rows in the whole flow, or in one queue when a queue RDN is given.
	 */
	public long getRunningCnt(String flowRdn,String queueRdn) throws Exception{
		if(ToolUtilities.isStringEmpty(queueRdn)){
			return this.getDB(flowRdn).queryCount(new int[]{4});
		}
		else{
			return this.getDB(flowRdn).queryCount(queueRdn,new int[]{4});
		}
	}
	
	/***
	 * 直接执行当前节点，已经在move pool时进行检测
	 * 前面MovePool检测时，不在向里面添加节点，这里要重新检测
	 * @param flowRdn
	 * @param nodeRdn
	 * @throws Exception
	 */
	public boolean tryExecuteNode(String flowRdn, String nodeRdn, int priority) throws Exception{
		// Under the node lock a node no longer in status 3 is skipped, so two move runs cannot
		// execute it twice. Status 4 is written with a fresh runCmdID of nodeRdn + "_" + UUID
		// before the agent is allocated; later notices must carry that ID to be accepted.
		if(!isFlowRunnable(flowRdn)){
			return false;
		}

		flowRdn = DNParser.getRDN(flowRdn);
		nodeRdn = DNParser.getRDN(nodeRdn);
		LockObject lock = this.lockNode(nodeRdn);
		try{
			if(_checkStatus_2_Running(flowRdn,nodeRdn)){
				return false;
			}
			
			RmtRunKey existRun = getRmtKey(nodeRdn);
			if(existRun != null){
				StatusRow stsRow = this.queryStatus(flowRdn, nodeRdn);
				throw new Exception("Found exist remote running key : " + existRun + ", Status In DB=" + stsRow);
			}
			
			String uuid = nodeRdn +"_" + ToolUtilities.allockUUIDWithUnderline();

			StatusRow row = new StatusRow();
			row.rdn =nodeRdn;
			row.status = 4;
			row.priority = priority;
			row.runCmdID = uuid;
			this.getDB(flowRdn).saveNodeStatus(row);

			if(_LogDebug){
				ToolUtilities.info(LOG, "Execute Node : " + nodeRdn + ", " + uuid +", " + ToolUtilities.getCurrentStack()); 
			}
			
			realExecutePool(flowRdn,nodeRdn,uuid,priority);
			return true;
		}
		finally{
			lock.unlock();
		}
	}
	
	/**
	 * Handed to the agent or engine; every signal is passed to the base class and then queued to
	 * the notify pool with the command UUID captured here, which _doRecieveNodeNotify matches
	 * against the status row.
	 */
	public static class RpcWaiterTriger extends RpcWaiterImpl {
		private static final long serialVersionUID = -7953778505211916494L;
		String _flowRDN = null;
		String _nodeRDN = null;
		String _nodeName = null;
		String _cmdUUID = null;
		long _optime = -1;
		public RpcWaiterTriger(String flowRdn, String nodeRdn,String sNodeName,String sCmdUUID, long optime) throws RemoteException {
			super();
			this._flowRDN = flowRdn;
			this._nodeRDN = nodeRdn;
			this._nodeName = sNodeName;
			this._cmdUUID = sCmdUUID;
			this._optime = optime;
		}

		@Override
		public void notifySignal(String sStatus, RpcResult result) throws RemoteException {
			super.notifySignal(sStatus, result);
			EFlowCenter.getInstance().fireRecieveNodeNotify(new NodeNotifyInfo(sStatus, this._flowRDN, this._nodeRDN,this._cmdUUID, result));
		}
	}
	
	
	/***
	 * 检测节点是否仍在本地执行池中等待分配执行
	 * @param nodeRdn
	 * @return
	 */
	public boolean isExecuting(String nodeRdn){
		// True while the NodeExeRunnable keyed by this node is still held by the execute pool;
		// CleanRubbishRunnable uses it to tolerate a missing remote key.
		return _poolExecute.getRunnable(nodeRdn) != null;
	}
	
	/**
	 * Allocate agent to execute remote job of node.
	 */
	public class NodeExeRunnable extends CmnRunnable{
		public String flowRdn;
		public String nodeRdn;
		public String cmdUUID;
		public NodeExeRunnable(String flowRdn,String nodeRdn,String cmdUUID) {
			super(nodeRdn);
			this.flowRdn = flowRdn;
			this.nodeRdn = nodeRdn;
			this.cmdUUID = cmdUUID;
		}
		/**
		 * Holds the node lock while allocating: the node MO and cached flow must exist, no key may
		 * be registered and the flow must still be runnable. _doRecieveNodeNotify takes the same
		 * lock, so a very fast job's notice waits until putRmtKey has registered the key. On
		 * failure terminate-type errors mark the node 8, others 6, and any key is removed; if the
		 * lock itself times out the node stays in 4 until CleanRubbishRunnable collects it.
		 */
		@Override
		public void run() {
			try{
				LockObject lock = lockNode(nodeRdn);
				try{
					clearCheckFailTime(nodeRdn);//平台启动以后，重置所有状态值为运行运行，需要将缓存清空
					EFlowNodeMo flowNode = (EFlowNodeMo)getIntf().getMo_WithError(nodeRdn);
					if(flowNode == null){
						throw new Exception("Flow node is deleted when execute : " + nodeRdn);
					}

					EFlowMo flowMo =  getCachedFlow(flowRdn);
					if(flowMo == null){
						throw new Exception("Failed to get flow mo when prepare RC : " + flowRdn);
					}
					
					RmtRunKey existRun = getRmtKey(nodeRdn);
					if(existRun != null){
						StatusRow stsRow = queryStatus(flowRdn, nodeRdn);
						throw new Exception("Duplicated runnable of node : " + flowNode.getRDN() + "(CMD:" + cmdUUID + ")\nExist=" + existRun + "\nStatus in DB=" + stsRow);
					}
					
					if(!isFlowRunnable(flowRdn)){
						throw new TTerminatedException(flowNode.getName());
					}

					long optime = getFlowOptime(flowMo.getRDN());
					RpcWaiterTriger waiter = new RpcWaiterTriger(flowRdn, flowNode.getRDN(), flowNode.getName(), cmdUUID, optime);
					RmtRunKey rmtKey = allocAgentExecutePSMJob(flowNode, flowMo,waiter);
					rmtKey.setCmdUUID(cmdUUID);
					
					if(_LogDebug){
						ToolUtilities.info(LOG, "Allocate one commnad : " + flowNode.getRDN() + ", CMD=" + rmtKey);
					}
					putRmtKey(flowNode.getRDN(), rmtKey);
				}
				catch(Throwable err){
					ToolUtilities.error(LOG, "Failed to allocate agent execute node : " + nodeRdn + ", CMDID=" + cmdUUID, err);
					try{
						String msg = EFlowPlugin.getPlugin().getExceptionMsg(err);
						String detail = EFlowPlugin.getPlugin().getExceptionDetail(err);
						if(isTerminateException(err)){ //官方线程中止异常
							updateNode_Terminated(flowRdn, nodeRdn,  msg, null,detail);
						}
						else{
							updateNode_Finish(flowRdn, nodeRdn, false, -1, msg,null,detail);
						}
						
						//资源申请，被强制中止，需要将结果进行释放，防止被占用，不能分配
						if(debugRmtKey){
							ToolUtilities.warning(LOG,"Remove rmt key in NodeExeRunnable : " + nodeRdn);
						}
						RmtRunKey key = removeRmtKey(nodeRdn); //异常中止
						ToolUtilities.warning(LOG,"Remote remoteKey after error on allocate and execute node : " + nodeRdn + ", CMDID=" + cmdUUID + ", rmt key=" + key);
					}
					catch(Exception exp){
						ToolUtilities.fatal(LOG,exp);
					}
					
				}
				finally{
					lock.unlock();
				}
			}
			catch(Throwable err){
				ToolUtilities.error(LOG, "Failed to lock node when allocat execute : " + nodeRdn + ", CMDID=" + cmdUUID,err);
			}
		}
		
		/**
		 * Test helper: after a random short sleep it sends a STATUS_STOPPED notice without an
		 * RpcResult for this command.
		 */
		@SuppressWarnings("unused")
		public void _simulatRun(){
			long rand = ToolUtilities.randomInt(4);
			ToolUtilities.sleep(rand);
			try {
				fireRecieveNodeNotify(new NodeNotifyInfo("STATUS_STOPPED", flowRdn, nodeRdn,cmdUUID, null));
			} catch (Exception exp) {
				ToolUtilities.error(LOG, exp);
			}
		}
	}

	
	/**
	 * Checks the whole cause chain for interruption or either terminate exception.
	 */
	public boolean isTerminateException(Throwable err){
		return ToolUtilities.isCausedBy(err, InterruptedException.class) || ToolUtilities.isCausedBy(err,TTerminatedException.class)|| ToolUtilities.isCausedBy(err,TerminatException.class);
	}
	
	/**
	 * rmtUUID identifies the job inside the agent or local engine; an empty agentRdn sends kill
	 * and RPC lookups to the local DFlowEngine. cmdUUID is set after allocation and must equal the
	 * status row's runCmdID.
	 */
	public static class RmtRunKey{
		String rmtUUID;
		String cmdUUID;
		String agentRdn;
		String flowRdn;
		public RmtRunKey(String rmtUUID,String agtRdn,String flowRdn){
			this.rmtUUID = rmtUUID;
			this.agentRdn = agtRdn;
			this.flowRdn = flowRdn;
		}
		public String getRmtUuid() {
			return rmtUUID;
		}
		public String getAgentRdn() {
			return agentRdn;
		}
		public String getCmdUUID() {
			return cmdUUID;
		}
		public void setCmdUUID(String cmdUUID) {
			this.cmdUUID = cmdUUID;
		}
		public String getFlowRdn() {
			return flowRdn;
		}
		public void setFlowRdn(String flowRdn) {
			this.flowRdn = flowRdn;
		}
		@Override
		public String toString() {
			return getRmtUuid() + " -> " + getAgentRdn() + "(CMD:" + getCmdUUID() + ")";
		}
	}
	
	public boolean hasLastCheckFailTime(String rdn){
		return _mapCheckFailTime.containsKey(rdn);
	}
	
	/**
	 * Long.MAX_VALUE when absent, so elapsed time is negative and never exceeds a timeout.
	 */
	public long getLastCheckFailTime(String rdn){
		return ToolUtilities.getLong(_mapCheckFailTime.get(rdn),Long.MAX_VALUE);
	}
	
	public void setLastCheckFailTime(String rdn,long lastCheckFailTime){
		_mapCheckFailTime.put(rdn, lastCheckFailTime);
	}
	
	public void clearCheckFailTime(String rdn){
		_mapCheckFailTime.remove(rdn);
	}
	

	/***
	 * 执行PSM方法的job
	 * @param flowNode
	 * @param flow
	 * @return
	 * @throws Exception
	 */
	public RmtRunKey allocAgentExecutePSMJob(EFlowNodeMo flowNode,EFlowMo flow,RPCWaiterIntf waiter) throws Exception  {
		// Asks the server for an agent chosen by the plugin for the job type. Without one the job
		// runs in the local DFlowEngine only when com.telrito.center.workable is true, otherwise
		// it fails; the key then records this agent or the server process agent. A remote failure
		// is wrapped with the agent's name.
		String jobType = flowNode.getJobType();
		Pair<SshAgentMO, SshAgentIntf> pair = this.getIntf().allocSshAgent(EFlowPlugin.getPlugin().allocAgent(flow,flowNode), jobType);
		
		//主平台运行是空的，没有分配的代理
		if(pair==null){  //没有可用的agent
			if(!MppContext.getBoolean("com.telrito.center.workable",false)){
				throw new Exception(SrvRes.getString("There isn't valid agent to handle this task"));
			}
			
			Pair<String,ETLRpcImpl> rpcPair = DFlowEngine.getInstance().asyncExecuteEFlowJob(flowNode, flow, AgentRuntimeInfo.getInternalProcessWorkerInfo(),waiter);
			String currAgentRdn = null;
			if(SshAgentMgr.isRunInAgent()){
				currAgentRdn = SshAgentMgr.getAgentID();
			}
			else{
				currAgentRdn = SshMasterMgr.getServerProcessAgent().getRDN();
			}
			return new RmtRunKey(rpcPair.getKey(),currAgentRdn,flow.getRDN());
		}
		
		SshAgentMO agtMo = pair.left;
		SshAgentIntf agtIntf = pair.right;
		try{
			AgentRuntimeInfo agtMoInfo = new AgentRuntimeInfo();
			agtMoInfo.setAgentRDN(agtMo.getRDN());
			agtMoInfo.setAgentName(agtMo.getName());
			agtMoInfo.setIP(agtMo.getIPAddr());
			agtMoInfo.setRmiPort(agtMo.getRmiPort());

			String rmtUuid = prepareAndExecutePsmJob(agtIntf, flowNode, flow, agtMoInfo,waiter);
			
			return new RmtRunKey(rmtUuid,agtMo.getRDN(),flow.getRDN());
		}
		catch(Throwable exp){
			throw new Exception(SrvRes.getString("Failed to allocate agent to execute PSM job") + " : " + agtMo.getName(), exp);
		}
	}
	
	/**
	 * 执行 PSM, 适当重试，剔除掉本地部署过程的网络瞬断
	 * @param agtIntf
	 * @param flowNode
	 * @param flow
	 * @param agtMoInfo
	 * @param waiter
	 * @return
	 * @throws Exception
	 */
	public String prepareAndExecutePsmJob(SshAgentIntf agtIntf,EFlowNodeMo flowNode, EFlowMo flow, AgentRuntimeInfo agtMoInfo, RPCWaiterIntf waiter)
		throws Exception{
		// Retry count is tested before decrementing, so a value of 2 allows 4 attempts in all, 500
		// ms apart, before the last exception is thrown.
		int retry = EFlowPlugin.getPlugin().getAllocPsmJobRetryTime();
		while(true){
			try {
				return agtIntf.prepareAndExecutePSMJob(flowNode, flow, agtMoInfo,waiter);
			} catch (Exception exp) {
				if((retry--) < 0){
					throw exp;
				}
				
				//休息一会再重试
				ToolUtilities.sleep(500);
			}
		}
	}
	
	/**
	 * The check-fail time is cleared so time waiting in the queue is not counted as lost contact.
	 */
	protected void realExecutePool(String flowRdn,String nodeRdn,String cmdUUID,int priority){
		clearCheckFailTime(nodeRdn);//重置检测时间，以免出现在队列中，等待时间太长，被判断成不可用的情况
		NodeExeRunnable runn = new NodeExeRunnable(flowRdn, nodeRdn, cmdUUID);
		runn.setPriority(priority);
		_poolExecute.tryRun(runn);
	}
	
	/**
	 * 有队列或并发管控时，从最新的发现，到被执行之间有等待过程，导致执行可能不会立刻发生，需要终止这个过程；
	 * 有这个情况，一般是队列被卡住了
	 * @param flowRdn
	 * @param nodeRdn
	 */
	protected void killLocalExecutePool(String flowRdn,String nodeRdn){
		// Only a task still held by the pool is removed and marked 8; one already running is left
		// to the remote kill.
		CmnRunnable rnn = _poolExecute.removeRunnable(nodeRdn);
		if(rnn!=null){
			try {
				updateNode_Terminated(flowRdn, nodeRdn,  SrvRes.getString("Node is terminated before allocating"), null,null);
			} catch (Exception exp) {
				ToolUtilities.fatal(LOG,exp);
			}
		}
	}
	
	
	/**
	 * 将节点设置为进入执行池状态
	 * @param flowRdn
	 * @param node
	 * @throws Exception
	 */
	public void updateNode_AddPool(String flowRdn,ENodeRunInfo node) throws Exception{
		// Asserts the flow is runnable and the node in 9 or 10, then writes status 3 with queue,
		// priority and resource from the run info.
		flowRdn = DNParser.getRDN(flowRdn);
		String nodeRdn = DNParser.getRDN(node.getRdn());
		
		LockObject lock = this.lockNode(nodeRdn);
		try{
			
			_assertStatus_2_AddPool(flowRdn,nodeRdn);
			
			if(_LogDebug){
				ToolUtilities.info(LOG, "Before Add Pool : " + queryStatus(flowRdn, nodeRdn));
			}
			
			StatusRow row = new StatusRow();
			row.rdn = nodeRdn;
			row.queue = node.getQueue();
			row.priority = node.getPriority();
			row.setRes(node.getRes());
			row.status = 3;
			this.getDB(flowRdn).saveNodeStatus(row, true);
			
			if(_LogDebug){
				ToolUtilities.info(LOG,"Finish Add Pool:" + nodeRdn + "\n" + ToolUtilities.getCurrentStack());
			}
			
			clearCheckFailTime(nodeRdn);//平台启动以后，重置所有状态值为运行运行，需要将缓存清空
		}
		finally{
			lock.unlock();
		}
	}
	
	
	
	
	
	
	
	/**
	 * Writes 5 on success or 6 on failure; exeTime is -1 when the duration is unknown.
	 */
	public void updateNode_Finish(String flowRdn,String nodeRdn,boolean isOK,long exeTime,String msg,String trace,String errorDetail) throws Exception{
		flowRdn = DNParser.getRDN(flowRdn);
		nodeRdn = DNParser.getRDN(nodeRdn);
		
		LockObject lock = this.lockNode(nodeRdn);
		try{
			StatusRow row = new StatusRow();
			row.rdn = nodeRdn;
			if(isOK){
				row.status = 5;
			}
			else{
				row.status = 6;
			}
			row.setExeTime(exeTime);
			row.msg = msg;
			row.trace = trace;
			row.errDetail = errorDetail;
			this.getDB(flowRdn).saveNodeStatus(row);
			clearCheckFailTime(nodeRdn);//平台启动以后，重置所有状态值为运行运行，需要将缓存清空
		}
		finally{
			lock.unlock();
		}
	}

	
	/***
	 * 忽略节点；非强制时，等待、执行池及运行中的节点不会被忽略
	 * @param flowRdn
	 * @param nodeRdn
	 * @param msg
	 * @throws Exception
	 */
	@Override
	public void ignoreNode(String flowRdn,String nodeRdn,String msg) throws Exception{
		ignoreNode(flowRdn, nodeRdn, msg, null,null,false);
	}
	
	/**
	 * Used when a job itself asked to be ignored, so its running status must be overwritten.
	 */
	protected void forceIgnoreNode(String flowRdn,String nodeRdn,String msg,String trace,String errorDetail) throws Exception{
		ignoreNode(flowRdn, nodeRdn, msg, trace,errorDetail,true);
	}
	
	/**
	 * Without force, pending (10), pooled (3) and running (4) nodes are left alone; otherwise
	 * status 7 is written.
	 */
	protected void ignoreNode(String flowRdn,String nodeRdn,String msg,String trace,String errorDetail,boolean forceIgnore) throws Exception{
		flowRdn = DNParser.getRDN(flowRdn);
		nodeRdn = DNParser.getRDN(nodeRdn);
		
		LockObject lock = this.lockNode(nodeRdn);
		try{
			int orgStatus = getDB(flowRdn).queryStatus(nodeRdn);
			if(!forceIgnore){
				if(orgStatus == 10 || orgStatus == 3 || orgStatus == 4){
					return;
				}
			}
			
			StatusRow row = new StatusRow();
			row.rdn = nodeRdn;
			row.status = 7;
			row.msg = msg;
			row.trace = trace;
			row.errDetail = errorDetail;
			this.getDB(flowRdn).saveNodeStatus(row);
			clearCheckFailTime(nodeRdn);//平台启动以后，重置所有状态值为运行运行，需要将缓存清空
		}
		finally{
			lock.unlock();
		}
	}
	
	
	/**
	 * Writes status 8 with message, trace and detail.
	 */
	public void updateNode_Terminated(String flowRdn,String nodeRdn,String msg,String trace,String errorDetail) throws Exception{
		flowRdn = DNParser.getRDN(flowRdn);
		nodeRdn = DNParser.getRDN(nodeRdn);
		
		LockObject lock = this.lockNode(nodeRdn);
		try{
			StatusRow row = new StatusRow();
			row.rdn = nodeRdn;
			row.status = 8;
			row.msg = msg;
			row.trace = trace;
			row.errDetail = errorDetail;
			this.getDB(flowRdn).saveNodeStatus(row);
			clearCheckFailTime(nodeRdn);//平台启动以后，重置所有状态值为运行运行，需要将缓存清空
		}
		finally{
			lock.unlock();
		}
	}
	
	/***
	 * 将节点设置为等待状态，记录等待时间和原因
	 * @param flowRdn
	 * @param nodeRdn
	 * @param pendTime
	 * @param pendReason
	 * @param msg
	 * @param trace
	 * @param errorDetail
	 * @throws Exception 
	 */
	public void updateNode_Pending(String flowRdn,String nodeRdn,int pendTime,int pendReason,String msg,String trace,String errorDetail) throws Exception{
		// Writes status 10 with the pend seconds and reason that the pending start later uses.
		flowRdn = DNParser.getRDN(flowRdn);
		nodeRdn = DNParser.getRDN(nodeRdn);

		LockObject lock = this.lockNode(nodeRdn);
		try{
			StatusRow row = new StatusRow();
			row.rdn = nodeRdn;
			row.status = 10;
			row.msg = msg;
			row.trace = trace;
			row.errDetail = errorDetail;
			row.setPendSecond(pendTime);
			row.setPendReason(pendReason);
			this.getDB(flowRdn).saveNodeStatus(row);
			clearCheckFailTime(nodeRdn);//平台启动以后，重置所有状态值为运行运行，需要将缓存清空
		}
		finally{
			lock.unlock();
		}
	}
	
	/***
	 * 1） Pending和Running状态，需要Terminate以后才能生效
	 * 2） Suspend之后，不会触发后续流程，线程返回时，会检测是否允许执行
	 * 3） 所有Suspend后的节点为悬挂，节点不会得到任何通知，只能直接修改状态
	 * @param flowRdn
	 * @param nodeRdns
	 * @param msg
	 * @throws Exception
	 */	
	@Override
	public void suspendNodes(String flowRdn, Collection<String> nodeRdns, String msg) throws Exception{
		// For a pending or running node the node lock is released while terminateNodes, which
		// takes the same lock, runs with a 10 s limit, then reacquired; a failed terminate is
		// logged and the node is still written as status 2.
		if(ToolUtilities.isObjectEmpty(nodeRdns)){
			return ;
		}
		
		flowRdn = DNParser.getRDN(flowRdn);
		for(String nodeRdn : nodeRdns){
			LockObject lock = this.lockNode(nodeRdn);
			try{
				int orgStatus = getDB(flowRdn).queryStatus(nodeRdn);
				if(orgStatus == 10 || orgStatus == 4){//本线程执行过程，不需要执行过多的操作
					lock.unlock();
					try{ //此时需要解锁，不能造成死锁或锁时间过长；如果这里失败，底层会输出错误，上层不关心失败的情况
						terminateNodes(flowRdn, ToolUtilities.newArrayList(nodeRdn), 10 * 1000);
					}
					catch(Exception exp){
						ToolUtilities.error(LOG, "Failed to terminate node when suspend : " + nodeRdn, exp);
					}
					finally{//还原，避免重复解锁
						lock = this.lockNode(nodeRdn);
					}
				}
				
				StatusRow row = new StatusRow();
				row.rdn = nodeRdn;
				row.status = 2;
				row.msg = msg;
				row.trace = "";
				row.errDetail = "";
				this.getDB(flowRdn).saveNodeStatus(row);
			}
			finally{
				lock.unlock();
			}
		}
	}
	
	/**
	 * False for uncached flows; every scheduling loop checks this per item so a switch or
	 * terminate stops work mid-batch.
	 */
	public boolean isFlowRunnable(String flowRdn){
		return isFlowRunnable(getCachedFlow(flowRdn));
	}
	
	public boolean isFlowRunnable(EFlowMo flow){
		if(flow == null){
			return false;
		}
		if(!flow.isActive()){
			return false;
		}
		if(isFlowSwitching(flow.getRDN())){
			return false;
		}
		if(isFlowTerminating(flow.getRDN())){
			return false;
		}
		return true;
	}
	
	public void _assertFlowIsRunnable(String flowRdn) throws Exception{
		if(!isFlowRunnable(flowRdn)){
			throw new Exception("Flow is pending");
		}
	}
	
	/***
	 * 节点只有在生成或等待状态时，才能进入执行池
	 * @param flowRdn
	 * @param nodeRdn
	 * @throws Exception
	 */
	public void _assertStatus_2_AddPool(String flowRdn,String nodeRdn) throws Exception{
		// Throws when the flow is not runnable or the node is not in 9 or 10.
		_assertFlowIsRunnable(flowRdn);
		int orgStatus = getDB(flowRdn).queryStatus(nodeRdn);
		if(orgStatus != 9 && orgStatus != 10){
			throw new Exception("Can not move node to pool when status = "+ DCoreBase.getStatusDesc(orgStatus) + ", flow=" + flowRdn + ", node=" + nodeRdn + "\n Thread=" + Thread.currentThread());
		}
	}
	
	/***
	 * 需要避免重复运行的节点；返回true表示节点不在执行池状态，不能运行
	 * @param flowRdn
	 * @param nodeRdn
	 * @throws Exception
	 */
	public boolean _checkStatus_2_Running(String flowRdn,String nodeRdn) throws Exception{
		//本方法不需要抛出异常，没有成功，由上层判断，以免影响正常运行的节点检测最后一次的task信息
		if(!isFlowRunnable(flowRdn)){
			return false;
		}

		// True when the node is not pooled (3), so the caller skips it.
		int orgStatus = getDB(flowRdn).queryStatus( nodeRdn);
		return orgStatus != 3;
	}
	

	
	/**
	 * Unkeyed task per notice, so notices are not merged.
	 */
	public void fireRecieveNodeNotify(NodeNotifyInfo nodeNotify) {
		_poolRecievNodeNotify.run(new RecieveNodeNotifyCmd(nodeNotify));
	}
	
	public class RecieveNodeNotifyCmd extends CmnRunnable{
		NodeNotifyInfo notify;
		public RecieveNodeNotifyCmd(NodeNotifyInfo notify) {
			this.notify = notify;
		}

		@Override
		public void run() {
			try {
				_doRecieveNodeNotify(notify);
			} catch (Exception exp) {
				ToolUtilities.fatal(LOG,"Failed to handle notify : " + notify,exp);
			}
		}
	}
	
	//必要的时候再加锁，不能防在整个缓存上
	public void _doRecieveNodeNotify(NodeNotifyInfo notify) throws Exception {
		// Only STATUS_STOPPED is handled; the resource is checked in first in every case. Under
		// the node lock a running row whose runCmdID differs marks a stale notice, ignored without
		// touching the key; the key is removed only when the command UUID matches. The result is
		// then classified: terminate gives 8, a pend exception gives 10 (or 8 while terminating),
		// an ignore exception gives forced 7 counted as success, anything else 5 or 6.
		Set<String> setMirrorNodes = null;
		if(!ToolUtilities.isStringEqual(notify.getStatus(),"STATUS_STOPPED")){ //不关注执行状态
			return;
		}

		RpcResult rpcResult = notify.getRpcResult();
		if(rpcResult!=null && !ToolUtilities.isStringEmpty(rpcResult.getResourceUuid())){
			try{
				//平台启动时，REL Cache内还没有加载完成，节点运行时，无法判别是否是资源相关的节点，以防资源泄露，都需要进行一次释放
				//这里可能是资源泄露的一种情况 ==> 执行非常快结束的情况下，可能发生本台虚拟机还未接收到状态值或者返回值，依然先还原了占用资源的状态，后续再发生覆盖，占用了资源
				//这里不能限制是否需要，因为如果节点不再资源绑定表中，该操作会报错誉没有找到
				getIntf().checkinResource(rpcResult.getResourceUuid());
			}
			catch(Throwable err){
				ToolUtilities.error(LOG, "Failed to check in resource : " + rpcResult.getResourceUuid() + ", flow=" + notify.getFlowRdn() + ", node=" + notify.getNodeRdn(),err);
			}
		}

		String flowRdn = DNParser.getRDN(notify.getFlowRdn());
		String nodeRdn = DNParser.getRDN(notify.getNodeRdn());
		boolean isRunOK = notify.isOK();
		RmtRunKey removedRmtKey = null;
		
		if(_LogDebug){
			ToolUtilities.info(LOG, "Recieved Notify : " + notify);
		}  

		//有远程通知过程的回复，这里不再负责唤醒节点，添加错误提示以后，节点可能只会出现异常，不会再执行
		LockObject lock = this.lockNode(nodeRdn);
		try{
			//执行节点信号量删除不能放在前面，运行信号量可能被改掉
			//因为执行中的节点可能被强制终止了，信号量已经移除，可能再次接收到这个终止的notify
			StatusRow sts = getDB(flowRdn).queryStatusRow(nodeRdn);
			// Example: the node was rerun with runCmdID n_B and a late notice for n_A arrives; it
			// is ignored and n_B's key stays.
			if(sts != null && sts.status == 4 && !ToolUtilities.isStringEqual(sts.runCmdID, notify.getCmdUUID())){
				//已经存在，且状态值是运行中，才需要检测是否匹配
				ToolUtilities.warning(LOG,"Recieved Un-Matching cmdUUID : " + DCoreBase.getStatusDesc(sts.status)+ ", " + notify + ", Current Rmt Key =" + removedRmtKey);
				return;
			}
			
			removedRmtKey = removeRmtKey(notify.getNodeRdn(),notify.getCmdUUID());
			if(removedRmtKey==null){
				RmtRunKey existKey =  getRmtKey(notify.getNodeRdn());
				if(existKey != null){
					ToolUtilities.error(LOG,"Recieved unmatched remote notify UUID = " + notify +" , exist CMD KEY = " + existKey);
				}
				else{
					ToolUtilities.warning(LOG,"Recieved notify but can not find remote key of : " + notify + ", Same node key of other cmd : " + existKey);
				}
			}
			else if(debugRmtKey){
				ToolUtilities.warning(LOG,"Removed rmt key when recieve notify : " + notify + ", rmt key=" + removedRmtKey);
			}
			
			//判断是否存在，存在的情况下再删除节点相关信息,否则可能信息丢失
			if(!isNodeExist(flowRdn,nodeRdn)){
				ToolUtilities.warning(LOG,"Recieved Deleted Node Notify : " + notify +" and remote key was removed = " + removedRmtKey);
				return;
			}
			
			if(sts==null){
				ToolUtilities.warning(LOG,"Recieved Unknow Node Notify : " + notify + ", Removed Rmt Key =" + removedRmtKey);
				return;
			}

			if(sts.status != 4){
				ToolUtilities.error(LOG,"Recieved Un-Running Node Notify : " + DCoreBase.getStatusDesc(sts.status) + ", " + notify);
				return;
			}

			String msg = null;
			String errDetail = null;
			String trace = null;
			
			boolean isTerminated = false;
			boolean isCheckReject = false;
			int pendReason = 0;
			boolean isIgnoreSelf = false;
			int pendTime = 0;
			RpcResult rs = notify.getRpcResult();
			long jobExecuteTime = -1;
			if(rs!=null){
				// Execution time is end minus start from the result; -1 when no result was sent.
				jobExecuteTime = rs.getEndTime() - rs.getStartTime();
				
				if(rs.getRunLog()!=null){
					trace = rs.getRunLog().format();
				}
				setMirrorNodes = rs.getMirrorNodes();
				if(rs.getResult() != null){
					if(rs.getResult() instanceof Throwable){
						Throwable err = (Throwable) rs.getResult();
						msg = EFlowPlugin.getPlugin().getExceptionMsg(notify,err);
						errDetail = EFlowPlugin.getPlugin().getExceptionDetail(notify,err);
						if(isTerminateException(err)){ //官方线程中止异常
							isTerminated = true;
						}
						else if(ToolUtilities.isCausedBy(err,TPendNodeException.class)){
							TPendNodeException rjExp = (TPendNodeException) ToolBasic.getCauseExcpetion(err,TPendNodeException.class);
							if(rjExp!=null){
								isCheckReject = true;
								pendTime = rjExp.getPendTime();
								pendReason = rjExp.getPendReason();
								msg = rjExp.getMessage() + " ("+SrvRes.getString("Delay")+":" + pendTime + "s)";
							}
						}
						else if(ToolUtilities.isCausedBy(err,TIgnoreNodeException.class)){
							isRunOK = true;
							isIgnoreSelf = true;
							TIgnoreNodeException igExp = (TIgnoreNodeException) ToolBasic.getCauseExcpetion(err,TIgnoreNodeException.class);
							msg = igExp.getMessage();
						}
					}
					else{
						msg = ToolUtilities.logString(rs.getResult(),true);
					}
				}
			}
			
			if(isTerminated){
				this.updateNode_Terminated(flowRdn, nodeRdn, msg, trace, errDetail);
			}
			else if(isCheckReject){
				//节点已经终止，不能再改变为pending
				if(isFlowTerminating(flowRdn)){
					updateNode_Terminated(flowRdn, nodeRdn, msg, trace, errDetail);
				}
				else{
					this.updateNode_Pending(flowRdn, nodeRdn, pendTime,pendReason, msg, trace, errDetail);
				}
			}
			else if(isIgnoreSelf){
				forceIgnoreNode(flowRdn, nodeRdn, msg, trace, errDetail);
			}
			else {
			    this.updateNode_Finish(flowRdn, nodeRdn, isRunOK, jobExecuteTime, msg, trace, errDetail);
			}
		}
		catch(Throwable err){
			ToolUtilities.fatal(LOG,"Failed to handle recieved notification : " + notify + ", Already Remove RmtKey = " + removedRmtKey, err);
			ToolUtilities.throwException(err);
		}
		finally{
			lock.unlock();
		}
		
		// Runs after the status write and unlock so triggerNextNodes sees this node as 5 or 7; the
		// move run is queued on every path that reaches here because a running slot was freed.
		if(isRunOK){
			//顺序不可以反，反了会出现任务重复完成的bug; 重复唤醒，需要判断是否在等待当中
			long flowOp = getFlowOptime(flowRdn);
			fireTriggerNextStepLazy(flowOp, flowRdn, nodeRdn);
		}
		lazyFireMovePool(flowRdn);
		
		if(!ToolUtilities.isObjectEmpty(setMirrorNodes)){
			getCallbackIntf().fireTriggerMirrorNodes(setMirrorNodes);
		}
	}

	
	/**
	 * Finished when total equals ok + failed + ignored-failed + suspended, e.g. 10 = 7 + 1 + 1 +
	 * 1.
	 */
	@Override
	public boolean isFlowFinished(String flowRdn, int totalCount) throws Exception {
		EFlowStastic sts = queryStastic(flowRdn,totalCount);
		return (sts.getTotal() == (sts.getRun_OK() + sts.getRun_Failed()  + sts.getRun_IgnoreFail() + sts.getSuspend()));
	}

	
	/**
	 * Adds the caller's total, the flow's optime row and its control status to the memory counts.
	 */
	@Override
	public EFlowStastic queryStastic(String flowRdn, int totalCount) throws Exception {
		EFlowStastic stastic = getDB(flowRdn).queryStastic(totalCount);
		stastic.setTotal(totalCount);
		EFlowRow flowStatus = getFlowOpRow(flowRdn); 
		stastic.setEflowRow(flowStatus);
		stastic.setStatus(getFlowStatus(flowRdn));
		return stastic;
	}

	
	/**
	 * Queue-level variant; control status is not filled in.
	 */
	@Override
	public EFlowStastic queryStastic(String flowRdn,String queue, int totalCount) throws Exception {
		EFlowStastic stastic = getDB(flowRdn).queryStastic(queue,totalCount);
		stastic.setTotal(totalCount);
		EFlowRow flowStatus = getFlowOpRow(flowRdn);
		stastic.setEflowRow(flowStatus);
		return stastic;
	}

	
	//需要更新所有的节点，控制权收回阶段
	//中止后，直接重置所有，不需要中止，防止由于操作过程的时间过长(skip接口可能没有运行到skip，跳过时间可能会很长)，导致短时间内，不能强制重置
	//只有中止后，直接重置，不理会中途是否所有节点全部被终止，只提示一下  ==> 无法提前释放大任务
	@Override
	public void resetAllNodes(String flowRdn, String msg,boolean onlyFailed) throws Exception {
		// onlyFailed resets statuses 6 and 8; otherwise 2, 5, 6, 7 and 8, leaving pooled, running
		// and pending nodes alone.
		Set<String> nodes = null;
		if(onlyFailed){
			nodes = getDB(flowRdn).queryNodes(new int[]{6, 8});
		}
		else{
			nodes = getDB(flowRdn).queryNodes(new int[]{2, 5, 8, 6, 7});
		}
		
		if(!ToolUtilities.isObjectEmpty(nodes)){
			resetNode(flowRdn,nodes,msg);
		}
	}
	
	/**
	 * Unlike resetAllNodes it calls resetNode even for an empty set, which then loops over
	 * nothing.
	 */
	public void resetAllNodesByStatus(String flowRdn, String msg,int ...status) throws Exception {
		Set<String> nodes = getDB(flowRdn).queryNodes(status);
		resetNode(flowRdn,nodes,msg);
	}
	
	@Override
	public List<Long> queryNodeByStatus(String flowRdn, OrderByPair order,int ... status) throws Exception {
		return getDB(flowRdn).queryIDs(order,status);
	}
	
	@Override
	public List<Long> queryNodeByStatus_NotIn(String flowRdn, OrderByPair order,int ... status) throws Exception {
		return getDB(flowRdn).queryIDs_NotIn(order,status);
	}
	
	@Override
	public Map<String, StatusRow> queryStatusRows(String flowRdn, Collection<String> nodeRdns) throws Exception {
		return getDB(flowRdn).queryStatusRows(nodeRdns);
	}
	
	@Override
	public void updateQueue(String flowRdn,String newQueue, Collection<String> nodeRdn) throws Exception {
		getDB(flowRdn).updateQueue(flowRdn,newQueue, nodeRdn);
	}
	
	@Override
	public void updatePriority(String flowRdn,int priority, Collection<String> nodeRdn) throws Exception {
		getDB(flowRdn).updatePriority(priority, nodeRdn);
	}
	
	/**
	 * One memory lookup per node, without node locks.
	 */
	@Override
	public Map<String,Integer> queryStatus(String flowRdn,Collection<String> nodeRdns) throws Exception{
		Map<String,Integer> mapStatus
			 = new HashMap<String,Integer>();
		
		for(String rdn : nodeRdns){
			mapStatus.put(rdn,getDB(flowRdn).queryStatus( rdn));
		}
		return mapStatus;
	}

	public StatusRow queryStatus(String flowRdn,String nodeRdn) throws Exception{
		return getDB(flowRdn).queryStatusRow(nodeRdn);
	}

	@Override
	public Map<String, Integer> queryAllStatus(String flowRdn)
			throws Exception {
		return getDB(flowRdn).queryAllStatus();
	}

	/**
	 * Refuses a second key for the same node so two executions can never be tracked at once.
	 */
	public void putRmtKey(String nodeRdn,RmtRunKey rmtKey) throws Exception{
		_lockRmtKey.lock();
		try{
			RmtRunKey  exist = _mapRmtKey.get(nodeRdn);
			if(exist!=null){
				throw new Exception("Duplicated remote runnable key : " + exist);
			}
			
			if(debugRmtKey){
				ToolUtilities.warning(LOG,"Put remote key : " + nodeRdn);
			}
			_mapRmtKey.put(nodeRdn, rmtKey);
		}
		finally{
			_lockRmtKey.unlock();
		}
	}
	
	public RmtRunKey getRmtKey(String nodeRdn){
		_lockRmtKey.lock();
		try{
			return _mapRmtKey.get(nodeRdn);
		}
		finally{
			_lockRmtKey.unlock();
		}
	}
	
	/**
	 * Removes only when the stored cmdUUID matches, so a notice from an earlier run cannot drop
	 * the current key. The rubbish check is cancelled after the key lock is released, even when
	 * nothing was removed.
	 */
	public RmtRunKey removeRmtKey(String nodeRdn,String cmdUUID){
		_lockRmtKey.lock();
		try{
			RmtRunKey exist = _mapRmtKey.get(nodeRdn);
			if(exist==null || !ToolUtilities.isStringEqual(exist.getCmdUUID(),cmdUUID)){ //查询当前MO的命令，和命令是否匹配，防止出现问题
				return null;
			}
			
			if(debugRmtKey){
				ToolUtilities.warning(LOG,"Remove rmt key : " + nodeRdn + ", cmdUUID=" + cmdUUID);
			}
			
			return _mapRmtKey.remove(nodeRdn);  
		}
		finally{
			_lockRmtKey.unlock();
			removeRubbishCheck(nodeRdn);
		}
	}
	
	/**
	 * Unconditional removal, used on failures where the command no longer matters.
	 */
	protected RmtRunKey removeRmtKey(String nodeRdn){
		_lockRmtKey.lock();
		try{
			return _mapRmtKey.remove(nodeRdn);
		}
		finally{
			_lockRmtKey.unlock();
			removeRubbishCheck(nodeRdn);
		}
	}
	
	public static volatile boolean debugRmtKey = false;
	public static void setDebugRmtKey(boolean debug) {
		debugRmtKey = debug;		
	}

	/**
	 * Drops the keys of a flow only; the remote jobs are not killed here.
	 */
	public void removeRmtKeyByFlow(String flowRdn){
		_lockRmtKey.lock();
		try{
			Iterator<Entry<String, RmtRunKey>> it = _mapRmtKey.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, RmtRunKey> ent = it.next();
				if(ToolUtilities.isStringEqual(ent.getValue().getFlowRdn(), flowRdn)){
					if(debugRmtKey){
						ToolUtilities.warning(LOG,"Remote rmt key : " +ent.getKey() + ", flow=" + flowRdn + ", rmt key=" + ent.getValue());
					}
					it.remove();
				}
			}
		}
		finally{
			_lockRmtKey.unlock();
		}
	}
	
	public int getRmtKeyCount(){
		_lockRmtKey.lock();
		try{
			return _mapRmtKey.size();
		}
		finally{
			_lockRmtKey.unlock();
		}
	}

	
	public void forceResetNode(String flowRdn,Collection<String> rdns,String msg,String extendMsg) throws Exception{
		resetNode(flowRdn,rdns,msg,true,extendMsg);
	}
	
	//在新的正常运行的切换期，不能再忽略，执行时，已经将所有信息全部设置为运行中，不能再进行运行前的紧急控制操作，不能对running和pending的任务进行操作，如果有节点进入时，已经由人工控制干预
	@Override
	public void resetNode(String flowRdn,Collection<String> rdns,String msg) throws Exception{
		resetNode(flowRdn,rdns,msg,false,null);
	}
	
	/**
	 * Non-forced resets skip nodes already reset (9), running (4) or pooled (3); forced resets
	 * overwrite any status, including running, with 9 and an extend tag such as "[EXT]SWITCH".
	 * Each node is handled under its own lock.
	 */
	public void resetNode(String flowRdn,Collection<String> rdns,String msg,boolean forceReset,String extend) throws Exception{
		flowRdn = DNParser.getRDN(flowRdn);
		for(String rdn : rdns){
			rdn = DNParser.getRDN(rdn);
			LockObject lock = this.lockNode(rdn);
			try{
				int orgStatus = getDB(flowRdn).queryStatus(rdn);
				if(!forceReset){ //强制重置的情况下，正在执行的任务，也可以被快速直接重置，快速传递，无需等到结束以后再重置
					if(orgStatus == 9 || orgStatus == 4 || orgStatus == 3){
						continue;
					}
				}
				
				StatusRow row = new StatusRow();
				row.rdn = rdn;
				row.status = 9;
				row.msg = msg;
				row.extend = extend;
				this.getDB(flowRdn).saveNodeStatus(row);
				clearCheckFailTime(rdn);//平台启动以后，重置所有状态值为运行运行，需要将缓存清空
			}
			finally{
				lock.unlock();
			}
		}
	}
	
	
	//设置终止标志，不主动触发后续节点执行
	//终止阶段
	@Override
	public void terminateFlow(EFlowMo flow, long timeOut) throws Exception {
		// Raises the calling thread's priority for good and sets flow status 1, which stops all
		// scheduling. Until timeOut it force-resets pooled and pending nodes, returns once nothing
		// is in 4, cancels queued executions and kills running ones. A node still failing 30 s
		// after its first kill attempt is marked 8 if still running and its key removed; status 1
		// stays until resetFlowStatus.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		this.setFlowStatus(flow.getRDN(),1);
		Map<String,Long> firstKillTime = new HashMap<String, Long>();
		int KILL_NODE_FAILED_TIMEOUT = 30 * 1000;  //超控制循环，必须能够快速响应，因此只设置30s的控制时间，如果有长时间的任务状态需要异步响应
		long startTime = System.currentTimeMillis();
		while(System.currentTimeMillis() - startTime < timeOut){
			//将此刻执行池及等待中的节点全部强制重置
			Set<String> setPooling = this.getDB(flow.getRDN()).queryNodes(new int[]{3, 10});
			if(!ToolUtilities.isObjectEmpty(setPooling)){
				this.forceResetNode(flow.getRDN(), setPooling, SrvRes.getString("Reset for terminating flow"),"[EXT]TERMINATE ");
			}
			
			
			Set<String> setRunning = this.getDB(flow.getRDN()).queryNodes(new int[]{4});
			if(ToolUtilities.isObjectEmpty(setRunning)){
				return ;  //流程终止
			}
			
			for(String runn : setRunning){
				killLocalExecutePool(flow.getRDN(),runn);
			}
			
			for(String runn : setRunning){
				try{
					if(!firstKillTime.containsKey(runn)){
						firstKillTime.put(runn, System.currentTimeMillis());
					}
					forceTerminateOneNode(runn);
					if(ToolUtilities.isDebug()){
						ToolUtilities.info(LOG,"Terminate one node in flow : " + flow.getName() + ", node=" + runn);
					}
				}
				catch(Throwable err){
					long killTime = ToolUtilities.getLong(firstKillTime.get(runn), -1);
					if(ToolUtilities.isDebug()){
						ToolUtilities.error(LOG,"Failed to terminate one node in flow : " + flow.getName() + ", node="+runn + ", firstKillTime=" + ToolUtilities.time2String(killTime), err);
					}
					
					if(System.currentTimeMillis() > killTime + KILL_NODE_FAILED_TIMEOUT){
						if(ToolUtilities.isDebug()){
							ToolUtilities.error(LOG,"Time out to terminate one node in flow : " + flow.getName(),err);
						}
						LockObject lock = lockNode(runn);
						try{
							//有可能延迟等待中，执行成功了，状态已经正常
							int currStatus = getDB(flow.getRDN()).queryStatus(runn);
							if(currStatus == 4){
								updateNode_Terminated(flow.getRDN(), runn, SrvRes.getString("Failed to terminate normally"), null, ToolUtilities.getExceptionStatck(err));	
							}
						}
						finally{
							lock.unlock();
						}
						
						RmtRunKey rmtKey = getRmtKey(runn);
						if(rmtKey != null){
							if(debugRmtKey){
								ToolUtilities.warning(LOG,"Remove rmt key in terminateFlow : " + runn + ", rmt key=" + rmtKey);
							}
							removeRmtKey(runn,rmtKey.getCmdUUID());
						}
					}
				}
			}
			ToolUtilities.sleep(100);
		}
	}
	
	/**
	 * Same sequence as terminateFlow but without the overall timeout or the thread priority
	 * change.
	 */
	public void terminateFlow_org(EFlowMo flow) throws Exception {
		this.setFlowStatus(flow.getRDN(),1);
		Map<String,Long> firstKillTime = new HashMap<String, Long>();
		int KILL_NODE_FAILED_TIMEOUT = 30 * 1000;  //超控制循环，必须能够快速响应，因此只设置30s的控制时间，如果有长时间的任务状态需要异步响应
		
		while(true){ 
			//将此刻执行池及等待中的节点全部强制重置
			Set<String> setPooling = this.getDB(flow.getRDN()).queryNodes(new int[]{3, 10});
			if(!ToolUtilities.isObjectEmpty(setPooling)){
				this.forceResetNode(flow.getRDN(), setPooling, SrvRes.getString("Reset for terminating flow"),"[EXT]TERMINATE ");
			}
			
			
			Set<String> setRunning = this.getDB(flow.getRDN()).queryNodes(new int[]{4});
			if(ToolUtilities.isObjectEmpty(setRunning)){
				return ;  //流程终止
			}
			
			for(String runn : setRunning){
				killLocalExecutePool(flow.getRDN(),runn);
			}
			
			for(String runn : setRunning){
				try{
					if(!firstKillTime.containsKey(runn)){
						firstKillTime.put(runn, System.currentTimeMillis());
					}
					forceTerminateOneNode(runn);
					if(ToolUtilities.isDebug()){
						ToolUtilities.info(LOG,"Terminate one node in flow : " + flow.getName() + ", node=" + runn);
					}
				}
				catch(Throwable err){
					long killTime = ToolUtilities.getLong(firstKillTime.get(runn), -1);
					if(ToolUtilities.isDebug()){
						ToolUtilities.error(LOG,"Failed to terminate one node in flow : " + flow.getName() + ", node="+runn + ", firstKillTime=" + ToolUtilities.time2String(killTime), err);
					}
					
					if(System.currentTimeMillis() > killTime + KILL_NODE_FAILED_TIMEOUT){
						if(ToolUtilities.isDebug()){
							ToolUtilities.error(LOG,"Time out to terminate one node in flow : " + flow.getName(),err);
						}
						LockObject lock = lockNode(runn);
						try{
							//有可能延迟等待中，执行成功了，状态已经正常
							int currStatus = getDB(flow.getRDN()).queryStatus(runn);
							if(currStatus == 4){
								updateNode_Terminated(flow.getRDN(), runn, SrvRes.getString("Failed to terminate normally"), null, ToolUtilities.getExceptionStatck(err));	
							}
						}
						finally{
							lock.unlock();
						}
						
						RmtRunKey rmtKey = getRmtKey(runn);
						if(rmtKey != null){
							if(debugRmtKey){
								ToolUtilities.warning(LOG,"Remove rmt key in terminateFlow : " + runn + ", rmt key=" + rmtKey);
							}
							removeRmtKey(runn,rmtKey.getCmdUUID());
						}
					}
				}
			}
			ToolUtilities.sleep(100);
		}
	}
	
	/***
	 * timeOut : 超时时终止
	 */
	@Override
	public void terminateNodes(String flowRdn, Collection<String> nodes,long timeOut) throws Exception {
		// First pass under node locks: pending or pooled nodes become 8 at once, running ones are
		// collected, others are left. The loop then kills collected nodes still in 4, throwing
		// TimeoutException once timeOut has elapsed, with the same 30 s fallback that marks a node
		// 8 and drops its key.
		flowRdn = DNParser.getRDN(flowRdn);
		long startTime = System.currentTimeMillis();
		List<String> lstRunning = new ArrayList<String>();
		for(String node : nodes){
			LockObject lock = this.lockNode(node);
			try{
				int sts = getDB(flowRdn).queryStatus(node);
				if(sts==10 || sts == 3){ //Mirror节点的图标，后续设置为多选时，可能会进入两次terminate操作
					updateNode_Terminated(flowRdn, node, SrvRes.getString("Terminate by user"), null,null);
				}
				else if(sts==4){
					lstRunning.add(node);
				}
			}
			finally{
				lock.unlock();
			}
		}
		
		if(ToolUtilities.isObjectEmpty(lstRunning)){
			return ;  //流程终止
		}
		
		Map<String,Long> firstKillTime = new HashMap<String, Long>();
		long KILL_NODE_FAILED_TIMEOUT = 30 * 1000;
		while(true){
			Set<String> realRunNodes = this.getDB(flowRdn).queryNodes(lstRunning,new int[]{4});
			if(ToolUtilities.isObjectEmpty(realRunNodes)){
				return ;  //已经都终止了
			}
			for(String runn : realRunNodes){
				if(System.currentTimeMillis() - startTime >= timeOut){
					throw new TimeoutException(SrvRes.getString("Timed out to kill nodes, there still are a few nodes running"));
				}
				
				try{
					killLocalExecutePool(flowRdn,runn);
					if(!firstKillTime.containsKey(runn)){
						firstKillTime.put(runn, System.currentTimeMillis());
					}
					forceTerminateOneNode(runn);
				}
				catch(Throwable err){
					long killTime = firstKillTime.get(runn);
					if(System.currentTimeMillis() > killTime + KILL_NODE_FAILED_TIMEOUT){
						if(ToolUtilities.isDebug()){
							ToolUtilities.error(LOG, "Failed to terminate one node : " + runn,err);
						}
						
						LockObject lock = lockNode(runn);
						try{
							int currStatus = getDB(flowRdn).queryStatus(runn);
							if(currStatus == 4){
								updateNode_Terminated(flowRdn, runn, SrvRes.getString("Failed to terminate normally"), null, ToolUtilities.getExceptionStatck(err));	
							}
						}
						finally{
							lock.unlock();
						}
						
						RmtRunKey rmtKey = getRmtKey(runn);
						if(rmtKey != null){
							if(debugRmtKey){
								ToolUtilities.warning(LOG,"Remove rmt key in terminateNodes : " + runn + ", rmt key=" + rmtKey);
							}
							removeRmtKey(runn,rmtKey.getCmdUUID());
						}
					}
				}
			}
			ToolUtilities.sleep(100);
		}
	}
	
	
	/**
	 * A kill reporting false raises an exception so the terminate loops retry and eventually fall
	 * back.
	 */
	protected void forceTerminateOneNode(String nodeRdn) throws Exception {
		RmtRunKey rmtKey = getRmtKey(nodeRdn);
		if(rmtKey==null){
			throw new Exception(SrvRes.getString("Can not find remote key of node")+" : " + nodeRdn);
		}
		
		String agtRdn = rmtKey.getAgentRdn();
		if(ToolUtilities.isStringEmpty(agtRdn)){
			boolean killResult = DFlowEngine.getInstance().killByUUID(rmtKey.getRmtUuid());
			if(!killResult){
				throw new Exception(SrvRes.getString("Can not find remote task in engine"));
			}
		}
		else{
			SshAgentIntf agtIntf = getIntf().getSshAgentIntf(agtRdn);
			if(agtIntf==null){
				throw new Exception(SrvRes.getString("Can not get agent remote interface of node")+" : " + rmtKey);
			}
			boolean killResult = agtIntf.killJobByUUID(rmtKey.getRmtUuid());
			if(!killResult){
				throw new Exception(SrvRes.getString("Can not find remote task in agent"));
			}
		}
	}


	@Override
	public ServerRPCIntf getRpc(String nodeRdn) throws RemoteException{
		RmtRunKey rmtKey = getRmtKey(nodeRdn);
		if(rmtKey==null){
			return null;
		}
		
		return getRpc(rmtKey);
	}
	
	/**
	 * Returns null when the agent interface cannot be obtained.
	 */
	public ServerRPCIntf getRpc(RmtRunKey rmtKey) throws RemoteException{
		ServerRPCIntf rpc = null;
		if(ToolUtilities.isStringEmpty(rmtKey.getAgentRdn())){
			return DFlowEngine.getInstance().getRpcByUUID(rmtKey.getRmtUuid());
		}
		
		SshAgentIntf agtIntf = getIntf().getSshAgentIntf(rmtKey.getAgentRdn());
		if(agtIntf==null){
			return null;
		}
		return agtIntf.getRpcByUUID(rmtKey.getRmtUuid());
	}
	
	
	/**
	 * The stored key must exist and carry the same remote UUID before the engine or agent is
	 * asked.
	 */
	@Override
	public boolean isRunInEngine(String nodeRdn, String rmtUuid)  throws RemoteException{
		RmtRunKey rmtKey = getRmtKey(nodeRdn);
		if(rmtKey == null || !ToolUtilities.isStringEqual(rmtKey.getRmtUuid(),rmtUuid)){
			return false;
		}
		
		if(ToolUtilities.isStringEmpty(rmtKey.getAgentRdn())){
			return DFlowEngine.getInstance().isExistedByUUID(rmtKey.getRmtUuid());
		}
		
		SshAgentIntf agtIntf = getIntf().getSshAgentIntf(rmtKey.getAgentRdn());
		if(agtIntf==null){
			return false;
		}
		return agtIntf.isExistedByUUID(rmtKey.getRmtUuid());
	}

	//状态&通知只能确定一个UUID的情况，不能允许两次锁定资源
	@Override
	public boolean isNodeRunning(String flowRdn, String nodeRdn, String rmtUuid)  throws Exception{
		// Also requires status 4 and a runCmdID equal to the key's cmdUUID, so a recreated node
		// with the same RDN is not taken for the old run.
		RmtRunKey rmtKey = getRmtKey(nodeRdn);
		if(rmtKey == null || !ToolUtilities.isStringEqual(rmtKey.getRmtUuid(),rmtUuid)){ //找不到正确的uuid，说明已经运行完毕
			return false;
		}

		//两种控制命令方式，不需要双方去控制
		StatusRow stsRow = this.queryStatusRow(flowRdn, nodeRdn);
		if(stsRow ==null || stsRow.getStatus() != 4){
			return false;
		}
		else{ 
			//有可能新建节点的rdn同名
			if(!ToolUtilities.isStringEqual(stsRow.getRunCmdID(), rmtKey.getCmdUUID())){
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * A running node's trace is fetched live from its RPC; while still queued for an agent it
	 * shows the queue position, e.g. "Waiting for allocate agent : 3/12"; otherwise the stored
	 * trace.
	 */
	@Override
	public String getTrace(String flowRdn,String nodeRdn) throws Exception {
		StatusRow row = this.getDB(flowRdn).queryStatusRow(nodeRdn);
		if(row == null){
			return null;
		}
		
		if(row.getStatus() == 4){  //运行中的实时获取trace进度，避免信息不一致
			ServerRPCIntf rpc = getRpc(nodeRdn);
			if(rpc!=null){
				return rpc.getRunningExeClone().format();
			}
			
			int idx = _poolExecute.getWaitPosition(nodeRdn);
			if(idx >= 0){
				int waiting = _poolExecute.getWaiting();
				return SrvRes.getString("Waiting for allocate agent") + " : " + idx + "/" + waiting;
			}
		}
		
		return row.getTrace();
	}
	

	/****
	 * 只有流程达到完成状态，能够被手动切换, 切换流程时，状态变化为pending之后，会重置到正常的运行周期
	 * @param flowRdn
	 * @param switchInfo
	 * @throws Exception 
	 */
	@Override
	public void switchFlow(String flowRdn, EFlowSwitchInfo switchInfo) throws Exception {
		// Refuses while running, then sets status 2 first so every loop stops, drains this flow's
		// start, pending and move tasks, and drops its keys. Every node in the memory table is
		// force-reset, the new optime and app optime are persisted, and the next-next optime is
		// cached; status 2 remains until resetFlowStatus clears it.
		EFlowStastic sts = queryStastic(flowRdn,0); //快速查询
		if(sts.isRunning()){
			throw new Exception(SrvRes.getString("Flow is still running, can not switch to other optime"));
		}

		//直接设置切换状态，因为正常中的马上会进入切换，可能会乱，重置所有节点，优先级最大，其余途中的乱象都不会处理
		setFlowStatus(flowRdn, 2);
		this.removeAndWait(_poolFlowStarter,flowRdn);
		this.removeAndWait(_poolStartPending,flowRdn);
		this.removeAndWait(_poolMovePoolNode,flowRdn);
		removeRmtKeyByFlow(flowRdn);
		
		//注意，状态明细必须全部重置，复位，异常情况可能统计不到信息
		Map<String,Integer> mapAll = queryAllStatus(flowRdn);
		String addMsg = "";
		if(!ToolUtilities.isStringEmpty(switchInfo.additionalMessage,true)){
			addMsg = " (" + switchInfo.additionalMessage + ")";
		}
		forceResetNode(flowRdn, mapAll.keySet(), SrvRes.getString("Switch Periodic") + addMsg, "[EXT]SWITCH");
		updateFlow_Switch(flowRdn, switchInfo.optime,switchInfo.appOptime);
		
		//重置目前的运行状态值，恢复正常，发现节点进行运行
		this.putNextOptime(flowRdn, switchInfo.nextNextOptime);
	}
	
	/**
	 * Spins without sleeping until the pool no longer reports a task with this key.
	 */
	protected void removeAndWait(EThreadPool pool,String flowRdn){
		while(pool.contains(flowRdn)){
			pool.removeRunnable(flowRdn);
		}
	}
	
	public void clearFlowStatus(String flowRdn){
		_mapFlowStatus.remove(flowRdn);
	}

	public int getFlowStatus(String flowRdn){
		return ToolUtilities.getInteger(_mapFlowStatus.get(flowRdn), 0);
	}
	
	public void clearNextOptime(String flowRdn){
		_mapNextOptime.remove(flowRdn);
	}
	

	public void putNextOptime(String flowRdn,long nextOptime){
		_mapNextOptime.put(flowRdn,nextOptime);
	}
	
	public long getNextOptime(String flowRdn){
		return ToolUtilities.getLong(_mapNextOptime.get(flowRdn), -1);
	}
	
	
	protected void setFlowStatus(String flowRdn, int status){
		_mapFlowStatus.put(flowRdn, status);
	}
	
	@Override
	public boolean isFlowTerminating(String flowRdn){
		try{
			return getFlowStatus(flowRdn) == 1;
		}
		catch(Exception exp){
			ToolUtilities.throwRuntimeException(exp);
		}
		return false;
	}
	
	@Override
	public boolean isFlowSwitching(String flowRdn){
		try{
			return getFlowStatus(flowRdn) == 2;
		}
		catch(Exception exp){
			ToolUtilities.throwRuntimeException(exp);
		}
		return false;
	}

	//保存运行脚本的变量，跟着下次运行生效
	public void updateFlow_RunScript(String flowRdn, EFlowSwitchInfo switchInfo) throws Exception{
		// Persists the plugin's switch info and caches the returned row so getFlowOptime stays in
		// step.
		EFlowRow row = EFlowDB.getInstance().updateFlow_RunScript(flowRdn,switchInfo);
		_mapFlowOpRow.put(flowRdn, row);
	}
	
	//保存切换到指定时间的信息，已经运行中的任务按照切换时间进行记录，以便在更换FT以后的节点状态记录情况，是否是之前的任务
	public void updateFlow_Switch(String flowRdn,long optime,long appOptime) throws Exception{
		// Persists the new period and caches the row; lazy triggers tagged with the old optime are
		// dropped from then on.
		EFlowRow row = EFlowDB.getInstance().updateFlow_Optime(flowRdn,optime, appOptime);
		_mapFlowOpRow.put(flowRdn, row);
	}

	/**
	 * Flow RDN to its persisted optime row, loaded lazily by getFlowOpRow and overwritten by the
	 * update methods.
	 */
	Map<String,EFlowRow> _mapFlowOpRow;
	public EFlowRow getFlowOpRow(String flowRdn){
		EFlowRow row = _mapFlowOpRow.get(flowRdn);  //查询运行状态的地方即为最初状态
		if(row == null){
			row = EFlowDB.getInstance().queryStatusRow_NoError(flowRdn);
			_mapFlowOpRow.put(flowRdn, row);
		}
		return row;
	}
	
	@Override
	public long getFlowOptime(String flowRdn) {
		return getFlowOpRow(flowRdn).getOptime();
	}
	@Override
	public long getFlowAppOptime(String flowRdn) {
		return getFlowOpRow(flowRdn).getAppOptime();
	}

	@Override
	public void resetFlowStatus(String flowRdn) throws Exception {
		clearFlowStatus(flowRdn);
	}


	@Override
	public StatusRow queryStatusRow(String flowRdn, String nodeRdn) throws Exception {
		return this.getDB(flowRdn).queryStatusRow(nodeRdn);
	}
	
	
	/**
	 * Keyed by node RDN so probes of one node do not pile up.
	 */
	public void fireCleanRubbishNodes(String flowRdn,String nodeRdn){
		_poolCleanRubbish.tryRun(new CleanRubbishRunnable(flowRdn,nodeRdn));
	}
	
	/**
	 * Cancels a queued probe and its failure timer once the node's key is gone.
	 */
	public void removeRubbishCheck(String nodeRdn){
		clearCheckFailTime(nodeRdn);
		_poolCleanRubbish.removeRunnable(nodeRdn);
	}
	
	
	public static class CleanRubbishRunnable extends CmnRunnable{
		String flowRdn = null;
		String nodeRdn = null;
		public CleanRubbishRunnable(String flowRdn,String nodeRdn){
			super(nodeRdn);
			this.flowRdn = flowRdn;
			this.nodeRdn = nodeRdn;
		}

		/**
		 * Looks up the key and its RPC; rpc.isRunning() is used only to test reachability and its
		 * answer is ignored. Any failure first records a timestamp and returns; later failures
		 * within getNodeCheckFailTimeout return too. After that a node with a key gets a synthetic
		 * STATUS_STOPPED notice carrying an exception, so the normal notify path fails it and
		 * removes the key; without a key it is failed directly. Example: timeout 300000 ms, first
		 * failure at t, probes every ~10 s, collected after t+300 s.
		 */
		@Override
		public void run() {
			try{
				long startCheckTime = System.currentTimeMillis();
				String agtName = null;
				ServerRPCIntf rpc = null;
				RmtRunKey rmtKey = null;
				try{
					rmtKey = EFlowCenter.getInstance().getRmtKey(nodeRdn);
					if(rmtKey==null){
						if(EFlowCenter.getInstance().isExecuting(nodeRdn)){
							EFlowCenter.getInstance().clearCheckFailTime(nodeRdn);
							return;
						}
						throw new Exception("Can not find remote key of node : " + nodeRdn);
					}
					String agtRdn = rmtKey.getAgentRdn();
					if(!ToolUtilities.isStringEmpty(agtRdn)){
						agtName = EFlowCenter.getInstance().getIntf().getSshAgentName(agtRdn);
						if(agtName == null){
							agtName = agtRdn; 
						}
						rpc = EFlowCenter.getInstance().getIntf().getRpcByUUID(agtRdn, rmtKey.getRmtUuid());
						if(rpc==null){
							throw new Exception(SrvRes.getString("Can not get RPC from remote agent") + " : " + agtName);
						}
					}
					else{
						agtName = "Local Process";
						rpc = DFlowEngine.getInstance().getRpcByUUID(rmtKey.getRmtUuid());
						if(rpc==null){
							throw new Exception(SrvRes.getString("Can not get RPC from local"));
						}
					}
					rpc.isRunning();
				}
				catch(Exception exp){ //管控远程丢失，连接数越来越多，远程处理不更新数据库，后继无法继续正常执行；长时间远程丢失，自动收回资源
					if(EFlowCenter.getInstance().hasLastCheckFailTime(nodeRdn)){
						long timeout = EFlowPlugin.getPlugin().getNodeCheckFailTimeout();
						if((System.currentTimeMillis() - EFlowCenter.getInstance().getLastCheckFailTime(nodeRdn)) < timeout){
							return;
						}
						
						ToolUtilities.warning(LOG,"Found rubbish node, lost contact for long time : " + nodeRdn + ", rmt key=" + rmtKey);
						if(rmtKey!=null){
							RpcResult rs = new RpcResult();
							String msg = SrvRes.getString("Collect rubbish for losting remote contact for long time")+" : " + agtName + " - " + timeout/1000 + "s\n" + SrvRes.getString("Duration")+" : " + (System.currentTimeMillis() - startCheckTime) + "ms";
							rs.setResult(new Exception(msg,exp));
							EFlowCenter.getInstance().fireRecieveNodeNotify(new NodeNotifyInfo("STATUS_STOPPED", flowRdn,nodeRdn, rmtKey.getCmdUUID(), rs));
						}
						else{
							String msg = SrvRes.getString("Collect rubbish for losting remote controller for long time")+" : " + timeout/1000 + "s\n" + SrvRes.getString("Duration")+" : " + (System.currentTimeMillis() - startCheckTime) + "ms";
							EFlowCenter.getInstance().updateNode_Finish(flowRdn, nodeRdn, false, -1, msg, null,null);
						}
						EFlowCenter.getInstance().clearCheckFailTime(nodeRdn);
						return ;
					}

					EFlowCenter.getInstance().setLastCheckFailTime(nodeRdn,System.currentTimeMillis());
					return ; 
				}
				EFlowCenter.getInstance().clearCheckFailTime(nodeRdn);
			}
			catch(Exception exp){
				ToolUtilities.error(LOG, exp);
			}
		}
	}
	
	
	/**
	 * Read by the service loop for the 10 s probe spacing.
	 */
	public void updateCleanRubbishTime(String flowRdn){
		_mapCleanRubbishTime.put(flowRdn, System.currentTimeMillis());
	}
	

	/**
	 * getDB creates the table if missing; each node's rows are deleted under its lock and a
	 * failure for one node is logged so the rest still go.
	 */
	@Override
	public void Notify_NodeDeleted(String flowRdn, List<String> nodes) throws Exception {
		EFlowMemDB db = getDB(flowRdn);
		for(String node : nodes){
			clearCheckFailTime(node);
			if(db!=null){
				try{
					LockObject lock = lockNode(node);
					try{
						db.deleteRows(ToolUtilities.newArrayList(node));
					}
					finally{
						lock.unlock();
					}
				}
				catch(Throwable err){
					ToolUtilities.error(LOG, "Failed to delete node : " + node,err);
				}
			}
		}
	}
	
	
	@Override
	public void importNodeStatus(String flowRdn, StatusRow isRow, boolean saveHistory)
			throws Exception {
		LockObject lock = lockNode(isRow.getRdn());
		try{
			getDB(flowRdn).importNodeStatus(isRow,saveHistory);
		}
		finally{
			lock.unlock();
		}
	}
	
	
	/**
	 * The lock covers only queuing the asynchronous import, not its completion.
	 */
	@Override
	public void importHistory(String flowRdn, HistoryRow row) throws TimeoutException {
		LockObject lock = lockNode(row.getRdn());
		try{
			EFlowHistory.getInstance().asynchImport(flowRdn, row);
		}
		finally{
			lock.unlock();
		}
	}

	
	/**
	 * Reads the pool field by name through reflection, so renaming a pool field breaks this
	 * diagnostic.
	 */
	public static String printOnePool(String poolName){
		EThreadPool pool = (EThreadPool)ToolUtilities.getFieldValue(getInstance(), poolName);
		return poolName + " : [ " + pool.getRunning() + " / " + pool.getTotalCount() + " ] (MAX:" + pool.getMax() +")  "
				+"------- " + pool;
	}
	
	public static String printRCPool(){
		
		return "RC Pool = " + EFlowRCFactory._getThreadPool();
	}
	
	/**
	 * Returns an empty string when no center exists rather than creating one; the lazy pools and
	 * check-fail map are read by field name as well.
	 */
	public static String printAll(){
		String s ="";
		if(getInstanceIfExist() == null){
			return s;
		}

		s = "================= " + ToolUtilities.time2String(System.currentTimeMillis()) + " ==================";
		s ="Total Flows : " + getInstance().getCachedFlows().size(); 
		s += "\n" + printOnePool("_poolFlowStarter");
		s += "\n" + printOnePool("_poolFlowSwitcher");
		s += "\n" + printOnePool("_poolStartPending");
		s += "\n" + printOnePool("_poolCleanRubbish");
		s += "\n" + printOnePool("_poolNextTrigger");
		s += "\n" + printOnePool("_poolMovePoolNode");
		s += "\n" + printOnePool("_poolExecute");
		s += "\n" + printOnePool("_poolRecievNodeNotify");

		s += "\n-----------------------"; 
		LazyPool triggerPool = (LazyPool)ToolUtilities.getFieldValue(getInstance(), "_poolLazyTriggerNext");
		s += "\nLazy Trigger Next Pool : "  +triggerPool.getSize();
		LazyPool lazyAddPool = (LazyPool)ToolUtilities.getFieldValue(getInstance(), "_lazyFireMovePool");
		s += "\nLazy Trigger Move Pool : "  +lazyAddPool.getSize();
		s += "\n" + printRCPool();
		
		s += "\nDB - Saving Node Status : " + EFlowPersistent.getInstance().getRunningCount();
		s += "\nDB - Saving History : " + EFlowHistory.getInstance().getRunningCount();
		
		s += "\n";
		Map map = (Map)ToolUtilities.getFieldValue(getInstance(), "_mapCheckFailTime");
		s += "\nMap Check Fail Time : " + map.size();
		
		return s;
	}
	
	/**
	 * Total tasks held by the execute pool for this node set.
	 */
	public int getExecutingCount(){
		return _poolExecute.getTotalCount();
	}

	@Override
	public void dropHistoryTable(String flowRdn) throws Exception {
		EFlowHistory.getInstance().dropTable(flowRdn);
	}


	
}
