package com.telrito.client.util.CmnEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import com.telrito.common.util.TimeoutException;

/**
 * An asynchronous event queue: {@link #fireEvent} queues an event, and after {@link #start()} a
 * fixed number of handler threads pass each event to the listeners of its key. Paused, the
 * queue keeps its events.
 */
public class CmnEventQ {
	private final String _name;
	private final int _threads;
	private final LinkedBlockingDeque<CmnEventIntf> _queue = new LinkedBlockingDeque<>();
	private final Map<String, List<CmnEventListener>> _listeners = new ConcurrentHashMap<>();
	private final List<Thread> _workers = new ArrayList<>();
	private volatile boolean _pause = false;
	private volatile boolean _shutdown = false;

	public CmnEventQ(String name, int threads) {
		_name = name;
		_threads = Math.max(1, threads);
	}

	public void addListener(String key, CmnEventListener lsnr) {
		_listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(lsnr);
	}

	/**
	 * Queues the event. A queue that was shut down (the queue of a stopped flow that is kept and
	 * used again) starts its handler threads again.
	 */
	public void fireEvent(CmnEventIntf evt) throws InterruptedException {
		_queue.put(evt);
		if (_shutdown)
			start();
	}

	/** Starts the handler threads (once). */
	public synchronized void start() {
		_shutdown = false;
		if (!_workers.isEmpty())
			return;
		for (int i = 0; i < _threads; i++) {
			Thread t = new Thread(this::loop, _name + "-" + i);
			t.setDaemon(true);
			_workers.add(t);
			t.start();
		}
	}

	public void setPause(boolean pause) {
		_pause = pause;
	}

	public int getEventCount() {
		return _queue.size();
	}

	public List<CmnEventIntf> getAllWaitingEvents() {
		return new ArrayList<>(_queue);
	}

	public void clearAllEvents() {
		_queue.clear();
	}

	/** Stops the handler threads, waiting for them up to {@code timeout} ms. */
	public void shutdown(long timeout) throws TimeoutException {
		List<Thread> lst;
		synchronized (this) {
			_shutdown = true;
			lst = new ArrayList<>(_workers);
			_workers.clear();
		}
		for (Thread t : lst)
			t.interrupt();
		long end = System.currentTimeMillis() + timeout;
		for (Thread t : lst) {
			try {
				t.join(Math.max(1L, end - System.currentTimeMillis()));
			} catch (InterruptedException err) {
				Thread.currentThread().interrupt();
				return;
			}
			if (t.isAlive())
				throw new TimeoutException("Timeout stopping event queue " + _name);
		}
	}

	private synchronized boolean isWorker() {
		return _workers.contains(Thread.currentThread());
	}

	private void loop() {
		while (!_shutdown && isWorker()) {
			try {
				if (_pause) {
					Thread.sleep(100L);
					continue;
				}
				CmnEventIntf evt = _queue.poll(500L, TimeUnit.MILLISECONDS);
				if (evt == null)
					continue;
				List<CmnEventListener> lst = _listeners.get(evt.getKey());
				if (lst == null)
					continue;
				for (CmnEventListener l : lst) {
					try {
						if (l.handleEvent(evt))
							break;
					} catch (Throwable err) {
						err.printStackTrace();
					}
				}
			} catch (InterruptedException err) {
				if (_shutdown)
					return;
			}
		}
	}
}
