/*
 * Checked exception for failures of the schedule task manager, carrying a message and optionally
 * the cause.
 */
package com.telrito.schedule.inf;

/**
 * Failure of the schedule task manager.
 */
public class TaskMgrException extends Exception {
	private static final long serialVersionUID = -1570146424306356432L;

	public TaskMgrException(String msg) {
		super(msg);
	}

	public TaskMgrException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
