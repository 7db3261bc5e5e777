// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.debug;

import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.EventQ.GuiEventQ;
import com.telrito.common.util.MppContext;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.mvel2.RemoteDebug.DebugEvent;
import org.mvel2.RemoteDebug.MvelRemoteDebugHost;
import org.mvel2.RemoteDebug.MvelRemoteDebugHostIntf;
import org.mvel2.ast.LineLabel;

/**
 * The script breakpoints of this client (by source key and line) and its connection to a remote
 * debug host ({@link MvelRemoteDebugHost}). While connected, breakpoints set here are set on the
 * host too, and the host's events are polled and fired on {@link #getNotifyRcver()}'s queue.
 */
public class ClientDebugMgr {
	public static final long POLL_INTERVAL = 500L;

	private static ClientDebugMgr _instance;

	private final Map<String, Set<Integer>> _breakpoints = new TreeMap<String, Set<Integer>>();
	private final String _clientID = UUID.randomUUID().toString();
	private volatile boolean _isBreak = false;
	private String _host = "127.0.0.1";
	private int _port = MppContext.getInt("org.mvel.RemoteDebug.port", MvelRemoteDebugHost.DEFAULT_DEBUG_PORT); // the server's setting
	private MvelRemoteDebugHostIntf _rmtHost;
	private volatile boolean _connected = false;
	private NotifyRcver _rcver;
	private Thread _pollThread;

	public static synchronized ClientDebugMgr getInstance() {
		if (_instance == null)
			_instance = new ClientDebugMgr();
		return _instance;
	}

	// ---------------------------------------------------------------- breakpoints of this client

	public synchronized void registerBreakpoint(String source, int line) {
		Set<Integer> lines = _breakpoints.get(source);
		if (lines == null)
			_breakpoints.put(source, lines = new TreeSet<Integer>());
		lines.add(line);
		if (_connected) {
			try {
				getHost().addGlobalBreakpoint(source, line);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	public synchronized void removeBreakpoint(String source, int line) {
		Set<Integer> lines = _breakpoints.get(source);
		if (lines != null) {
			lines.remove(line);
			if (lines.isEmpty())
				_breakpoints.remove(source);
		}
		if (_connected) {
			try {
				getHost().removeGlobalBreakpoint(source, line);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	public synchronized boolean hasBreakpoint(String source, int line) {
		Set<Integer> lines = _breakpoints.get(source);
		return lines != null && lines.contains(line);
	}

	/** A copy of this client's breakpoints. */
	public synchronized Map<String, Set<Integer>> getBreakpoints() {
		Map<String, Set<Integer>> copy = new TreeMap<String, Set<Integer>>();
		for (Map.Entry<String, Set<Integer>> ent : _breakpoints.entrySet())
			copy.put(ent.getKey(), new TreeSet<Integer>(ent.getValue()));
		return copy;
	}

	/** Whether a local debug run is stopped at a line. */
	public boolean isBreak() {
		return _isBreak;
	}

	public void setBreak(boolean isBreak) {
		_isBreak = isBreak;
	}

	// ---------------------------------------------------------------- remote host

	public synchronized void setRmtDebugHost(String host) {
		_host = host;
	}

	public synchronized void setRmtDebugPort(int port) {
		_port = port;
	}

	/** Forgets the host connection; the next call looks the host up again. */
	public synchronized void resetRmiConnection() {
		_rmtHost = null;
	}

	protected synchronized MvelRemoteDebugHostIntf getHost() throws MalformedURLException, NotBoundException, RemoteException {
		if (_rmtHost == null)
			_rmtHost = (MvelRemoteDebugHostIntf) Naming.lookup("//" + _host + ":" + _port + "/" + MvelRemoteDebugHost.SERVICE_NAME);
		return _rmtHost;
	}

	/** Joins the host's global debugging, sends this client's breakpoints and starts polling its events. */
	public synchronized void startRemoteGlobalDebug() throws Exception {
		MvelRemoteDebugHostIntf host = getHost();
		host.startGlobalDebug(_clientID);
		for (Map.Entry<String, Set<Integer>> ent : _breakpoints.entrySet())
			for (Integer line : ent.getValue())
				host.addGlobalBreakpoint(ent.getKey(), line);
		_connected = true;
		if (_pollThread == null) {
			_pollThread = new Thread(this::pollLoop, "Remote debug events");
			_pollThread.setDaemon(true);
			_pollThread.start();
		}
	}

	/** Leaves the host's global debugging (scripts stopped there go on). */
	public void terminateDebugGlobal() {
		MvelRemoteDebugHostIntf host;
		synchronized (this) {
			_connected = false;
			host = _rmtHost;
		}
		if (host != null) {
			try {
				host.stopGlobalDebug(_clientID);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	public boolean isConnected() {
		return _connected;
	}

	/** Scripts are debugged on the remote host rather than locally. */
	public boolean isRemote() {
		return _connected;
	}

	private void pollLoop() {
		while (true) {
			try {
				Thread.sleep(POLL_INTERVAL);
				if (!_connected)
					continue;
				List<DebugEvent> lst = getHost().popEvents(_clientID);
				if (lst == null) { // the host forgot this client
					getHost().startGlobalDebug(_clientID);
					continue;
				}
				for (DebugEvent evt : lst)
					getNotifyRcver().getEventQ().fireAsyncEvent(evt.getCode(), evt.getArgs());
			} catch (InterruptedException exp) {
				return;
			} catch (Exception exp) {
				resetRmiConnection();
			}
		}
	}

	public Map<String, Set<Integer>> getGlobalBreakpoints() throws MalformedURLException, RemoteException, NotBoundException {
		return getHost().getGlobalBreakpoints();
	}

	public void removeGlobalBreakpoint(String source, int line) throws MalformedURLException, RemoteException, NotBoundException {
		synchronized (this) {
			Set<Integer> lines = _breakpoints.get(source);
			if (lines != null && lines.remove(line) && lines.isEmpty())
				_breakpoints.remove(source);
		}
		getHost().removeGlobalBreakpoint(source, line);
	}

	public void clearAllGlobalBreakpoints() throws MalformedURLException, RemoteException, NotBoundException {
		synchronized (this) {
			_breakpoints.clear();
		}
		getHost().clearAllGlobalBreakpoints();
	}

	public boolean isGlobalBreaking() throws MalformedURLException, RemoteException, NotBoundException {
		return _connected && getHost().isGlobalBreaking();
	}

	/** 0: go on; 1: stop at the next line of the stopped script. */
	public void resumeGlobal(int mode) throws RemoteException, MalformedURLException, NotBoundException {
		getHost().resumeGlobal(mode);
	}

	public RemoteHost getRemoteDebugHost() {
		return new RemoteHost();
	}

	public synchronized NotifyRcver getNotifyRcver() {
		if (_rcver == null)
			_rcver = new NotifyRcver();
		return _rcver;
	}

	/** This client's view of the remote host. */
	public class RemoteHost {
		/** The line the host's stopped script is at (no variables), or null. */
		public Frame getGlobalBreakFrame() throws MalformedURLException, RemoteException, NotBoundException {
			DebugEvent evt = getHost().getGlobalBreakInfo();
			if (evt == null)
				return null;
			return new Frame(new LineLabel((String) evt.getArgs()[0], (Integer) evt.getArgs()[1]), null, null);
		}
	}

	/** The queue the host's events are fired on, by {@link DebugEvent} code with the event's arguments. */
	public static class NotifyRcver {
		private final GuiEventQ _evtQ = new GuiEventQ("Remote Debug Events", true);

		public void addServerNotifyListener(String code, GuiEventListener lsnr) {
			_evtQ.addListener(code, lsnr);
		}

		public void removeListener(String code, GuiEventListener lsnr) {
			_evtQ.removeListener(code, lsnr);
		}

		public GuiEventQ getEventQ() {
			return _evtQ;
		}
	}
}
