/*
 * Runs scheduled tasks stored as ScheduleTaskMo objects. Creating the singleton starts a
 * low-priority thread that, about once a minute, loads active tasks and hands each task with a
 * schedule rule to a pool keyed by task RDN. A TaskRunnable checks whether the current minute
 * matches the rule, runs the task's start script as a job and saves the outcome on the task.
 * Per-RDN locks from one StringLock serialize submission, stopping, status saves and edits of the
 * same task. Manual runs skip the time check.
 */
package com.telrito.dfc.mgr;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.dfc.mgr.dcore.TimeRule;
import com.telrito.dfc.mgr.dcore.TimeRuleUtil;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.Exception.IgnoreAndWaitException;
import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.mgr.MDUtil;

import java.util.Calendar;
import java.util.List;

import modeldef.com.telrito.dfc.datacore.ScheduleTaskMo;

public class ScheduleTaskMgr extends BaseMgr {

	public static final String LOG = "ScheduleTaskMgr";

	protected static ScheduleTaskMgr _instance = null;

	public synchronized static ScheduleTaskMgr getInstance() {
		if (_instance == null)
			_instance = new ScheduleTaskMgr();
		return _instance;
	}

	/**
	 * Field initializers such as _threadPool and _lockTask run before this body, so the pool and
	 * the lock exist before the poll thread starts.
	 */
	protected ScheduleTaskMgr() {
		initScheduledTaskTimer();
	}

	public List<ScheduleTaskMo> getAllScheduleTask() {
		try {
			// Sorted by name from offset 0 with an Integer.MAX_VALUE limit, so every task is
			// returned; failures are logged as fatal and rethrown unchecked.
			return (List) getMOList(MDUtil.getClassNameForMo(ScheduleTaskMo.class), null, new OrderByPair("name", 0), 0, Integer.MAX_VALUE);
		} catch (Throwable err) {
			ToolUtilities.fatal(LOG, "Failed to get scheduled flow", err);
			throw new RuntimeException(err);
		}
	}

	public List<ScheduleTaskMo> getAllScheduleTask_Active() {
		try {
			// Same query, filtered to tasks whose Status is "active".
			return (List) getMOList(MDUtil.getClassNameForMo(ScheduleTaskMo.class), new NameValuePair("Status", "active"), new OrderByPair("name", 0), 0,
					Integer.MAX_VALUE);
		} catch (Throwable err) {
			ToolUtilities.fatal(LOG, "Failed to get scheduled flow", err);
			throw new RuntimeException(err);
		}
	}

	public int getPoolSize() {
		// Context key with a default of 5; it is read when the _threadPool field is initialized.
		return MppContext.getInt("com.telrito.schedule.task.pool.size", 5);
	}

	CmnThreadPool _threadPool = new CmnThreadPool("Start schedule task", 0, getPoolSize());

	public void initScheduledTaskTimer() {
		Thread pollThread = new Thread("Auto switch or start scheduled task") {
			public void run() {
				int sleepTime = 60000;
				while (true) {
					try {
						long lCurrTime = System.currentTimeMillis();
						List<ScheduleTaskMo> lstTasks = getAllScheduleTask_Active();
						for (ScheduleTaskMo task : lstTasks) {
							if (!task.isActive())
								continue;
							// Tasks without a schedule rule are never started by the poller, only
							// by executeScheduleTask(String).
							if (!task.hasScheduleRule())
								continue;

							executeScheduleTask(task, false);
						}

						int iCurrSecond = ToolUtilities.getSecond(System.currentTimeMillis());
						// Subtracting the current second value aligns wake-ups near a minute
						// boundary: at second 12 the thread sleeps 60000 - 12000 = 48000 ms.
						long realSleepTime = sleepTime - (iCurrSecond * 1000);
						ToolUtilities.sleep(realSleepTime);
					} catch (Throwable err) {
						// Errors are logged and the same aligned sleep follows, so the loop never
						// exits.
						ToolUtilities.error(err); // thread running log
						ToolUtilities.deep_dead_sleep(sleepTime - (ToolUtilities.getSecond(System.currentTimeMillis()) * 1000));
					}
				}
			}
		};
		pollThread.setPriority(Thread.MIN_PRIORITY);
		pollThread.start();
	}

	public void executeScheduleTask(String taskRdn) throws Exception {
		ScheduleTaskMo task = (ScheduleTaskMo) getMo(taskRdn);
		if (task == null)
			return;
		executeScheduleTask(task, true);
	}

	public void executeScheduleTask(ScheduleTaskMo task, boolean ignoreTimeCheck) throws Exception {
		StringLock.LockObject lock = lockTask(task.getRDN());
		try {
			// A task the pool already holds under its RDN is not submitted again, which prevents
			// overlapping runs of one task while the lock is held.
			if (_threadPool.getRunnable(task.getRDN()) != null)
				return;
			_threadPool.run(new TaskRunnable(task, ignoreTimeCheck));
		} finally {
			lock.unlock();
		}
	}

	public void forceStopTask(String taskRdn, boolean suspend) throws Exception {
		ScheduleTaskMo task = (ScheduleTaskMo) getMo(taskRdn);
		if (task == null)
			return;
		StringLock.LockObject lock = lockTask(task.getRDN());
		try {
			TaskRunnable runn = (TaskRunnable) _threadPool.getRunnable(task.getRDN());
			// With suspend the task is also marked inactive, so later polls skip it.
			if (suspend)
				setTaskActive(task.getRDN(), false);
			long timeout = 10000;
			long time = System.currentTimeMillis();
			// Keeps asking the pool to kill the runnable until it stops, switching to
			// forceKillRunnable once 10000 ms have passed.
			while (_threadPool.isRunnableRunning(task.getRDN())) {
				if (System.currentTimeMillis() - time > timeout)
					_threadPool.forceKillRunnable(runn);
				else
					_threadPool.killRunnable(runn);
			}
		} finally {
			lock.unlock();
		}
	}

	protected ScheduleTaskMo executeStartScript(ScheduleTaskMo task) throws ForceFlowSwitchPeriod, Exception {
		long lStartTime = System.currentTimeMillis();
		String scTrace = null;
		try {
			String startCond = task.getStartScript();
			// An empty start script returns the task unchanged, with no status saved.
			if (ToolUtilities.isStringEmpty(startCond))
				return task;

			PureXmlDPILoader loader = new PureXmlDPILoader();
			// The start script is parsed as a TJob by a PureXmlDPILoader.
			TJob job = (TJob) loader.loadOneConfig(startCond);
			Object ret = null;
			RunLog runLog = null;
			ETLRpcImpl rpc = new ETLRpcImpl(null);
			try {
				ret = DFlowEngine.getInstance().executeOneETL(DCorePeriodic.PERIODIC_NONE, rpc, job, task.prepareRC(new TRuntimeContext(), dfcImpl.getInstance()));
				runLog = rpc.getRunningExe();
			} finally {
				// The rpc container is destroyed even if the run throws, after its running log has
				// been taken.
				rpc.destroyThis(true);
			}
			scTrace = RunLog.formatPureTrace(runLog);
			// A Throwable returned by executeOneETL is rethrown so that the catch below records
			// it.
			if (ret != null && ret instanceof Throwable)
				throw (Throwable) ret;

			long lEndTime = System.currentTimeMillis();
			// Result code 1 marks success; the task's existing opTime is written back unchanged.
			return saveTaskStatus(task.getRDN(), task.getOpTimeMill(), lStartTime, lEndTime, 1, "", scTrace);
		} catch (Throwable err) {
			if (ToolUtilities.isCausedBy(err, ForceFlowSwitchPeriod.class)) {
				long lEndTime = System.currentTimeMillis();
				// Code 4 records a user-forced switch; the exception is then rethrown to the
				// caller.
				saveTaskStatus(task.getRDN(), task.getOpTimeMill(), lStartTime, lEndTime, 4, SrvRes.getString("User force switch ignore system condition"), scTrace);
				throw new ForceFlowSwitchPeriod();
			}

			if (ToolUtilities.isCausedBy(err, InterruptedException.class)) {
				long lEndTime = System.currentTimeMillis();
				// Interruption is saved as code 2 through the asynchronous path, and null is
				// returned.
				saveTaskStatus_Async(task.getRDN(), task.getOpTimeMill(), lStartTime, lEndTime, 2, ToolUtilities.getExceptionStatck(err, true), scTrace);
				return null;
			}
			TTerminatedException termExp = TTerminatedException.getTerminateException(err);
			// An IgnoreAndWaitException records code 3 with its message; every other failure
			// records code 2 with the stack trace.
			if (termExp != null && termExp instanceof IgnoreAndWaitException) {// 忽略此次
				long lEndTime = System.currentTimeMillis();
				saveTaskStatus(task.getRDN(), task.getOpTimeMill(), lStartTime, lEndTime, 3, SrvRes.getString(termExp.getMessage()), scTrace);
			} else {
				long lEndTime = System.currentTimeMillis();
				saveTaskStatus(task.getRDN(), task.getOpTimeMill(), lStartTime, lEndTime, 2, ToolUtilities.getExceptionStatck(err, true), scTrace);
			}
			return null;
		}
	}

	public void saveTaskStatus_Async(String taskRdn, long newOpTime, long runStartTime, long runEndTime, int iCoreRootStatus, String sErrorMsg, String sTrace) throws Exception {
		// Invokes saveTaskStatus by name with the arguments boxed into an array.
		ToolUtilities.asynCallFunction(this, "saveTaskStatus", new Object[] { taskRdn, newOpTime, runStartTime, runEndTime, iCoreRootStatus, sErrorMsg, sTrace });
	}

	public ScheduleTaskMo saveTaskStatus(String taskRdn, long newOpTime, long runStartTime, long runEndTime, int iCoreRootStatus, String sErrorMsg, String sTrace) throws Exception {
		ScheduleTaskMo task = (ScheduleTaskMo) getMo(taskRdn);
		if (task == null)
			return null;
		StringLock.LockObject lock = lockTask(task.getRDN());
		try {
			// The new values are set on a clone, and that clone is passed to updateMo.
			ScheduleTaskMo _orgflowRoot = (ScheduleTaskMo) task.clone();

			_orgflowRoot.setOpTime(newOpTime);
			_orgflowRoot.setLastRunResult(iCoreRootStatus);
			_orgflowRoot.setLastRunStartTime(runStartTime);
			_orgflowRoot.setLastRunFinishTime(runEndTime);
			_orgflowRoot.setLastErrorMsg(sErrorMsg);
			_orgflowRoot.setLastTrace(sTrace);
			return (ScheduleTaskMo) updateMo(_orgflowRoot);
		} catch (Throwable err) {
			ToolUtilities.fatal(LOG, "Failed to save schedule task status ", err);
			throw new RuntimeException(err);
		} finally {
			lock.unlock();
		}
	}

	public class TaskRunnable extends CmnRunnable {
		ScheduleTaskMo _mo = null;
		boolean _ignoreTimeCheck = false;

		public TaskRunnable(ScheduleTaskMo taskMo) {
			this(taskMo, false);
		}

		public TaskRunnable(ScheduleTaskMo taskMo, boolean ignoreTimeCheck) {
			// Registered in the pool under the task's RDN, which is how the pool looks it up,
			// checks it and kills it.
			super(taskMo.getRDN());
			_mo = taskMo;
			_ignoreTimeCheck = ignoreTimeCheck;
		}

		@Override
		public void run() {
			// Checks the snapshot taken at submission, not a fresh read of the task.
			if (!_mo.isActive()) {
				return;
			}
			try {
				if (!_ignoreTimeCheck) {
					TimeRule rule = _mo.getScheduleRule();
					if (rule == null)
						return;
					long currTimeLong = System.currentTimeMillis();
					Calendar currTime = ToolUtilities.time2Calendar(currTimeLong);
					currTime.set(Calendar.MILLISECOND, 0);
					currTime.set(Calendar.SECOND, 0);
					// With the time at 10:05:37.250, formatTime is 10:05:00.000. The task runs
					// only if the rule's latest time computed from now + 1 ms is exactly
					// 10:05:00.000.
					long formatTime = currTime.getTimeInMillis();

					// 秒和毫秒置0后，与规则算出的最近一次执行时间比较
					long lastRuleTime = TimeRuleUtil.calcLastOneOpTime(rule, currTimeLong + 1).getOpTime();
					if (lastRuleTime != formatTime)
						return;
				}

				executeStartScript(_mo);
			} catch (Throwable exp) {
				// Every failure, including ForceFlowSwitchPeriod from executeStartScript, is only
				// logged here.
				ToolUtilities.error(LOG, exp);
			}
		}
	}

	public ScheduleTaskMo setTaskOptime(String taskRdn, long optime) throws Exception {
		StringLock.LockObject lock = lockTask(taskRdn);
		try {
			ScheduleTaskMo task = (ScheduleTaskMo) getMo(taskRdn);
			// An unchanged opTime returns the stored task without an update.
			if (task.getOpTimeMill() == optime)
				return task;
			task = (ScheduleTaskMo) task.clone();
			task.setOpTime(optime);
			return (ScheduleTaskMo) updateMo(task);
		} finally {
			lock.unlock();
		}
	}

	public void setTaskActive(String taskRdn, boolean isActive) throws Exception {
		StringLock.LockObject lock = lockTask(taskRdn);
		try {
			ScheduleTaskMo task = (ScheduleTaskMo) getMo(taskRdn);
			// An unchanged active flag returns without an update.
			if (task.isActive() == isActive)
				return;
			task = (ScheduleTaskMo) task.clone();
			task.setActive(isActive);
			updateMo(task);
		} finally {
			lock.unlock();
		}
	}

	StringLock _lockTask = new StringLock();

	/**
	 * Milliseconds that lockDN waits for a task lock before throwing TimeoutException.
	 */
	static public final long LOCK_TIMEOUT = 10000;

	public StringLock.LockObject lockTask(String taskRdn) throws TimeoutException {
		return lockTask(taskRdn, LOCK_TIMEOUT);
	}

	public StringLock.LockObject lockTask(String taskRdn, long timeout) throws TimeoutException {
		return _lockTask.lockDN(taskRdn, timeout);
	}

}
