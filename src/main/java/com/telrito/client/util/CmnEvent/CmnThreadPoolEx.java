package com.telrito.client.util.CmnEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.telrito.common.util.TimeoutException;

/**
 * A {@link CmnThreadPool} for queues of asynchronous tasks: a {@link CmnRunnableEx} keeps its
 * worker (and its place among the running tasks) after {@code run()} returned, until its end is
 * processed or it is removed with {@link #removeRunnable}. A shut down pool can be started again.
 */
public class CmnThreadPoolEx extends CmnThreadPool {
	private volatile String _label;

	public CmnThreadPoolEx(String name, int min, int max) {
		super(name, min, max);
	}

	public void setLabel(String label) {
		_label = label;
	}

	protected String getLabel() {
		return _label != null ? _label : _name;
	}

	/**
	 * A {@link CmnRunnableEx} gets the error its {@code run()} threw; else its worker polls it about
	 * every second (outside the lock: the check may ask a remote job) until it reports its end
	 * processed or is removed.
	 */
	@Override
	protected void afterRun(ThreadWorker w, CmnRunnable runn, Throwable error) {
		if (runn instanceof CmnRunnableEx) {
			CmnRunnableEx ex = (CmnRunnableEx) runn;
			if (error != null)
				ex.checkAndProcessOver(error);
			while (error == null && !ex._released && w._curr == runn && !Thread.currentThread().isInterrupted()
					&& !ex.checkAndProcessOver(null)) {
				synchronized (this) {
					try {
						if (!ex._released && w._curr == runn)
							wait(1000L);
					} catch (InterruptedException err) {
						break;
					}
				}
			}
		}
		super.afterRun(w, runn, error);
	}

	/** Removes a waiting task, or frees the place of a running one. */
	public synchronized boolean removeRunnable(CmnRunnable runn) {
		if (_waiting.remove(runn))
			return true;
		if (workerOf(runn) == null)
			return false;
		if (runn instanceof CmnRunnableEx)
			((CmnRunnableEx) runn)._released = true;
		notifyAll();
		return true;
	}

	public synchronized boolean removeRunnable(String key) {
		boolean ret = removeWaiting(key);
		for (CmnRunnable r : getRunningRunnable())
			if (key == null ? r.getKey() == null : key.equals(r.getKey()))
				ret |= removeRunnable(r);
		return ret;
	}

	public synchronized boolean isRunnableRunning(CmnRunnable runn) {
		return workerOf(runn) != null;
	}

	/** Orders the waiting tasks again after priorities changed. */
	public synchronized void resortWaiting() {
		List<CmnRunnable> lst = new ArrayList<>(_waiting);
		Collections.sort(lst, Comparator.comparingInt(CmnRunnable::getPriority).reversed());
		_waiting.clear();
		_waiting.addAll(lst);
	}

	public synchronized List<ThreadWorker> getRunningWorker() {
		List<ThreadWorker> ret = new ArrayList<>();
		for (ThreadWorker w : _workers)
			if (w._curr != null)
				ret.add(w);
		return ret;
	}

	/** Accepts tasks again after a shutdown. */
	public synchronized void start() {
		_shutdown = false;
		dispatch();
	}

	/** Shuts down and waits up to {@code timeout} ms for the running tasks to end. */
	public void shutdownAndWait(long timeout) throws TimeoutException {
		shutdown();
		long end = System.currentTimeMillis() + timeout;
		synchronized (this) {
			while (getRunningCount() > 0) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new TimeoutException("Timeout waiting for pool " + getLabel() + " to stop");
				try {
					wait(Math.min(left, 200L));
				} catch (InterruptedException err) {
					Thread.currentThread().interrupt();
					throw new TimeoutException("Interrupted waiting for pool " + getLabel());
				}
			}
		}
	}
}
