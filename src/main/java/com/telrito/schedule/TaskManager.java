package com.telrito.schedule;

import com.telrito.schedule.inf.ScheduleTask;
import com.telrito.schedule.inf.TaskMgrException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The queue of scheduled tasks, by key. ScheduleThread fires them.
 */
public class TaskManager {
	private static final TaskManager instance = new TaskManager();

	private final Map<String, ScheduleTask> tasks = new LinkedHashMap<String, ScheduleTask>();
	/** Next fire time of each queued task. */
	private final Map<String, Long> nextTimes = new LinkedHashMap<String, Long>();
	private final List<TaskChangeListener> listeners = new CopyOnWriteArrayList<TaskChangeListener>();

	public static TaskManager getInstance() {
		return instance;
	}

	/** Queues the task; a task with the same key is replaced. */
	public synchronized void addTask(ScheduleTask task) throws TaskMgrException {
		if (task == null || task.getKey() == null)
			throw new TaskMgrException("Task or its key is null : " + task);
		tasks.put(task.getKey(), task);
		nextTimes.put(task.getKey(), task.getNextScheduleTime(System.currentTimeMillis() - 1));
	}

	public synchronized void removeTask(String key) throws TaskMgrException {
		if (key == null)
			return;
		tasks.remove(key);
		nextTimes.remove(key);
	}

	public synchronized ScheduleTask getTask(String key) {
		return tasks.get(key);
	}

	public synchronized List<ScheduleTask> getAllTasks() {
		return new ArrayList<ScheduleTask>(tasks.values());
	}

	public void addTaskChangeListerner(TaskChangeListener lsn) {
		listeners.add(lsn);
	}

	/**
	 * Takes the tasks due at the given time and moves each to its next time; a task that will not
	 * fire again is finished and removed.
	 */
	synchronized List<ScheduleTask> takeDueTasks(long now) {
		List<ScheduleTask> due = new ArrayList<ScheduleTask>();
		for (String key : new ArrayList<String>(tasks.keySet())) {
			ScheduleTask task = tasks.get(key);
			long next = nextTimes.get(key);
			if (task.getState() != ScheduleTask.STATE_ACTIVE)
				continue;
			if (next < 0) {
				if (task.getStartTime() >= 0)
					finish(task);
				continue;
			}
			if (next > now)
				continue;
			due.add(task);
			task.setRunTimes(task.getRunTimes() + 1);
			long following = task.getNextScheduleTime(now);
			nextTimes.put(key, following);
			if ((task.getMaxRunTimes() > 0 && task.getRunTimes() >= task.getMaxRunTimes()) || following < 0)
				finish(task);
		}
		return due;
	}

	private void finish(ScheduleTask task) {
		task.setState(ScheduleTask.STATE_FINISHED);
		tasks.remove(task.getKey());
		nextTimes.remove(task.getKey());
		for (TaskChangeListener lsn : listeners)
			lsn.onChangeTaskState(task, ScheduleTask.STATE_FINISHED);
	}

	void fireRuntimesChanged(ScheduleTask task) {
		for (TaskChangeListener lsn : listeners)
			lsn.onChangeRuntimes(task);
	}
}
