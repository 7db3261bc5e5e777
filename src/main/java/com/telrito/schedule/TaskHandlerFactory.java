/*
 * Maps task types to handlers in a concurrent map, so handlers can be registered while
 * ScheduleThread looks them up. Putting a type again replaces its handler.
 */
package com.telrito.schedule;

import com.telrito.schedule.inf.AbstractTaskHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handlers of the scheduled tasks, by task type.
 */
public class TaskHandlerFactory {
	private static final TaskHandlerFactory instance = new TaskHandlerFactory();
	private final Map<String, AbstractTaskHandler> handlers = new ConcurrentHashMap<String, AbstractTaskHandler>();

	public static TaskHandlerFactory getInstance() {
		return instance;
	}

	public void putTaskHandler(String taskType, AbstractTaskHandler handler) {
		handlers.put(taskType, handler);
	}

	public AbstractTaskHandler getTaskHandler(String taskType) {
		// A null type is answered directly, because ConcurrentHashMap rejects null keys.
		return taskType == null ? null : handlers.get(taskType);
	}
}
