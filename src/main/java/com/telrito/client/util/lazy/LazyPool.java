package com.telrito.client.util.lazy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects what is added and hands it in batches to {@link #handle(List)}: a batch is handled
 * {@code delay} ms after its first object was added, on the pool's own daemon thread, one batch
 * at a time. What is added meanwhile goes into the next batch.
 */
public abstract class LazyPool<T> {
	private final long _delay;
	private String _name;
	private int _priority = Thread.NORM_PRIORITY;
	private List<T> _pending = new ArrayList<>();
	private long _firstAdd = -1;
	private Thread _thread;

	public LazyPool(long delay) {
		this("LazyPool", delay);
	}

	public LazyPool(String name, long delay) {
		_name = name;
		_delay = delay;
	}

	/** Handles one batch, in the order the objects were added. */
	public abstract void handle(List<T> objects) throws Exception;

	public synchronized void add(T obj) {
		if (_pending.isEmpty())
			_firstAdd = System.currentTimeMillis();
		_pending.add(obj);
		start();
	}

	/** Adds all the objects, in their order, to the same batch. */
	public synchronized void add(Collection<? extends T> objs) {
		if (objs == null || objs.isEmpty())
			return;
		if (_pending.isEmpty())
			_firstAdd = System.currentTimeMillis();
		_pending.addAll(objs);
		start();
	}

	private void start() {
		if (_thread == null) {
			_thread = new Thread(this::loop, _name);
			_thread.setDaemon(true);
			_thread.setPriority(_priority);
			_thread.start();
		}
		notifyAll();
	}

	/** Objects waiting for their batch. */
	public synchronized int getSize() {
		return _pending.size();
	}

	public synchronized void setName(String name) {
		_name = name;
		if (_thread != null)
			_thread.setName(name);
	}

	public synchronized void setPriority(int priority) {
		_priority = priority;
		if (_thread != null)
			_thread.setPriority(priority);
	}

	private void loop() {
		while (true) {
			List<T> batch;
			synchronized (this) {
				try {
					while (true) {
						if (_pending.isEmpty()) {
							// the thread ends after a minute without work
							long t0 = System.currentTimeMillis();
							wait(60000L);
							if (_pending.isEmpty() && System.currentTimeMillis() - t0 >= 60000L) {
								_thread = null;
								return;
							}
							continue;
						}
						long left = _firstAdd + _delay - System.currentTimeMillis();
						if (left <= 0)
							break;
						wait(left);
					}
				} catch (InterruptedException err) {
					_thread = null;
					return;
				}
				batch = _pending;
				_pending = new ArrayList<>();
			}
			try {
				handle(batch);
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}
	}
}
