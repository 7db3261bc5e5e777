package com.telrito.schedule;

import com.telrito.schedule.inf.ScheduleTask;

/**
 * Told when the scheduler changes a task it fired.
 */
public interface TaskChangeListener {
	void onChangeRuntimes(ScheduleTask task);

	void onChangeTaskState(ScheduleTask task, int newState);
}
