package com.telrito.common.util.EventNotify;

import java.awt.Component;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.UUID;

import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.EventQ.GuiEventQ;

/**
 * Client side of the server notifications. Each notification {key, args} becomes a GUI event
 * with that key and those parameters on the receiver's own event queue, so listeners added by
 * key (a {@link GuiEventListener}, or a component and the name of its method) get it. The server
 * reaches the receiver through its remote listener (reverse RMI) or through the poller that the
 * {@link EvtNotifySrvConnecter} returns, which a daemon thread polls.
 */
public class EvtNotifyReceiver {
	public static final long POLL_INTERVAL = 1000L;

	private static EvtNotifyReceiver _instance;

	private final String _guid = UUID.randomUUID().toString();
	private final GuiEventQ _evtQ = new GuiEventQ("Server Events", true);
	private EvtNotifySrvConnecter _connecter;
	private volatile EvtPollerIntf _poller;
	private RmtListener _rmtListener;
	private volatile boolean _closed = false;
	private Thread _pollThread;

	public static synchronized EvtNotifyReceiver getInstance() {
		if (_instance == null)
			_instance = new EvtNotifyReceiver();
		return _instance;
	}

	/** Drops the receiver and its server connection; the next getInstance() makes a new one. */
	public static synchronized void reset() {
		if (_instance != null)
			_instance.close();
		_instance = null;
	}

	public String getMyGUID() {
		return _guid;
	}

	public void setServerConnecter(EvtNotifySrvConnecter connecter) {
		_connecter = connecter;
	}

	/** Registers with the server through the connecter; false when that fails. */
	public synchronized boolean isServerConnected() {
		if (_connecter == null)
			return false;
		try {
			_poller = _connecter.registToServer();
		} catch (Throwable err) {
			err.printStackTrace();
			return false;
		}
		if (_poller != null && _pollThread == null) {
			_pollThread = new Thread(this::pollLoop, "EvtNotifyReceiver-Poller");
			_pollThread.setDaemon(true);
			_pollThread.start();
		}
		return true;
	}

	/** The listener to register on the server for reverse RMI (exported on first use). */
	public synchronized RmtEventListener getEventRmtListener() throws RemoteException {
		if (_rmtListener == null) {
			_rmtListener = new RmtListener();
			UnicastRemoteObject.exportObject(_rmtListener, 0);
		}
		return _rmtListener;
	}

	public void addServerNotifyListener(String key, GuiEventListener lsnr) {
		_evtQ.addListener(key, lsnr);
	}

	/** {@code cmp}'s public method {@code sFunction(GuiEvent)} is called with each notification. */
	public void addServerNotifyListener(String key, Component cmp, String sFunction) {
		_evtQ.addListener(key, cmp, sFunction);
	}

	public void removeListener(String key, GuiEventListener lsnr) {
		_evtQ.removeListener(key, lsnr);
	}

	public void removeListenerOfComponent(Component cmp) {
		_evtQ.removeListenerOfComponent(cmp);
	}

	/** Hands one notification to the listeners of its key. */
	void dispatch(String key, Object[] args) {
		if (!_closed)
			_evtQ.fireAsyncEvent(key, args == null ? new Object[0] : args);
	}

	private void pollLoop() {
		while (!_closed) {
			try {
				Thread.sleep(POLL_INTERVAL);
				EvtPollerIntf poller = _poller;
				if (poller == null)
					continue;
				for (Object[] evt : poller.poll())
					dispatch((String) evt[0], (Object[]) evt[1]);
			} catch (InterruptedException err) {
				return;
			} catch (RemoteException err) {
				// server restarted or unreachable: register again on the next round
				try {
					_poller = _connecter.registToServer();
				} catch (Throwable err2) {
					_poller = null;
				}
			}
		}
	}

	private void close() {
		_closed = true;
		if (_pollThread != null)
			_pollThread.interrupt();
		if (_rmtListener != null) {
			try {
				UnicastRemoteObject.unexportObject(_rmtListener, true);
			} catch (Exception err) {
				// not exported
			}
		}
	}

	class RmtListener implements RmtEventListener {
		public String getGUID() {
			return _guid;
		}

		public void handleNotification(String key, Object[] args) {
			dispatch(key, args);
		}
	}
}
