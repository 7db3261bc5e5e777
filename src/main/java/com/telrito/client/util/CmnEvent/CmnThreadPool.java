package com.telrito.client.util.CmnEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A pool of worker threads running {@link CmnRunnable}s. Waiting tasks are kept by priority
 * (higher first, first come first within a priority); at most {@code max} run at once (0: none
 * until the maximum is raised). Threads beyond {@code min} end after the keep-idle time.
 * Paused, no waiting task starts; shut down, the waiting tasks are dropped and new ones refused.
 */
public class CmnThreadPool {
	protected String _name;
	protected volatile int _min;
	protected volatile int _max;
	protected final boolean _daemon;
	protected volatile long _keepIdleTime = 60000L;
	protected volatile int _threadPriority = Thread.NORM_PRIORITY;
	protected final LinkedList<CmnRunnable> _waiting = new LinkedList<>();
	protected final List<ThreadWorker> _workers = new ArrayList<>();
	protected boolean _pause = false;
	protected boolean _shutdown = false;
	private int _sn = 0;

	public CmnThreadPool(String name) {
		this(name, 0, 10);
	}

	public CmnThreadPool(String name, int min, int max) {
		this(name, min, max, true);
	}

	/** @param daemon whether the pool's threads are daemon threads */
	public CmnThreadPool(String name, int min, int max, boolean daemon) {
		_name = name;
		_min = min;
		_max = max;
		_daemon = daemon;
	}

	/** A worker thread of the pool; it runs one task at a time. */
	public class ThreadWorker extends Thread {
		volatile CmnRunnable _curr;

		public ThreadWorker() {
			super(_name + "-" + (++_sn));
			setDaemon(_daemon);
			setPriority(_threadPriority);
		}

		public CmnRunnable getCurrentRunnable() {
			return _curr;
		}

		public void run() {
			CmnThreadPool.this.workerLoop(this);
		}
	}

	/** Makes the thread for a new worker; subclasses may adjust it. */
	public ThreadWorker createNewWorker() {
		return new ThreadWorker();
	}

	public void run(CmnRunnable runn) {
		synchronized (this) {
			if (_shutdown)
				return;
			runn._pool = this;
			int i = _waiting.size();
			while (i > 0 && _waiting.get(i - 1).getPriority() < runn.getPriority())
				i--;
			_waiting.add(i, runn);
			dispatch();
		}
	}

	/** Starts workers for the waiting tasks that may run now; call holding the lock. */
	protected void dispatch() {
		notifyAll();
		if (_pause || _shutdown)
			return;
		int idle = _workers.size() - getRunningCount();
		int startable = Math.min(_waiting.size(), _max - getRunningCount()) - idle;
		for (int i = 0; i < startable; i++) {
			ThreadWorker w = createNewWorker();
			_workers.add(w);
			w.start();
		}
	}

	void workerLoop(ThreadWorker w) {
		while (true) {
			CmnRunnable runn;
			synchronized (this) {
				long idleSince = System.currentTimeMillis();
				while (true) {
					if (!_workers.contains(w))
						return;
					if (!_pause && !_shutdown && !_waiting.isEmpty() && getRunningCount() < _max) {
						runn = _waiting.removeFirst();
						w._curr = runn;
						break;
					}
					long left = idleSince + _keepIdleTime - System.currentTimeMillis();
					if ((left <= 0 || _shutdown) && _workers.size() > (_shutdown ? 0 : _min)) {
						_workers.remove(w);
						return;
					}
					try {
						wait(left > 0 ? left : 1000L);
					} catch (InterruptedException err) {
						// a kill aimed at the previous task
					}
				}
			}
			Throwable error = null;
			try {
				w.setPriority(_threadPriority);
				runn.run();
			} catch (Throwable err) {
				error = err;
				if (!(err instanceof ThreadDeath))
					err.printStackTrace();
			} finally {
				afterRun(w, runn, error);
				Thread.interrupted();
			}
		}
	}

	/** Frees the worker of its task (if the worker still belongs to the pool). */
	protected void afterRun(ThreadWorker w, CmnRunnable runn, Throwable error) {
		synchronized (this) {
			if (w._curr == runn)
				w._curr = null;
			if (runn._pool == this)
				runn._pool = null;
			dispatch();
		}
	}

	public synchronized void setName(String name) {
		_name = name;
	}

	public int getMin() {
		return _min;
	}

	public synchronized void setMin(int min) {
		_min = min;
		notifyAll();
	}

	public int getMax() {
		return _max;
	}

	public synchronized void setMax(int max) {
		_max = max;
		dispatch();
	}

	public void setKeepIdleTime(long ms) {
		_keepIdleTime = ms;
	}

	/** The Java thread priority of the pool's threads. */
	public void setDefaultThreadPriority(int priority) {
		_threadPriority = priority;
	}

	public synchronized void setPause(boolean pause) {
		_pause = pause;
		dispatch();
	}

	/** Not shut down and allowed to run tasks (maximum above 0). */
	public synchronized boolean isRunning() {
		return !_shutdown && _max > 0;
	}

	/** Tasks are waiting or running. */
	public synchronized boolean isAlive() {
		return getTotalCount() > 0;
	}

	public synchronized int getAliveThreadCount() {
		return _workers.size();
	}

	public synchronized int getWaitingCount() {
		return _waiting.size();
	}

	public synchronized int getRunningCount() {
		int n = 0;
		for (ThreadWorker w : _workers)
			if (w._curr != null)
				n++;
		return n;
	}

	public synchronized int getTotalCount() {
		return getWaitingCount() + getRunningCount();
	}

	public synchronized List<CmnRunnable> getRunningRunnable() {
		List<CmnRunnable> ret = new ArrayList<>();
		for (ThreadWorker w : _workers)
			if (w._curr != null)
				ret.add(w._curr);
		return ret;
	}

	/** The running tasks, then the waiting ones. */
	public synchronized List<CmnRunnable> getAllRunnable() {
		List<CmnRunnable> ret = getRunningRunnable();
		ret.addAll(_waiting);
		return ret;
	}

	/** The waiting or running task of that key. */
	public synchronized CmnRunnable getRunnable(String key) {
		for (CmnRunnable r : getAllRunnable())
			if (key == null ? r.getKey() == null : key.equals(r.getKey()))
				return r;
		return null;
	}

	public synchronized boolean isRunnableWaitingOrRunning(String key) {
		return getRunnable(key) != null;
	}

	public synchronized boolean isRunnableRunning(String key) {
		for (CmnRunnable r : getRunningRunnable())
			if (key == null ? r.getKey() == null : key.equals(r.getKey()))
				return true;
		return false;
	}

	/** Removes all waiting tasks and returns them. */
	public synchronized List<CmnRunnable> clearAllWaiting() {
		List<CmnRunnable> ret = new ArrayList<>(_waiting);
		_waiting.clear();
		return ret;
	}

	protected synchronized ThreadWorker workerOf(CmnRunnable runn) {
		for (ThreadWorker w : _workers)
			if (w._curr == runn)
				return w;
		return null;
	}

	/** Removes the task if it waits; interrupts its thread if it runs. */
	public synchronized boolean killRunnable(CmnRunnable runn) {
		if (_waiting.remove(runn))
			return true;
		ThreadWorker w = workerOf(runn);
		if (w == null)
			return false;
		w.interrupt();
		return true;
	}

	public synchronized boolean killRunnable(String key) {
		CmnRunnable r = getRunnable(key);
		return r != null && killRunnable(r);
	}

	/**
	 * Kills the task; if it still runs after a second, its thread is dropped from the pool (and
	 * stopped where the JVM allows) and replaced.
	 */
	@SuppressWarnings("deprecation")
	public boolean forceKillRunnable(CmnRunnable runn) {
		ThreadWorker w;
		synchronized (this) {
			if (!killRunnable(runn))
				return false;
			w = workerOf(runn);
		}
		if (w == null)
			return true;
		try {
			w.join(1000L);
		} catch (InterruptedException err) {
			Thread.currentThread().interrupt();
		}
		synchronized (this) {
			if (w._curr != runn)
				return true;
			_workers.remove(w);
			w._curr = null;
			dispatch();
		}
		try {
			w.stop();
		} catch (Throwable err) {
			// not supported by this JVM: the thread is left to end by itself
		}
		return true;
	}

	/** Drops the waiting tasks and refuses new ones; running tasks go on. */
	public synchronized void shutdown() {
		_shutdown = true;
		_waiting.clear();
		notifyAll();
	}

	/** As {@link #shutdown()}; with force, the running tasks are interrupted too. */
	public synchronized void shutdown(boolean force) {
		shutdown();
		if (force)
			for (ThreadWorker w : _workers)
				if (w._curr != null)
					w.interrupt();
	}

	/** The snapshot that {@link CmnRunnable#getPoolInfo()} returns. */
	synchronized CmnThreadPoolInfo getInfo(CmnRunnable runn) {
		return new CmnThreadPoolInfo(getLabel(), _max, getRunningCount(), _waiting.size(), _waiting.indexOf(runn));
	}

	protected String getLabel() {
		return _name;
	}

	protected synchronized boolean removeWaiting(String key) {
		boolean ret = false;
		for (Iterator<CmnRunnable> it = _waiting.iterator(); it.hasNext();) {
			CmnRunnable r = it.next();
			if (key == null ? r.getKey() == null : key.equals(r.getKey())) {
				it.remove();
				ret = true;
			}
		}
		return ret;
	}

	public synchronized String toString() {
		return _name + " [running " + getRunningCount() + ", waiting " + _waiting.size() + ", max " + _max + "]";
	}
}
