package com.telrito.dfc.mgr;
import com.telrito.client.util.CmnEvent.TerminatException;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.dcore.TimeRule;
import com.telrito.dfc.mgr.dcore.TimeRuleUtil;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.model.mgr.MDMgrConn;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;
import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import org.mvel2.OpTime;

public class DCoreCache implements FlowCacheIntf, Serializable {

  /**
   * The timeout is 2 * 60 * 1000 = 120000 ms, two minutes. This lock is cleared on destroy.
   */
  protected StringLock _RDNLock = new StringLock(2 * 60 * 1000L);

  Set<DCoreCacheNode> firstLayer = new TreeSet<DCoreCacheNode>(); // 只作为源的表
  TreeSet<DCoreCacheNode> lastLayer = new TreeSet<DCoreCacheNode>(); // 只作为结果的表
  TreeSet<DCoreCacheNode> aloneNode = new TreeSet<DCoreCacheNode>(); // 完全不与其他表有关系的表

  DCoreMoCache _mainCache = new DCoreMoCache(); // 主缓存
  DCoreRelationCache _relCache = new DCoreRelationCache(); // 关系缓存

  // 操作锁定
  DFlowOpLock _opLock = new DFlowOpLock() {
    @Override
    public String getLockFlowMsg() {
      // getFlowName may throw here. The plain message is the fallback, so building the lock
      // message never fails.
      try {
        return super.getLockFlowMsg() + " (" + DCoreCache.this.getFlowName() + ")";
      } catch (Throwable err) {
        return super.getLockFlowMsg();
      }
    }
  };

  ReentrantLock _terminateLock = new ReentrantLock();

  public void trySwitchScheduledFlow() throws Exception {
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
      long lastOpTime = getOpTimeMill();
      OpTime opTime = TimeRuleUtil.calcNextOneOpTime(rule, lastOpTime);
      if (opTime == null) {
        return;
      }
      // Only an op time that has already arrived is switched to. A future one waits for a later
      // call.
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

  public void forceChangeOptime(ProgressControllerFEIntf proCtrl, long newOptime) throws Exception {

    _opLock.lockFlow_SwitchPeriod(getOpLockTimeOut());
    try {
      long orgOptime = getOpTime().getOpTime();
      // An unchanged optime is a no-op. No hooks fire, but the finally still releases the lock and
      // finishes progress.
      if (orgOptime == newOptime) {
        return;
      }

      // Hook failures are logged and swallowed, so a plugin cannot block the optime change.
      try {
        SysPluginMgr.newInstance(FlowHook.class).beforeChangeOptime(getDCoreRoot(), orgOptime, newOptime);
      } catch (Throwable exp) {
        exp.printStackTrace();
        ToolUtilities.fatal("DataCoreCache", exp);
      }

      // 修改固定流, 如果是固定流,则不需要调用 switchPeriod
      if (getDCoreRoot().isFixedFlow()) {
        DCoreRoot coreRoot = (DCoreRoot) getDCoreRoot().clone();
        coreRoot.setOpTime(newOptime);
        saveFlowRoot(coreRoot, false);
        return;
      }

      // 终止正在运行的流
      ProgressCtrlUtil.sendProcess(proCtrl, 0, "Begin terminate flow", true);
      ToolUtilities.info("DataCoreCache", "Begin switch flow :" + getName());
      terminateAll();
      ToolUtilities.info("DataCoreCache", "End stop all running nodes when switch flow :" + getName());
      ProgressCtrlUtil.sendProcess(proCtrl, 10, "Modify Flow", true);

      List<DCoreCacheNode> allNodes = getAllCachedNodes();

      DCoreRoot flow = (DCoreRoot) getDCoreRoot().clone();
      // 计算应用optime
      try {
        // If the optime cannot be calculated, a failed run status (2) with the stack trace is
        // recorded and the error is rethrown. Nodes are untouched at that point.
        flow.setOpTime(DCorePeriodic.calCurrOpTime(getPeriodic(), newOptime));
      } catch (Throwable err) {
        saveFlowRunStatus(System.currentTimeMillis(), System.currentTimeMillis(), 2,
                SrvRes.getString("Failed to calculate AppOptime when change optime") + "\n"
                        + ToolUtilities.getExceptionStatck(err),
                null);
        ToolUtilities.throwException(err);
      }

      // 对每个节点进行状态修改
      OpTime newOptimeObj = flow.getOpTime();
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
            // Progress is reported on every tenth node, counting from the first, and is scaled
            // into 5–95. For example, with 100 nodes, node 11 gives 5 + 11 * 90 / 100 = 14. An
            // empty list never enters the loop, so iCnt is never zero here.
            if ((iPos++) % 10 == 0) {
              int per = 5 + iPos * 90 / iCnt;
              ProgressCtrlUtil.sendProcess(proCtrl, per, "Update node status : " + per + "%", true);
              EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_CHANGE_OPTIME,
                      new Object[] { per, getFlowName() });
              ToolUtilities.sleep(1);
            }
            updateStatus_Reset(node, true, false, newOptimeObj, newAppOptimeObj);
          } catch (Throwable exp) {
            ToolUtilities.error("DataCoreCache", "Failed to reset node status when switch periodic : " + node, exp);
            // Any node that fails to reset aborts the whole change, and the flow record is not
            // saved. The finally below still sends the end event.
            throw new RuntimeException(exp);
          }
        }
      } finally {
        EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_END_CHANGE_OPTIME,
                new Object[] { getFlowName() });
      }
      ProgressCtrlUtil.sendProcess(proCtrl, 95, "Modify Flow", true);

      // 修改节点信息
      MDMgrConn moMgr = getMoMgr();
      try {
        // This saves through moMgr directly, not through saveFlowRoot, so switchPeriod is not
        // triggered again for the new optime.
        moMgr.updateMO(flow);
        moMgr.commit();
        setCoreRoot(flow, false);
      } finally {
        moMgr.close();
      }

      // 重新加载统计信息
      ProgressCtrlUtil.sendProcess(proCtrl, 10, "Reload Flow Stastic Data", true);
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
      // Progress is always finished, even on an early return or an exception.
      ProgressCtrlUtil.sendFinishProcess(proCtrl);
    }

  }

  public synchronized void shutdown() {

    // 关闭事件工作线程，等待工作线程结束
    long lshutDownTimeout = 60000;
    // Pending events are discarded before shutdown, so queued work is not processed. Each queue
    // gets 60000 ms, and a timeout is logged without stopping the rest.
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

    EXT_shutdownExecutor();
  }

  ReentrantLock _lockDestroy = new ReentrantLock();

  protected boolean _destroyed = false;

  public static final String DCORE_CACHE_SOURCE = "DCORE_CACHE_SOURCE";

  public void assertNotDestroyed() {
    if (isDestroyed()) {
      throw new RuntimeException(SrvRes.getString("This flow is destroy itself now") + " : " + getFlowName());
    }
  }

  public boolean isDestroyed() {
    _lockDestroy.lock();
    try {
      return _destroyed;
    } finally {
      _lockDestroy.unlock();
    }
  }

  public void destroy() {

    try {
      // A failure to get the lock within 1000 ms is ignored, and destruction continues anyway.
      _opLock.lockFlow_DestroySelf(1000);
    } catch (Throwable e) {
    }

    _lockDestroy.lock();
    try {
      // Set first so that assertNotDestroyed fails for callers while the caches are being cleared.
      _destroyed = true;
    } finally {
      _lockDestroy.unlock();
    }

    // Each cleanup step has its own try, so one failure does not skip the rest.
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
      _RDNLock.clear();
    } catch (Throwable err) {
      ToolUtilities.fatal("DataCoreCache", err);
    }
    try {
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
    _opLock.lockFlow_ActiveSuspendFlow(getOpLockTimeOut());
    try {
      DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();

      // An already matching state returns the clone without saving. Otherwise a running flow
      // cannot be switched.
      if (_orgflowRoot.isActive() == blActive) {
        return _orgflowRoot;
      }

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
    return activeFlow(getOpTimeMill());
  }

  /**
   * 激活并运行流
   */
  public DCoreRoot activeFlow(long opTime) throws Exception {
    _opLock.lockFlow_ActivateFlow(getOpLockTimeOut());
    try {
      DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();

      // Saves only when the optime or active state differs. An optime change then triggers
      // switchPeriod through saveFlowRoot.
      if ((opTime != _orgflowRoot.getOpTimeMill()) || (!_orgflowRoot.isActive())) {
        if (isCurrentRunning()) {
          throw new Exception(SrvRes.getString("Flow is already running, can not be activated."));
        }

        _orgflowRoot.setOpTime(opTime);
        _orgflowRoot.setFlowStatus("active");
        saveFlowRoot(_orgflowRoot);
      }

      // The start runs on its own low-priority thread, and its errors are only logged. That thread
      // takes _opLock itself, so it competes with this method until the finally releases it.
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
    // A running flow is rejected. Suspension is saved without switching optime, then all workers
    // are terminated.
    assertCurrentStopped();
    setFlowMoSuspend();
    terminateAll();
    return getDCoreRoot();
  }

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
    try {
      // 保存运行状态
      DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();
      _orgflowRoot.setLastRunResult(iCoreRootStatus);
      _orgflowRoot.setLastRunStartTime(runStartTime);
      _orgflowRoot.setLastRunFinishTime(runEndTime);
      _orgflowRoot.setLastErrorMsg(sErrorMsg);
      _orgflowRoot.setLastTrace(sTrace);
      saveFlowRoot(_orgflowRoot);
      return getDCoreRoot();
    } catch (Throwable err) {
      // Any failure is logged and rethrown unchecked, so callers see it even though nothing is
      // declared.
      ToolUtilities.fatal("DataCoreCache", "Failed to save DCore root status ", err);
      throw new RuntimeException(err);
    }
  }

  public DCoreRoot saveFlowConfig(DCoreRoot newFlowRoot) throws Exception {

    DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();

    // 基本信息修改
    if (_orgflowRoot.isUserFixedFlow() || _orgflowRoot.isTempFlow() || _orgflowRoot.isStreamFlow()) {
      _orgflowRoot.setName(newFlowRoot.getName());
    } else if (_orgflowRoot.isScheduledFlow()) {
      _orgflowRoot.setName(newFlowRoot.getName());
      // 结构相关
      _orgflowRoot.setPeriodic(newFlowRoot.getPeriodic());
      ((ScheduledFlow) _orgflowRoot).setScheduleXML(((ScheduledFlow) newFlowRoot).getScheduleXML());
      ((ScheduledFlow) _orgflowRoot).setAppOptimeScript(((ScheduledFlow) newFlowRoot).getAppOptimeScript());
    }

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
    // An empty key is ignored without taking the lock.
    if (ToolUtilities.isStringEmpty(key)) {
      return;
    }

    _opLock.lockFlow_ModifyFlow(getOpLockTimeOut());

    try {
      DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();

      JsonMap fc = _orgflowRoot.getFlowContext();
      fc.put(key, value);
      _orgflowRoot.setFlowContextText(fc.saveText());

      saveFlowRoot(_orgflowRoot);
    } finally {
      _opLock.unlockFlow();
    }

  }

  public void removeFlowContext(String key) throws Exception {
    if (ToolUtilities.isStringEmpty(key)) {
      return;
    }

    _opLock.lockFlow_ModifyFlow(getOpLockTimeOut());

    try {
      DCoreRoot _orgflowRoot = (DCoreRoot) getDCoreRoot().clone();

      JsonMap fc = _orgflowRoot.getFlowContext();
      // A missing key leaves the flow unsaved.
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
    if (isCurrentRunning()) {
      throw new Exception(SrvRes.getString("Flow is running. Please terminate first."));
    }
  }

  public void saveFlowRoot(DCoreRoot flowRoot) throws TimeoutException, Exception {
    saveFlowRoot(flowRoot, true);
  }

  /**
   * 保存DCoreRoot
   */
  public void saveFlowRoot(DCoreRoot flowRoot, boolean autoSwitchOptime) throws TimeoutException, Exception {
    _opLock.lockFlow_ModifyFlow(getOpLockTimeOut());

    try {
      DCoreRoot _orgflowRoot = getDCoreRoot();

      long oldOpTime = _orgflowRoot.getOpTimeMill();
      long newOpTime = flowRoot.getOpTimeMill();
      // Both comparisons use the cached root before it is replaced.
      boolean isChangeOpTime = oldOpTime != newOpTime;

      boolean isPoolSizeChange = _orgflowRoot.getMaxPoolSize() != flowRoot.getMaxPoolSize();

      MDMgrConn moMgr = getMoMgr();
      try {
        moMgr.updateMO(flowRoot);
        moMgr.commit();
        // The cache is set from the stored MO read back after commit, not from the argument.
        setCoreRoot((DCoreRoot) moMgr.getMO(flowRoot.getRDN()), false);
        if (isPoolSizeChange) {
          EXT_setMaxPoolSize(flowRoot.getMaxPoolSize());
        }

        // switchPeriod runs only when the optime really changed and the caller allows it.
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

  public void assertFlowActive() {
    getDCoreRoot().assertActiveStatus();
  }

  public void assertNotTermination() {
    // Fails whenever any thread holds _terminateLock, not just the caller.
    if (_terminateLock.isLocked()) {
      throw new DFCRuntimeTerminateException(SrvRes.getString("Is terminating all worker"));
    }
  }

  public void startRunOnePeriodic() throws Exception {

    String flowName = getFlowName();

    _opLock.lockFlow_StartFlow(getOpLockTimeOut());
    try {
      // The period is marked begun before the terminate check, so endStartRunOnePeriodic in the
      // finally always has a matching begin.
      setBeginRunOnePeriodic();
      EXT_ThrowTerminalException();
      EXT_resumeAcceptNew();

      assertFlowActive();

      // A future optime ends the start early. The finally still ends the period and sends the
      // finish event.
      if (getOpTimeMill() > System.currentTimeMillis()) {
        return;
      }

      // 插件钩子
      try {
        SysPluginMgr.newInstance(FlowHook.class).beforeStartRunFlow(getDCoreRoot());
      } catch (Throwable exp) {
        exp.printStackTrace();
        ToolUtilities.fatal("DataCoreCache", exp);
      }

      // 获取所有需要运行的节点
      List<DCoreCacheNode> allNeedRun = new ArrayList<DCoreCacheNode>();
      List<DCoreCacheNode> allNode = getAllCachedNodes();
      int iCnt = allNode.size();
      int iPos = 0;
      int iPart = 30;
      int iLastRealPos = 0;
      for (DCoreCacheNode node : allNode) {
        iPos++;
        if (isTryingTerminate()) {
          throw new TerminatException();
        }

        // 非正常状态暂时不运行
        int iCmbStatus = DCorePeriodic.calculateCombinStatus(node, getOpTimeMill());
        // Nodes with combined status 2 through 7 are skipped in this period.
        if ((iCmbStatus == 5) || (iCmbStatus == 6) || (iCmbStatus == 7) || (iCmbStatus == 3)
                || (iCmbStatus == 4) || (iCmbStatus == 2)) {
          continue;
        }

        // 忽略关系或所有源节点已完成时才运行该节点
        if (isIgnoreRelation() || isAllSourceFinished(getOpTimeMill(), node)) {
          allNeedRun.add(node);
          // The collection phase maps to 0–30. For example, with iCnt 100, node 50 gives 50 * 30 /
          // 100 = 15. An event is sent only when this is at least 5 above the value kept for the
          // previous selected node.
          int iRealPos = iPos * iPart / iCnt;
          if (iRealPos - 5 >= iLastRealPos) {
            EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_STARTUP,
                    new Object[] { iRealPos, flowName });
          }
          iLastRealPos = iRealPos;
        }
      }

      // 对于所有需要运行的节点按照优先级排序
      Collections.sort(allNeedRun, new Comparator<DCoreCacheNode>() {
        @Override
        public int compare(DCoreCacheNode o1, DCoreCacheNode o2) {
          if ((o1 == null) || (o2 == null)) {
            return 0;
          }
          return -1 * ToolUtilities.compareInt(o1.getPriority(), o2.getPriority());
        }
      });

      iCnt = allNeedRun.size();
      iPos = 1;
      for (DCoreCacheNode node : allNeedRun) {
        if (isTryingTerminate()) {
          throw new TerminatException();
        }

        iPos++;
        // 判断终止运行作业事件是否激活，如果激活，所有的线程都终止
        EXT_ThrowTerminalException();
        tryRunOneNode(node);
        // The run phase reports from 30 upward. For example, with 70 nodes the first reports 30 +
        // 2 * 70 / 70 = 32.
        EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_STARTUP,
                new Object[] { iPart + iPos * (100 - iPart) / iCnt, flowName });

        // Every tenth node, a brief 10 ms pause is taken.
        if (iPos % 10 == 0) {
          LoadingMgr.addLoading();
          ToolUtilities.sleep(10);
        }
      }
    } finally {
      _opLock.unlockFlow();
      // Runs on every exit path, including the early return and TerminatException.
      endStartRunOnePeriodic();
      ToolUtilities.sleep(100);
      EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_STARTUP_FINISH, new Object[] { flowName });
    }
  }

}
