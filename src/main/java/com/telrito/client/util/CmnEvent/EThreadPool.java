package com.telrito.client.util.CmnEvent;

/**
 * The pool of the event flows: a {@link CmnThreadPool} whose tasks are looked up by key, and
 * whose {@link #tryRun} queues a task only when none of its key is waiting.
 */
public class EThreadPool extends CmnThreadPool {

	public EThreadPool(String name, int min, int max, boolean daemon) {
		super(name, min, max, daemon);
	}

	/** A worker thread of the pool. */
	public class Worker extends ThreadWorker {
	}

	@Override
	public Worker createNewWorker() {
		return new Worker();
	}

	/** @param allowSameKey false: not queued when a task of the same key is waiting */
	public synchronized boolean run(CmnRunnable runn, boolean allowSameKey) {
		if (!allowSameKey && getWaitPosition(runn.getKey()) >= 0)
			return false;
		run(runn);
		return true;
	}

	/** Queues the task unless one of its key is already waiting; true when queued. */
	public boolean tryRun(CmnRunnable runn) {
		return run(runn, false);
	}

	public synchronized boolean contains(String key) {
		return getRunnable(key) != null;
	}

	/** Removes the waiting task of that key; returns it, or null when none was waiting. */
	public synchronized CmnRunnable removeRunnable(String key) {
		int i = getWaitPosition(key);
		return i < 0 ? null : _waiting.remove(i);
	}

	/** The 0-based place of the key in the waiting list, -1 when not waiting. */
	public synchronized int getWaitPosition(String key) {
		int i = 0;
		for (CmnRunnable r : _waiting) {
			if (key == null ? r.getKey() == null : key.equals(r.getKey()))
				return i;
			i++;
		}
		return -1;
	}

	public int getWaiting() {
		return getWaitingCount();
	}

	public int getRunning() {
		return getRunningCount();
	}
}
