package com.telrito.dfc.mgr;

import com.telrito.client.util.CmnEvent.CmnEvent;
import com.telrito.client.util.CmnEvent.CmnEventIntf;
import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.common.util.ServerRPC.RpcWaiterImpl;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.DataProviderIntf;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.Exception.IgnoreAndWaitException;
import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;
import com.telrito.dfc.mgr.etl.RpcContainer;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.sshAgent.SshAgentCache;
import com.telrito.sshAgent.SshMasterMgr;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class DCoreCache implements FlowCacheIntf, Serializable
{
	/**
	 * A per-RDN lock shared by tryRunOneNode and OnEventAddNode2Pool, so the two never judge or
	 * queue the same node at once.
	 */
	protected StringLock _RDNLock = new StringLock(120000L);
	DCoreStastic _statusStastic = null;
	
	DFlowOpLock _opLock = new DFlowOpLock() {
		public String getLockFlowMsg() {
			try {
				// If getFlowName fails, the plain lock message is still returned, so lock
				// diagnostics never throw.
				return super.getLockFlowMsg() + " ("+DCoreCache.this.getFlowName()+")";
			} catch (java.lang.Throwable err) {
				return super.getLockFlowMsg();
			}
		}
	};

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
				// The TreeSet drops nodes that are both first-layer and alone, so each is tried
				// once.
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
	 * Only one waiting check event per RDN is kept, so repeated triggers and requeues for the same
	 * node do not pile up in the queue.
	 */
	public void fireCheckStartConditionEvent(DCoreCacheNode node, ManagedData psm, long lStartTime) throws InterruptedException
	{
		//先检查下是否已经存在，如果已经存在就不再添加
		List<CmnEventIntf> lstEvt = this.getCheckCondQueue().getAllWaitingEvents();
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
	protected void OnEventCheckStartCondition(DCoreCacheNode node, ManagedData psm, long lStartTime) throws InterruptedException
	{
		EXT_ThrowTerminalException();
		EXT_ThrowRejectNewException();
		assertFlowActive();
		//先检查下时间是否已经到了
		if (lStartTime > 0 && System.currentTimeMillis() < lStartTime) {
			ToolUtilities.sleep(100);
			fireCheckStartConditionEvent(node, psm, lStartTime);
			touchTimeTicker();
			return ;
		}
		// The event carries the node as it was when queued, so the current cached instance is
		// looked up by RDN.
		node = getCacheNode(node.getRDN());
		String scTrace = "";
		try {
			//更新状态
			if (!beforeSwitchStatus_CheckCondition_Start(node))
				return ;
			int iStatus = getNodeCmbStatus(node);
			if(iStatus!=10)
				updateStatus_CheckCondition_Start(node);
			//执行start condition
			DataProcessorIntf dpi = PIMBase.getStartCondition(psm, node.getDependJob());
			TRuntimeContext rc = DFlowExecutor.preparePsmRC(this, psm, true);
			TJob_Flow job = PIMBase.getJobFlow(psm, node.getDependJob());
			String dstFlowType = PIMBase.getFlowType_ForJob(job);
			//执行并等待结果
			Object obj = null;
			RunLog runLog=null;
			{
				ToolUtilities.debug("DataCoreCache", "Begin execute start condition script : "+node.getName());
				LoadingMgr.addLoading();
				SshAgentCache.SshAgentPair agentPair = SshMasterMgr.getInstance().allocAgent(node.getAgent(), dstFlowType);
				// With no agent allocated, the condition runs in-process. Otherwise it runs on the
				// agent and is polled over RPC.
				if(agentPair==null) {
					ETLRpcImpl rpc = new ETLRpcImpl(null);
					try {
						obj = DFlowEngine.executeOneETL(getPeriodic(), rpc, dpi, rc);	
						runLog = rpc.getRunningExe();
					} finally {
						rpc.destroyThis(true);
					}
				} else {
					RpcContainer rpc = new RpcContainer();
					try {
						ServerRPCIntf realRpc = (ServerRPCIntf) agentPair.getAgentIntf().remoteCallFunction("executeJob", getDCoreRoot(), dpi, rc);
						RpcWaiterImpl waiter = new RpcWaiterImpl();
						rpc.setRealRPC(realRpc);
						rpc.setWaiter(waiter, DFlowExecutor.Network_Retry_Times);
						EXE:{
							// A failed wait ends the loop: up to 3 terminate attempts 1 s apart
							// while the remote job still runs, then the failure is kept in obj so
							// it is rethrown below as the check result.
							while(rpc.isRunning(DFlowExecutor.Network_Retry_Times)) {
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
							// The remote result is only read when no wait failure was stored, so
							// that failure is not overwritten.
							if(obj==null)obj=rpc.getResult();
						}	
					} finally {
						rpc.destroyThis(true);
					}
				}
				ToolUtilities.debug("DataCoreCache", "End execute start condition script  : "+node.getName());
			}
			scTrace = RunLog.formatPureTrace(runLog, false);
			//处理逻辑
			if(obj instanceof Throwable)throw (Throwable)obj;
			if(!(obj instanceof DataProviderIntf))return;//什么也不做
			Object result = ((DataProviderIntf)obj).getTotalResult();
			if(result==null)updateStatus_Finished_WithSCTrace(node.getRDN(), false,	SrvRes.getString("Failed to check start condition"), SrvRes.getString("Something illegal was returned") + " :  NULL", null, scTrace);//失败?是null
			else if(ToolUtilities.isNumeric(result)) {//成功
				long sleepTime = ToolUtilities.getLong(result);
				if(sleepTime<=0) {//时间到了,放入线程池
					ToolUtilities.info("DataCoreCache", "Node finish condition check and is ready to add pool : " +  node.getName());
					updateStatus_CheckCondition_OK(node, scTrace);
					EXT_ThrowTerminalException();
					getEventQueue().fireEvent(new CmnEvent("EVT_ADD_NODE_TO_POOL", new Object[] {node}));
					return ;
				} else {//时间未到，等待
					// A positive value is a wait in milliseconds, raised to at least 10000: a
					// return of 3000 re-checks after 10 s, a return of 60000 after 60 s.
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
			// An interrupt or terminate anywhere in the cause chain records the node as terminated
			// rather than failed.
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
		EXT_ThrowTerminalException();
		assertFlowActive();
		StringLock.LockObject lock=null;
		try {
			lock = this._RDNLock.lockDN(node.getRDN());
			node = getCacheNode(node.getRDN());
			if(!beforeSwitchStatus_AddinPool(node))return ;
			node.setCacheCmdUUID(ToolUtilities.allockUUID());//执行前切换，这样外部插入队列能够知道是开始执行
			EXT_addNode2RunPool(node);
		} catch(Throwable exp) {
			// A failure while pooling finishes the node as failed. The RDN lock is released in
			// finally either way.
			ToolUtilities.error("Failed to add pool in OnEventTryRunOneNode",exp);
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
		try{
			tryRunOneNode(node);
		} catch(java.lang.Throwable exp) {
			// Statistics failures are swallowed so the error log is still written.
			String st = "";
			try{
			DCoreStastic stastic = queryStastic();
			st = "\n==== Stastic ====\n"+stastic;
			}catch(Throwable err) {
			}
			String sLock=_opLock.peekFlowLockMsg();
			if(!ToolUtilities.isStringEmpty(sLock))sLock = "\n==== Lock ====\n"+sLock;
			ToolUtilities.error("DataCoreCache", "Failed in OnEventTryRunOneNode : \n"+ printString()+st+sLock, exp);	
		}
	}
	public ArrayList<String> getAllLockFlowMsg()
	{
		return _opLock.getAllLockFlowMsg();
	}
	public Thread getLockedThread()
	{
		return _opLock.getLockedThread();
	}
	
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
			lock = _RDNLock.lockDN(node.getRDN());
			node = getCacheNode(node.getRDN());
			try {
				// The plugin hook can veto a node. A failing hook is only logged and does not stop
				// the node.
				if(!SysPluginMgr.newInstance(FlowHook.class).isNodeRunnable(getDCoreRoot(), node))return;
			}catch(Throwable exp) {exp.printStackTrace();ToolUtilities.fatal("DataCoreCache", exp);}
			// 3:Check运行状态，是否可以直接跳过
			int iStatus = DCorePeriodic.calculateCombinStatus(node, getOpTimeMill());
			if (iStatus == 2) {
				return ;
			}
			//4.还没有完成，自不必说
			if (!node.isReadyToNextNode(getOpTimeMill())) {
				// 5:检测是否有其他任务没有完成
				if (isIgnoreRelation() || isAllSourceFinished(getOpTimeMill(), node)) {
					LoadingMgr.addLoading();
					// Only combined status 9 or 8 may start. The loading counter is raised before
					// this check either way.
					boolean isCanRunThis = iStatus == 9 || iStatus == 8 ; 
					if (!isCanRunThis) {
						return;
					}
				} else {
					return;
				}
				//添加到线程池
				if (EXT_isNodeInPool(node))  {
					// A pooled node whose status is not 3 or 4 is logged and has its status forced
					// to started. It is never queued a second time.
					if(3 != iStatus && 4 != iStatus ) {
						CmnRunnable runn = null;
						if(hasExecutor())runn = getExecutor().getQueueCache().findRunnInQueues(node.getRDN());
						ToolUtilities.error("DataCoreCache", "Some node is in pool but status is not pooling or running. Status="+iStatus+"\nNode="+node.getRDN()+", "+node+"\nRunnable="+runn+"\nFLow optime="+ToolUtilities.time2String(getOpTimeMill()));
						updateStatus_StartRun(node, false);
					}
					return;
				}
				//6:检测Start_condition，是否需要，需要就加入带beginTime的Queue
				boolean hasStartCondition = node.hasStartCondition();
				// Nodes with a start condition reach the pool later, through the check event, not
				// directly.
				if (hasStartCondition ) {
					ManagedData psm = mdaMgr.getInstance().getMo(node.getDependenceRDN());
					fireCheckStartConditionEvent(node, psm, -1);
					return;
				}
				getEventQueue().fireEvent(new CmnEvent("EVT_ADD_NODE_TO_POOL", 
				new Object[] {node}));
			} else {
				//后续节点
				if (hasTarget(node.getRDN())) {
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

	public boolean isCurrentRunning() throws TimeoutException {
		return _statusStastic.isRunning();
	}

	public boolean isCurrentRunning_ForceTerminate() throws TimeoutException {
		// Any event pending in either queue counts as running, even if no node is active yet.
		if(isStartingRunOnePeriodic()||EXT_isCurrentRunning()||getEventQueue().getEventCount()>0||getCheckCondQueue().getEventCount()>0)return true;
		Set<DCoreCacheNode> setCheck = new TreeSet<DCoreCacheNode>();
		setCheck.addAll(this.getFirstLayerClone());
		setCheck.addAll(this.getAloneNodeClone());
		for(DCoreCacheNode node:setCheck)
			if(checkNodeRunning_ForceTerminate(node, true))return true;
		return false;
	}

	public boolean isReadyToSwitchPeriodic() throws TimeoutException {
		//1.如果有任务在运行，那么不需要切换了
		if (isCurrentRunning())return false;
		//2.如果Flow不可用了，那么不允许切换
		if (!getDCoreRoot().isActive())return false;
		//3.如果是计划任务，距上次运行至少间隔1分钟
		if (this.getDCoreRoot().isScheduledFlow()) {
			long lastOpTime = getOpTimeMill();
			// A scheduled flow needs 60000 ms since its op time: with op time T it is not ready
			// before T + 60 s.
			long newOpTime = 60000 + lastOpTime;
			if (newOpTime > System.currentTimeMillis()) {
				return false;
			}
		}
		//4.检查启动条件
		boolean isForceSwitch = false;
		try {
			// A forced switch skips the node-completion checks below.
			if (!checkStartCondition())return false;
		} catch (ForceFlowSwitchPeriod forceSwitch) {
			isForceSwitch = true;
		}
		//5:强制切换，那么不需要剩下的条件了
		if(isForceSwitch)return true;
		//6:检测所有任务是否都完成
		List<DCoreCacheNode> allNodes = getAllCachedNodes();
		boolean ignoreAll = SysPluginMgr.newInstance(FlowHook.class).isIgnoreAllFollowedNode(getDCoreRoot());
		// The loop walks a copy because allNodes shrinks inside it. With ignoreAll, a status-7
		// node takes all of its descendants out of the completion check.
		List<DCoreCacheNode> allNodeClone = new ArrayList<DCoreCacheNode>(allNodes);
		Iterator<DCoreCacheNode> itNode = allNodeClone.iterator();
		while (itNode.hasNext()) {
			DCoreCacheNode oneNode = itNode.next();
			int iStatus = getNodeCmbStatus(oneNode);
			if(iStatus == 7) {
				if(ignoreAll)
					removeNodeFromCollection(allNodes, oneNode);
				else
					allNodes.remove(oneNode);
			}
		}
		
		Iterator<DCoreCacheNode> itNode1 = allNodes.iterator();
		while (itNode1.hasNext()) {
			DCoreCacheNode oneNode = itNode1.next();

			int iStatus = getNodeCmbStatus(oneNode);
			// Every node still counted must be in status 5 or 7 before the periodic may switch.
			if (iStatus != 5&&iStatus != 7)
				return false;
		}
		return true;
	}

	/**
	 * Removes the node and, recursively, every target under it. A node reachable along several
	 * paths is just removed once, because later removes find nothing.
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
	 * An empty script passes. Outcomes are saved as status 1 passed, 4 forced, 3 ignore-and-wait,
	 * 2 failed. A force found anywhere in the cause chain is rethrown as a fresh
	 * ForceFlowSwitchPeriod.
	 */
	public boolean checkStartCondition() throws ForceFlowSwitchPeriod {
		long lStartTime = System.currentTimeMillis();
		String scTrace = null;// 检查Start condition
		try {
			String startCond = this.getDCoreRoot().getStartScript();
			if (ToolUtilities.isStringEmpty(startCond)) {
				return true;// 没有定义，默认OK
			}
			PureXmlDPILoader loader = new PureXmlDPILoader();
			TJob job = (TJob) loader.loadOneConfig(startCond);
			Object ret = null;
			RunLog runLog = null;
				ETLRpcImpl rpc = new ETLRpcImpl(null);
				try {
					DFlowEngine.getInstance();
					ret = DFlowEngine.executeOneETL(getPeriodic(), rpc, job, 
					prepareFlowRootRC(new TRuntimeContext(),getDCoreRoot(), dfcImpl.getInstance()));
					runLog = rpc.getRunningExe();
				} finally {
					rpc.destroyThis(true);
				}
				scTrace = RunLog.formatPureTrace(runLog);
			if (ret != null && ret instanceof Throwable) {
				throw (Throwable) ret;
			}
			long lEndTime = System.currentTimeMillis();
			saveFlowRunStatus(lStartTime, lEndTime, 1, "", scTrace);
			return true;
		} catch (java.lang.Throwable err) {
			if(ToolUtilities.isCausedBy(err, ForceFlowSwitchPeriod.class)) {
				long lEndTime = System.currentTimeMillis();
				saveFlowRunStatus(lStartTime, lEndTime, 4,
						SrvRes.getString("User force switch ignore system condition"), scTrace);
				throw new ForceFlowSwitchPeriod();
			}
			
			TTerminatedException termExp = TTerminatedException.getTerminateException(err);
			if(termExp != null && termExp instanceof IgnoreAndWaitException ) {
				long lEndTime = System.currentTimeMillis();
				saveFlowRunStatus(lStartTime, lEndTime, 3,
						SrvRes.getString(termExp.getMessage()),scTrace);
				return false; //不再排队执行,等下次任务
			}
			long lEndTime = System.currentTimeMillis();
			saveFlowRunStatus(lStartTime, lEndTime, 2,
					ToolUtilities.getExceptionStatck(err, true),scTrace);
			return false;
		}
	}
	/**
	 * A node is ready when it finished OK, ignored, or ignored-failed, and every target below it
	 * is ready as well.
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
	
	public static TRuntimeContext prepareFlowRootRC(TRuntimeContext rc, DCoreRoot coreRoot, dfcIntf dfcintf) throws IOException
	{
		// With a null context or root, rc is returned untouched and no globals are set.
		if (rc != null&&coreRoot != null) {
			rc.putGlobalParam("$flow_time$", coreRoot.getOpTime());//流程运行时间点
			rc.putGlobalParam("$op_time$", coreRoot.getAppOpTime());//当前应用运行时间点
			rc.putGlobalParam("$period$", coreRoot.getPeriodic());//流程运行周期
			rc.putGlobalParam("$flow$", coreRoot);
			rc.putGlobalParam("$dfc$", new DfcServerWrapper(dfcintf));
			//赋值conf
			CmpIOConf ioConf = coreRoot.getFlowIOConfig();
			rc.putGlobalParam("$FLOW_IO_CONF$", ioConf);
			return rc;
		}
		return rc;
	}
	public TRuntimeContext prepareFlowRootRC(TRuntimeContext rc) throws IOException
	{
		return prepareFlowRootRC(rc, getDCoreRoot(), dfcImpl.getInstance());
	}

}
