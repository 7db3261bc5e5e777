/*
 * Keeps two registries keyed by client GUID: remote listeners called back over RMI, and pollers
 * whose queues clients fetch. unregistListener removes a client from both and unexports its
 * poller. fireNotification handles the pollers on the caller's thread, pruning stale ones as it
 * goes, then hands the listener callbacks to the sender thread.
 */
package com.telrito.common.util.EventNotify;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.telrito.client.util.CmnEvent.CmnEventIntf;

/**
 * Server side of the notifications: {@link #fireNotification} reaches every registered remote
 * listener (called back on one sender thread, in order) and queues the notification for every
 * poller. A listener that fails is dropped; a poller not polled for {@link #POLLER_TIMEOUT} ms
 * is dropped.
 */
public class EvtNotifySender {
	public static final long POLLER_TIMEOUT = 5 * 60 * 1000L;

	private static final EvtNotifySender _instance = new EvtNotifySender();

	/**
	 * Concurrent maps let fireNotification iterate and remove entries while other threads register
	 * or unregister.
	 */
	private final Map<String, RmtEventListener> _listeners = new ConcurrentHashMap<>();
	private final Map<String, Poller> _pollers = new ConcurrentHashMap<>();
	/**
	 * A single thread keeps the callbacks in firing order; as a daemon it does not keep the JVM
	 * alive.
	 */
	private final ExecutorService _sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "EvtNotifySender");
		t.setDaemon(true);
		return t;
	});

	public static EvtNotifySender getInstance() {
		return _instance;
	}

	public void registListener(RmtEventListener lsnr) throws RemoteException {
		_listeners.put(lsnr.getGUID(), lsnr);
	}

	public void unregistListener(String sGUID) {
		_listeners.remove(sGUID);
		Poller p = _pollers.remove(sGUID);
		if (p != null)
			p.unexport();
	}

	/** The poller of client {@code sGUID} (a new one, or the one it had). */
	public EvtPollerIntf registPoller(String sGUID) throws RemoteException {
		Poller p = _pollers.get(sGUID);
		if (p == null) {
			p = new Poller();
			_pollers.put(sGUID, p);
		}
		// Registering counts as a poll, so a returning client's timeout starts over.
		p.lastPoll = System.currentTimeMillis();
		return p;
	}

	public void fireNotification(CmnEventIntf evt) {
		fireNotification(evt.getKey(), evt.getParams());
	}

	public void fireNotification(String key, Object... args) {
		// Pollers queue this {key, args} pair, the shape that EvtPollerIntf.poll returns.
		Object[] evt = new Object[] { key, args };
		long now = System.currentTimeMillis();
		for (Iterator<Poller> it = _pollers.values().iterator(); it.hasNext();) {
			Poller p = it.next();
			// Example: a poller last polled 300001 ms ago exceeds POLLER_TIMEOUT (300000 ms), so
			// it is removed and unexported instead of being given the event.
			if (now - p.lastPoll > POLLER_TIMEOUT) {
				it.remove();
				p.unexport();
			} else {
				p.add(evt);
			}
		}
		if (_listeners.isEmpty())
			return;
		_sender.execute(() -> {
			for (Map.Entry<String, RmtEventListener> e : _listeners.entrySet()) {
				try {
					e.getValue().handleNotification(key, args);
				} catch (Throwable err) {
					// Any failure drops that listener; the client has to register again to get
					// further notifications.
					_listeners.remove(e.getKey());
				}
			}
		});
	}

	static class Poller extends UnicastRemoteObject implements EvtPollerIntf {
		private static final long serialVersionUID = 1L;
		private List<Object[]> _queue = new ArrayList<>();
		/**
		 * The time starts at creation, so a new poller gets the full timeout before it can be
		 * dropped.
		 */
		volatile long lastPoll = System.currentTimeMillis();

		Poller() throws RemoteException {
			super();
		}

		synchronized void add(Object[] evt) {
			_queue.add(evt);
		}

		public synchronized List<Object[]> poll() {
			lastPoll = System.currentTimeMillis();
			List<Object[]> ret = _queue;
			// The queue is swapped rather than cleared, so the returned list is not changed by
			// later adds.
			_queue = new ArrayList<>();
			return ret;
		}

		void unexport() {
			try {
				UnicastRemoteObject.unexportObject(this, true);
			} catch (Exception err) {
				// already unexported
			}
		}
	}
}
