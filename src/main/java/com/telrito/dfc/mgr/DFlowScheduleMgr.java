/*
 * Keeps one scheduler for data flows. Construction first loads the job cache of every fixed and
 * scheduled flow, then starts three kinds of work in this order. A java.util.Timer periodically
 * switches and runs all fixed flows. A polling thread switches and starts scheduled flows that
 * have a schedule rule. Active stream flows get delayed start calls. The timer task, the worker
 * threads and the poll loop share no state with each other, except that the poll loop and its
 * async calls meet in mapThreadCache.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.schedule.inf.TaskMgrException;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;

/**
 * 流程调度
 */
public class DFlowScheduleMgr {

    public static final String LOG = "DFlow Schedule Mgr";

    private static DFlowScheduleMgr intance = null;
    public static synchronized DFlowScheduleMgr getInstance() {
        if (intance == null)
            intance = new DFlowScheduleMgr();
        return intance;
    }

    protected DFlowScheduleMgr() {

        // Fixed and scheduled flows are merged so that each flow's job cache is loaded before any
        // timer or poll thread touches it; getJobCache_WithException can throw and abort
        // construction.
        List lstFlows = FlowMgr.getInstance().getAllFixedFlow();
        lstFlows.addAll(FlowMgr.getInstance().getAllScheduledFlow());

        for (Object o : lstFlows) {
            DCoreRoot flow = (DCoreRoot) o;
            FlowMgr.getInstance().getJobCache_WithException(flow);
        }

        // 首次开始流程调度
        try {
            // A TaskMgrException is rethrown unchecked, so getInstance fails and leaves intance
            // null; the next getInstance call tries construction again.
            initFixFlowScheduleTask();
        } catch (TaskMgrException exp) {
            throw new RuntimeException(exp);
        }
        initScheduledFlowTimer();

        // 5分钟后才启动流模式的数据清洗
        try {
            // This only queues delayed calls, so construction does not wait the five minutes.
            startAllStreamFlow();
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }

    /**
     * 启动所有流模式的数据清洗
     */
    public void startAllStreamFlow() throws Exception {
        // 延迟5分钟启动 流模式
        long sleepTime = 5 * 60 * 1000;
        // Each active stream flow gets its own asynchronous FlowMgr.startRunOneFlow call with its
        // RDN, after sleepTime = 5*60*1000 = 300000 ms; inactive flows are skipped.
        List<DCoreRoot> lstFlows = StreamFlowMgr.getInstance().getAllStreamFlow();
        for (DCoreRoot flow : lstFlows) {
            if (!flow.isActive()) {
                continue;
            }
            // 延时调用启动
            ToolUtilities.asynCallFunctionAfterSleep(sleepTime, FlowMgr.getInstance(), "startRunOneFlow", new Object[] { flow.getRDN() });
        }
    }

    /**
     * 初始化开始调度的定时任务
     */
    protected void initFixFlowScheduleTask() throws TaskMgrException {
        Timer timer = new Timer("DFlowTimer");
        // The cycle length in minutes comes from configuration and defaults to 15; it is both the
        // period of the timer and the grid that the first run is aligned to.
        int iCycleMinutes = MppContext.getInt("com.telrito.dfc.DFlowTimer", 15);// 周期运行时间
        long lCurrTime = System.currentTimeMillis();
        Date dtCurr = new Date(lCurrTime);
        // First run is the next multiple of the cycle within the hour, e.g. with 15: at 10:37,
        // 37/15=2 gives 2*15+15=45, so 10:45; at 10:52, 52>45 gives 11:00. At exactly 10:45 the
        // else branch sets minute 60, which the lenient Date rolls over to 11:00.
        if (dtCurr.getMinutes() > 60 - iCycleMinutes) {
            dtCurr.setHours(dtCurr.getHours() + 1);
            dtCurr.setMinutes(0);// 下一个小时的零分
        } else {
            dtCurr.setMinutes(((dtCurr.getMinutes()) / iCycleMinutes) * iCycleMinutes + iCycleMinutes);
        }
        // Seconds are cleared so the first run falls on a whole minute.
        dtCurr.setSeconds(0);
        ToolUtilities.info(LOG, "First run time should be : " + dtCurr.toLocaleString());
        // The Timer is created without the daemon flag, so its thread keeps running; after the
        // first run the task repeats every iCycleMinutes*60*1000 ms, and i counts the calls for
        // the log.
        timer.schedule(new TimerTask() {
            int i = 0;

            @Override
            public void run() {
                ToolUtilities.info(LOG, "It's time to run task. (" + ToolUtilities.time2String(System.currentTimeMillis(), true) + ")  _  Call : "
                    + (i++));
                // This call only starts threads, so the timer thread is free again right away.
                OnTimerStartAllNode();
            }
        }, dtCurr, iCycleMinutes * 60 * 1000);

    }

    /**
     * 定时开始 启动所有的计算节点
     */
    protected void OnTimerStartAllNode() {

        // Each fixed flow gets its own lowest-priority thread that calls trySwitchNextPeriod on
        // its cache; each thread logs its own error, so one failing flow does not stop the others.
        // The outer catch covers failures while listing flows or starting threads.
        try {
            // 查找所有的流程进行切换
            List<DCoreRoot> allFixedFlow = FlowMgr.getInstance().getAllFixedFlow();
            for (DCoreRoot fixFlow : allFixedFlow) {
                Thread switchThread = new Thread(new ToolUtilities.USRunnable(new Object[] { fixFlow }) {
                    @Override
                    public void run() {
                        try {
                            DCoreRoot fixFlow = (DCoreRoot) getParam(0);
                            DCoreCache cache = FlowMgr.getInstance().getJobCache_WithException(fixFlow);
                            cache.trySwitchNextPeriod();
                        } catch (Throwable err) {
                            ToolUtilities.error(LOG, "Failed to switch period", err);
                        }
                    }
                }, "Try switch periodic : " + fixFlow.getName());
                switchThread.setPriority(Thread.MIN_PRIORITY);// 设置为最小优先级
                switchThread.start();
            }
        } catch (Throwable err) {
            ToolUtilities.fatal(LOG, err);
        }

        // 开始执行真正计算
        new Thread(new ToolUtilities.USRunnable(new Object[0]) {
			@Override
            public void run() {

                // 睡眠半分钟，如果在自动切换之前启动，则会导致节点上部分数据空
                ToolUtilities.sleep(30 * 1000);
                // Nothing joins the switch threads; only the 30 s sleep above keeps the run from
                // starting first.
                try {
                    // This call blocks until all fixed flows have run; the finally logs completion
                    // whether or not it failed.
                    FlowMgr.getInstance().startRunAllFixedFlowAndWait();
                } catch (Throwable exp) {
                    ToolUtilities.error(LOG, "Failed to startup data flow", exp);
                } finally {
                    ToolUtilities.info(LOG, "Finish startup data flow. (" + ToolUtilities.time2String(System.currentTimeMillis(), true) + ") ");
                }
                // 执行完毕 手动清理GC
                System.gc();
            }
        }, "Timer-Start-Auto-Thread").start();

    }

    // 用来缓存异步调用的线程
    Hashtable<String, ToolUtilities.AnsyncCallThread> mapThreadCache = new Hashtable<String, ToolUtilities.AnsyncCallThread>();

    /**
     * 定时查找所有的指定了调度规则的内容，并尝试进行执行
     */
    public void initScheduledFlowTimer() {
        // The poll thread waits two minutes, then loops forever. Each round submits one async
        // trySwitchScheduledFlow per eligible flow. Until the next whole minute, it then checks
        // every 5 s which of those calls have ended, and starts the flows whose switch succeeded.
        Thread pollThread = new Thread("Auto switch or start scheduled flow") {
            @Override
            public void run() {
                // 睡眠两分钟，等待初始化完毕
                ToolUtilities.sleep(120 * 1000);
                int sleepTime = 60 * 1000;
                while (true) {
                    try {
                        long lStartTime = System.currentTimeMillis();

                        // 查找所有的流程 找到所有注册的调度
                        List<ScheduledFlow> lstFlows = FlowMgr.getInstance().getAllScheduledFlow();
                        for (ScheduledFlow flow : lstFlows) {
                            if (!flow.isActive() || !flow.hasScheduleRule())
                                continue;
                            // 先转入线程池 进行异步切换Cache
                            if (mapThreadCache.containsKey(flow.getRDN()))
                                continue; // 看看是否已经异步开始启动切换，如果已经进行启动了跳过
                            // Keyed by flow RDN, so a flow whose earlier switch call has not yet
                            // been collected is not submitted again; the entry is removed only
                            // below, after its thread ends.
                            mapThreadCache.put(flow.getRDN(),
                                ToolUtilities.asynCallFunction_WithPriority(Thread.MIN_PRIORITY, FlowMgr.getInstance(), "trySwitchScheduledFlow",
                                    new Object[] { flow.getRDN() }));

                        }

                        // 约束规定时间内 进行轮询处理是否已经启动成功，如果启动成功则进行轮询执行
                        int iCurrSecond = ToolUtilities.getSecond(System.currentTimeMillis());
                        // Aligns the check window to the next whole minute, e.g. at 10:05:20
                        // iCurrSecond=20 gives 60000-20000=40000 ms, so checking runs until about
                        // 10:06:00.
                        long realSleepTime = sleepTime - iCurrSecond * 1000;// 计算应该睡眠的时间
                        // Each 5 s pass iterates a clone, because the loop removes entries from
                        // the live mapThreadCache.
                        while (System.currentTimeMillis() < (realSleepTime + lStartTime)) {
                            // 睡眠5s
                            ToolUtilities.sleep(5 * 1000);

                            // 开始检测是否已经执行成功 如果执行成功 获取到 job执行列表并进行执行
                            Hashtable<String, ToolUtilities.AnsyncCallThread> clone = (Hashtable<String, ToolUtilities.AnsyncCallThread>) mapThreadCache
                                .clone();

                            // 遍历检查线程是否已经死亡
                            for (Map.Entry<String, ToolUtilities.AnsyncCallThread> mapEntry : clone.entrySet()) {
                                ToolUtilities.sleep(10);// 睡眠10ms
                                String flowRDN = mapEntry.getKey();
                                ToolUtilities.AnsyncCallThread thread = mapEntry.getValue();

                                // 若线程还存活则忽略，死亡则进行处理
                                if (thread.isAlive())
                                    continue;
                                // The entry is removed before its result is handled, so the next
                                // round can submit this flow again even if the handling below
                                // fails.
                                mapThreadCache.remove(flowRDN);
                                // 异常了 就只能将异常打印出来，可能还能继续进行调度
                                if (thread.isResultException()) {
                                    // 设置异常并输出
                                    ToolUtilities.error(LOG, thread.getException());
                                } else {
                                    // 正常返回 则判断Cache是否已经在终结中 如果没有则进行执行
                                    DCoreCache flowCache = FlowMgr.getInstance().getJobCache(flowRDN);
                                    // A switched flow is started only if its cache is not
                                    // terminating; otherwise it waits for a later round.
                                    if (!flowCache.isTerminating()) {
                                        // 不在终结中 可以运行
                                        FlowMgr.getInstance().startRunOneFlow(flowRDN);
                                    }
                                }

                            }
                        }
                    } catch (Throwable err) {
                        // Any error is logged and the endless loop goes on with the next round.
                        ToolUtilities.error(err);
                    }
                }
            }
        };
        // The poll thread is not a daemon and never ends; lowest priority keeps it behind other
        // work.
        pollThread.setPriority(Thread.MIN_PRIORITY);// 最小优先级
        pollThread.start();
    }

}
