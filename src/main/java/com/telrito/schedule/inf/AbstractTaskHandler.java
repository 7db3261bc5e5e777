package com.telrito.schedule.inf;

/**
 * Handles the tasks of one task type; the scheduler calls it on a thread of its own per firing.
 */
public abstract class AbstractTaskHandler {

	protected abstract void handleTask(ScheduleTask task);

	/** Called by the scheduler when the task is due. */
	public void onTask(ScheduleTask task) {
		handleTask(task);
	}
}
