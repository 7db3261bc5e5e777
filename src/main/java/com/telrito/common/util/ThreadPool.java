package com.telrito.common.util;

import java.util.LinkedList;

/**
 * A growing pool of worker threads: run() queues a task; workers are added up to the maximum and
 * the idle ones above the minimum end after a minute.
 */
public class ThreadPool {
	private int _min = 1, _max = 10;
	private int _workers = 0, _idle = 0;
	private final LinkedList<SimplePoolRunnable> _queue = new LinkedList<SimplePoolRunnable>();
	private static final long IDLE_MS = 60000;

	/** A thread of the pool; getWork() is the task it runs now. */
	public class Worker extends Thread {
		private volatile SimplePoolRunnable _work;

		Worker() {
			super("ThreadPool-Worker");
			setDaemon(true);
		}

		public SimplePoolRunnable getWork() {
			return _work;
		}

		public void run() {
			while (true) {
				SimplePoolRunnable r;
				synchronized (ThreadPool.this) {
					long end = System.currentTimeMillis() + IDLE_MS;
					while (_queue.isEmpty()) {
						long rest = end - System.currentTimeMillis();
						if (rest <= 0 && _workers > _min) {
							_workers--;
							return;
						}
						_idle++;
						try {
							ThreadPool.this.wait(Math.max(1, rest > 0 ? rest : IDLE_MS));
						} catch (InterruptedException e) {
							_idle--;
							_workers--;
							return;
						}
						_idle--;
					}
					r = _queue.removeFirst();
				}
				_work = r;
				try {
					r.run();
				} catch (Throwable err) {
					ToolUtilities.error("ThreadPool", "Task failed", err);
				} finally {
					_work = null;
				}
			}
		}
	}

	public synchronized void setMinSize(int min) {
		_min = Math.max(0, min);
	}

	public synchronized void setMaximumSize(int max) {
		_max = Math.max(1, max);
	}

	/** Queues the task; starts a worker when the queued tasks outnumber the idle workers and the maximum is not reached. */
	public synchronized void run(Runnable task) {
		_queue.add(new SimplePoolRunnable(task));
		if (_queue.size() > _idle && _workers < _max) {
			_workers++;
			new Worker().start();
		} else {
			notify();
		}
	}
}
