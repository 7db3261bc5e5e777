package com.telrito.dfc.mgr;

import com.telrito.client.util.CmnEvent.CmnEvent;
import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.common.Exception.ExtRuntimeException;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.mgr.dataFlow.DFlowRunRecord;
import com.telrito.dfc.mgr.dataFlow.FlowCtrlNode;
import com.telrito.dfc.mgr.dataFlow.FlowTransitionConf;
import com.telrito.dfc.mgr.etl.FlowHandlerForT;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;
import com.telrito.sshAgent.SshMasterMgr;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import org.mvel2.OpTime;

public class DCoreCache implements FlowCacheIntf, Serializable
{
	protected StringLock _RDNLock = new StringLock(120000L);
	DFlowOpLock _opLock = new DFlowOpLock()
	{
		@Override
		public String getLockFlowMsg()
		{
			try
			{
				// If the flow name cannot be read, the message falls back to the base text so that
				// building a lock message never throws.
				return super.getLockFlowMsg() + " (" + DCoreCache.this.getFlowName() + ")";
			}
			catch (Throwable err)
			{
				return super.getLockFlowMsg();
			}
		}
	};

	protected void updateStatus_Finished_WithSCTrace(String sRDN, boolean blSucess, String sError, String sErrorDetail, String sTrace,
			String scTrace)
	{
		assertNotDestroyed();

		// The terminal check runs before the node lock is taken.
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
			// Result 2 marks success and 3 marks failure, matching the agent statuses used in
			// forceOverwriteStatusByAgent.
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

		// History is recorded after the node lock is released, using the object returned by the
		// status update.
		recordHistory(mo, true);
	}

	public void forceOverwriteStatusByAgent(Collection<String> lstPools) throws Exception
	{
		final Map<String, DFlowRunRecord> map = SshMasterMgr.getInstance().queryRunLogFromAgent(lstPools, getOpTimeMill());

		for(String rdn : lstPools)
		{
			DCoreCacheNode node = getCacheNode(rdn);

			if(node==null)
				throw new Exception(SrvRes.getString("Can not find pool")+" : "+rdn);

			DFlowRunRecord rcd = map.get(rdn);
			// Agent statuses 0 and 1 are skipped. Status 2 is written as a success and 3 as a
			// failure. Any other value is only logged.
			if(rcd==null || rcd.getStatus()==0 || rcd.getStatus()==1)
				continue;

			int iStatus = getNodeCmbStatus(node.getRDN());
			// Statuses 10, 3 and 4 are the same running or pooling set that updateStatus_Reset
			// refuses without a forced clear. The loop stops at the first such node, after earlier
			// nodes have already been overwritten.
			if(iStatus==10
					|| iStatus==3
					|| iStatus==4)
			{
				throw new Exception(SrvRes.getString("Can not overwrite status when checking pooling running")+" : "+node.getName());
			}

			ToolUtilities.info("DataCoreCache", "Force overwrite status by agent : "+node+"\n"+rcd);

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
	 * This is a static switch, so it affects history saving for every cache instance.
	 */
	static volatile boolean _isSaveHistory = true;

	public static void setEnableSaveHistory(boolean isSave){
		_isSaveHistory =isSave;
	}

	public static boolean isSaveHistory(){
		return _isSaveHistory;
	}


	public void recordHistory(DCoreBase mo, boolean isCreated)
	{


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

	protected void updateStatus_Suspend(String sRDN, boolean blSuspend) throws McException, TimeoutException
	{
		assertNotDestroyed();

		StringLock.LockObject lock = null;

		try
		{
			lock = _RDNLock.lockDN(sRDN);

			DCoreBase mo = getCachedMoForUpdateStatus(sRDN);

			beforeSwitchStatus_SuspendOrActive(mo);

			// The switch hook runs even when the node already has the requested state. The early
			// return still releases the lock in finally.
			if(mo.isSuspend()==blSuspend)
				return;

			mo.setRunStatus(blSuspend ? 5 : 1);

			mo = (DCoreBase) updateDCoreMoStatus(mo);
		}
		finally
		{
			StringLock.unlock(lock);
		}

	}



	protected void updateStatus_IgnoreFail(String sRDN, String sIgnoreMsg) throws McException, TimeoutException
	{
		updateStatus_IgnoreFail(sRDN, sIgnoreMsg, true);
	}

	protected void updateStatus_IgnoreFail(String sRDN, String sIgnoreMsg, boolean verify) throws McException, TimeoutException
	{
		assertNotDestroyed();

		DCoreBase mo = null;
		StringLock.LockObject lock = null;

		try
		{
			lock = _RDNLock.lockDN(sRDN);

			mo = getCachedMoForUpdateStatus(sRDN);

			if (verify && !mo.isLastRunFailed())
				throw new RuntimeException(SrvRes.getString("This is not a failed node. Can not be ignored."));

			mo.setRunStatus(4);
			mo.setLastRunResult(5);

			// The previous message is folded into the detail before it is overwritten. Reversing
			// these two lines would lose it.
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


	protected void updateStatus_Finished(String sRDN, boolean blSucess, String sError)
	{
		updateStatus_Finished(sRDN, blSucess, sError, null);
	}

	public boolean beforeSwitchStatus_Terminate(String sRDN)
	{
		int iStatus = getNodeCmbStatus(sRDN);
		// Termination is rejected only for combined statuses 5, 6 and 7. Every other status is
		// allowed.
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

	protected void updateStatus_Terminated(String sRDN, String sError, String sErrorDetail)
	{
		updateStatus_Terminated(sRDN, sError, sErrorDetail, null);
	}

	protected void updateStatus_Terminated(String sRDN, String sError, String sErrorDetail, String sTrace)
	{
		assertNotDestroyed();

		DCoreBase mo = null;

		StringLock.LockObject lock = null;
		try
		{
			lock = _RDNLock.lockDN(sRDN);

			// This check runs under the node lock, so the status cannot change between the check
			// and the update. On rejection the method returns without updating the node or
			// recording history.
			if(!beforeSwitchStatus_Terminate(sRDN))
				return;

			mo = getCachedMoForUpdateStatus(sRDN);
			System.out.println(mo.getName()+":"+ToolUtilities.time2String(mo.getLastRunStartTime()));

			mo.setRunStatus(1);

			mo.setLastRunResult(4);
			mo.setLastRunFinishTime(System.currentTimeMillis());

			mo.setLastErrorMsg(sError);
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


	protected void updatePool_Queue(String sRDN, String queueRdn) throws Exception
	{
		updatePool_Queue(sRDN, queueRdn, false);
	}

	public void updatePool_Queue(String sRDN, String queueRdn, boolean ignoreVersion) throws Exception
	{
		// The node lock is taken before the flow change-queue lock, and they are released in
		// reverse order.
		StringLock.LockObject lock = _RDNLock.lockDN(sRDN);

		try
		{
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
	 * Callers must already hold the node lock and the flow change-queue lock. Setting the queue it
	 * already has returns before anything is touched.
	 */
	protected void _updatePoolQueue_Unsafe(String poolRdn, String queueRdn, boolean ignoreVersion) throws Exception
	{
		DCoreBase mo = getCachedMoClone(poolRdn);

		if (ToolUtilities.isStringEqual(mo.getQueueRdn(), queueRdn))
			return;

		// A false result from removeFromPool_NotRunning means the node is running, so the queue
		// cannot change.
		if (getExecutor()!=null && !getExecutor().getQueueCache().removeFromPool_NotRunning(poolRdn))
			throw new RuntimeException(SrvRes.getString("Node is already running, can not change queue") + " : " + mo.getName());

		int iCmbStatus = DCorePeriodic.calculateCombinStatus(mo, getOpTimeMill());
		// A node that was pooling (combined status 3) is reset and re-added to the pool after its
		// queue changes. Otherwise, if the flow is running, one run attempt is fired.
		final boolean isOrgPooling = iCmbStatus==3;
		if(isOrgPooling)
			mo.resetRunStatus();

		mo.setQueueRdn(queueRdn);

		mo = (DCoreBase) updateDCoreMo(mo, ignoreVersion, false);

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

	public void updatePool_QueueBatch(ProgressControllerFEIntf prog, final Set<String> lstRdns, final String queueRdn, final boolean ignoreVersion) throws Exception
	{
		_opLock.lockFlow_ChangeQueue(getOpLockTimeOut());
		try
		{
			final MultipleException exp = new MultipleException(SrvRes.getString("Failed to batch update queue of nodes"));

			CmnThreadPool pool = new CmnThreadPool("Batch update queue of core pool", 0, 10);
			try
			{
				for (final String sRDN : lstRdns)
				{
					// Cancellation is checked before each task is submitted and again while
					// waiting.
					ProgressCtrlUtil.assertCancel(prog);

					pool.run(new CmnRunnable(ToolUtilities.allockUUID())
					{
						public void run()
						{
							try
							{
								// Each task takes the per-node lock itself. The flow lock is held
								// once by the calling thread for the whole batch, and
								// _updatePoolQueue_Unsafe relies on both being held.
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
								exp.addException(err);
							}
						}
					});
				}

				int total = lstRdns.size();
				// Progress is the number of tasks no longer counted by the pool. For example, 40
				// nodes with 10 still counted gives 30 finished, reported as 30 * 100 / 40 = 75
				// percent.
				while (pool.isAlive())
				{
					ProgressCtrlUtil.assertCancel(prog);

					int curr = pool.getTotalCount();
					int finish = total - curr;

					ProgressCtrlUtil.sendProcess(prog, finish * 100 / total, SrvRes.getString("Batch change queue")+" : "+finish+" / "+total, true);

					ToolUtilities.sleep(1000L);
				}
			}
			finally
			{
				pool.shutdown();
			}

			if (exp.hasChildException())
				throw exp;
		}
		finally
		{
			_opLock.unlockFlow();
			// The finish signal is sent even on cancel or failure.
			ProgressCtrlUtil.sendFinishProcess(prog);
		}

	}



	public void updatePool_Priority(String sRDN, int priority) throws Exception
	{
		StringLock.LockObject lock = _RDNLock.lockDN(sRDN);
		try
		{
			DCoreBase mo = getCachedMoClone(sRDN);

			// An unchanged priority returns before saving, so EXT_changePriority is not called.
			if (mo.getPriority() == priority)
				return;

			mo.setPriority(priority);

			mo = (DCoreBase) updateDCoreMo(mo, false, false);

			EXT_changePriority(mo.getRDN(), priority);

		}
		finally
		{
			StringLock.unlock(lock);
		}

	}


	protected boolean isAllSourceFinished(long refrenceTime, DCoreCacheNode node) throws TimeoutException
	{
		if (node == null)
			return false;

		StringLock.LockObject lock = _RDNLock.lockDN(node.getRDN());

		try
		{

			//无上级的节点总是可以直接运行。
			if (!hasSources(node.getRDN()))
				return true;

			List<DCoreCacheNode> sources = getSourceNodes(node.getRDN());

			// A node that has sources, but whose source list is empty, counts as finished.
			if (!ToolUtilities.isCollectionEmpty(sources))
			{
				DCoreCacheNode src;
				for (Iterator<DCoreCacheNode> itSrc = sources.iterator(); itSrc.hasNext();)
				{
					src = itSrc.next();
					// The first source that is not ready for the reference time makes the whole
					// check false.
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


	public static class CoreMoDeleteListener extends DefaultChangeListener
	{
		public boolean syncNotifyDelete(MDDataEvent event)
		{
			final ManagedData mo = event.getSourceMO();

			if (mo == null)
				return true;

			if(mo instanceof EFlowNodeMo)
				return true;

			if (mo instanceof DCorePool)
			{
				DCorePool pool = (DCorePool) mo;

				DCoreHistoryMgr.getInstance().deleteAllDcHistory(pool);

				// History is deleted in every case. Only the cache cleanup is skipped for this
				// connection.
				if (DCoreCache.isDCoreCacheMoMgr(event.getMoMgrConnection()))
				{
					return true;
				}

				try
				{
					DCoreCache coreCache = FlowMgr.getInstance().getJobCacheIfExist(DNParser.getRDN(pool.getPDN()));

					if (coreCache != null)
						coreCache.OnDeleteCoreMos(pool.getRDN());
				}
				catch (Exception exp)
				{
					// A cleanup failure is logged and does not block the delete.
					ToolUtilities.fatal("DataCoreCache", "Failed to delete core cache after a corepool was deleted.", exp);
				}

				return true;
			}

			return true;
		}

	}

	public static void startAutoThread()
	{
		DFlowScheduleMgr.getInstance();
	}


	/**
	 * This starts 100 threads. Each one builds and executes a two-node script job in an endless
	 * loop, and failures are printed without stopping the loop.
	 */
	public static void testJob()
	{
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

	protected void updateStatus_Reset(DCoreCacheNode node) throws McException, TimeoutException
	{
		updateStatus_Reset(node, false);
	}

	protected void updateStatus_Reset(DCoreCacheNode node, boolean blForceClearDirt)
	{
		updateStatus_Reset(node,blForceClearDirt,true,null,null);
	}

	protected void updateStatus_Reset(DCoreCacheNode node, boolean blForceClearDirt,boolean isRecordHistory,OpTime newOptime,OpTime newAppOptime)
	{
		assertNotDestroyed();

		DCoreBase mo = null;

		StringLock.LockObject lock = null;
		try
		{
			lock = _RDNLock.lockDN(node.getRDN());

			// A forced clear skips the check for running or pooling nodes.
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
			// The period is always refreshed from the current periodic. Null optimes leave the
			// stored values unchanged.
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

		if(isRecordHistory)
			recordHistory(mo, false);
	}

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
					_opLock.lockNode(rdn);
					updateStatus_Reset(node);

					// The percentage is taken before i is incremented, and only after a successful
					// reset. For 250 nodes the 126th reset reports 125 * 100 / 250 = 50, and the
					// last reports 99.
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_RESET_LOTS_OF_NODE_STATUS,
							new Object[]{Integer.valueOf(i++ * 100 / iCnt), flowName});

					// iPos starts at 0, so the first node and every 100th after it sleep briefly.
					if(iPos++%100==0)
						ToolUtilities.sleep(1L);
				}
				catch (Throwable exp)
				{
					// A failed node does not stop the loop. All errors are thrown together after
					// the end notification.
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
			// The end notification fires even if the loop throws.
			EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_END_RESET_STATUS, new Object[]{flowName});
		}

		if(muExp.hasChildException())
			throw muExp;
	}

}
