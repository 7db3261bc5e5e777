package com.telrito.schedule;

import com.telrito.schedule.inf.AbstractTaskHandler;
import com.telrito.schedule.inf.ScheduleTask;

/**
 * Checks the TaskManager every getScheduleTime() ms and hands each due task to the handler of
 * its type, on a thread of its own.
 */
public class ScheduleThread extends Thread {
	private static ScheduleThread instance = null;
	private volatile long scheduleTime = 1000L;

	public static synchronized ScheduleThread getInstance() {
		if (instance == null)
			instance = new ScheduleThread();
		return instance;
	}

	private ScheduleThread() {
		super("Schedule Thread");
		setDaemon(true);
	}

	public void setScheduleTime(long scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public long getScheduleTime() {
		return scheduleTime;
	}

	@Override
	public void run() {
		while (true) {
			try {
				runDueTasks(System.currentTimeMillis());
			} catch (Throwable err) {
				err.printStackTrace();
			}
			try {
				Thread.sleep(scheduleTime);
			} catch (InterruptedException exp) {
				return;
			}
		}
	}

	/** Fires the tasks due at the given time. */
	public void runDueTasks(long now) {
		for (final ScheduleTask task : TaskManager.getInstance().takeDueTasks(now)) {
			TaskManager.getInstance().fireRuntimesChanged(task);
			final AbstractTaskHandler handler = TaskHandlerFactory.getInstance().getTaskHandler(task.getTaskType());
			if (handler == null)
				continue;
			Thread t = new Thread("Schedule task : " + task.getKey()) {
				public void run() {
					handler.onTask(task);
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}
}
