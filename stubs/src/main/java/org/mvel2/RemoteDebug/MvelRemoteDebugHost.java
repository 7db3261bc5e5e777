// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.RemoteDebug;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.mvel2.debug.Frame;

/**
 * The global debugger of the scripts run in this JVM, driven by clients over RMI (registry at the
 * debug port, name {@link #SERVICE_NAME}). While at least one client debugs, a script line with a
 * global breakpoint stops its thread until a client resumes it (0 go on, 1 stop at the thread's next
 * line); one script at a time is stopped. Clients poll the host's {@link DebugEvent}s; a client
 * that has not polled for {@link #CLIENT_TIMEOUT} ms counts as gone.
 */
public class MvelRemoteDebugHost extends UnicastRemoteObject implements MvelRemoteDebugHostIntf {
	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_DEBUG_PORT = 10099;
	public static final String SERVICE_NAME = "MVEL_REMOTE_DEBUG_HOST";
	public static final long CLIENT_TIMEOUT = 60 * 1000L;

	private static MvelRemoteDebugHost _instance;

	private final Map<String, Set<Integer>> _breakpoints = new TreeMap<String, Set<Integer>>();
	private final Map<String, List<DebugEvent>> _clients = new HashMap<String, List<DebugEvent>>();
	private final Map<String, Long> _lastPoll = new HashMap<String, Long>();
	private DebugEvent _breakInfo;
	private Thread _breakThread;
	private Thread _stepThread;
	private int _resumeMode = -1;
	private volatile boolean _active;

	protected MvelRemoteDebugHost() throws RemoteException {
		super();
	}

	/** Creates the host (once) and binds it in the RMI registry at the port, creating the registry if needed. */
	public static synchronized MvelRemoteDebugHost initInstance(int port) throws RemoteException {
		if (_instance == null) {
			MvelRemoteDebugHost host = new MvelRemoteDebugHost();
			Registry reg;
			try {
				reg = LocateRegistry.createRegistry(port);
			} catch (RemoteException exp) {
				reg = LocateRegistry.getRegistry(port);
			}
			reg.rebind(SERVICE_NAME, host);
			_instance = host;
		}
		return _instance;
	}

	/** The host of this JVM, null before {@link #initInstance(int)}. */
	public static synchronized MvelRemoteDebugHost getInstance() {
		return _instance;
	}

	@Override
	public synchronized void startGlobalDebug(String clientID) {
		if (!_clients.containsKey(clientID))
			_clients.put(clientID, new ArrayList<DebugEvent>());
		_lastPoll.put(clientID, System.currentTimeMillis());
		_active = true;
	}

	@Override
	public synchronized void stopGlobalDebug(String clientID) {
		_clients.remove(clientID);
		_lastPoll.remove(clientID);
		_active = !_clients.isEmpty();
		if (!_active)
			releaseAll();
	}

	@Override
	public synchronized List<DebugEvent> popEvents(String clientID) {
		List<DebugEvent> lst = _clients.get(clientID);
		if (lst == null)
			return null;
		_lastPoll.put(clientID, System.currentTimeMillis());
		List<DebugEvent> ret = new ArrayList<DebugEvent>(lst);
		lst.clear();
		return ret;
	}

	/** True while a client debugs; drops clients that stopped polling. */
	public synchronized boolean isDebugging() {
		long now = System.currentTimeMillis();
		for (String id : new ArrayList<String>(_clients.keySet()))
			if (now - _lastPoll.get(id) > CLIENT_TIMEOUT)
				stopGlobalDebug(id);
		return !_clients.isEmpty();
	}

	protected synchronized void fire(DebugEvent evt) {
		for (List<DebugEvent> lst : _clients.values())
			lst.add(evt);
	}

	@Override
	public synchronized Map<String, Set<Integer>> getGlobalBreakpoints() {
		Map<String, Set<Integer>> copy = new TreeMap<String, Set<Integer>>();
		for (Map.Entry<String, Set<Integer>> ent : _breakpoints.entrySet())
			copy.put(ent.getKey(), new TreeSet<Integer>(ent.getValue()));
		return copy;
	}

	@Override
	public synchronized void addGlobalBreakpoint(String source, int line) {
		Set<Integer> lines = _breakpoints.get(source);
		if (lines == null)
			_breakpoints.put(source, lines = new TreeSet<Integer>());
		if (lines.add(line))
			fire(new DebugEvent(DebugEvent.DEBUG_CODE_ADD_GLOBAL_BREAKPOINT, source, line));
	}

	@Override
	public synchronized void removeGlobalBreakpoint(String source, int line) {
		Set<Integer> lines = _breakpoints.get(source);
		if (lines != null && lines.remove(line)) {
			if (lines.isEmpty())
				_breakpoints.remove(source);
			fire(new DebugEvent(DebugEvent.DEBUG_CODE_REMOVE_GLOBAL_BREAKPOINT, source, line));
		}
	}

	@Override
	public synchronized void clearAllGlobalBreakpoints() {
		_breakpoints.clear();
		fire(new DebugEvent(DebugEvent.DEBUG_CODE_CLEARALL_GLOBAL_BREAKPOINT));
	}

	public synchronized boolean hasGlobalBreakpoint(String source, int line) {
		Set<Integer> lines = _breakpoints.get(source);
		return lines != null && lines.contains(line);
	}

	@Override
	public synchronized boolean isGlobalBreaking() {
		return _breakInfo != null;
	}

	@Override
	public synchronized DebugEvent getGlobalBreakInfo() {
		return _breakInfo;
	}

	@Override
	public synchronized void resumeGlobal(int mode) {
		if (_breakInfo == null)
			return;
		_resumeMode = mode;
		notifyAll();
	}

	/** Lets every stopped or stepping script go on. */
	protected synchronized void releaseAll() {
		_stepThread = null;
		if (_breakInfo != null) {
			_resumeMode = 0;
			notifyAll();
		}
	}

	/**
	 * Called by the running script at each line: stops the thread while debugging if the line has a
	 * global breakpoint or the thread steps, until resumed. An interrupt of the thread resumes it.
	 */
	public void onLine(Frame frame) {
		if (_active)
			checkLine(frame);
	}

	protected synchronized void checkLine(Frame frame) {
		Thread me = Thread.currentThread();
		String source = frame.getSourceName();
		int line = frame.getLineNumber();
		if ((_stepThread != me && !hasGlobalBreakpoint(source, line)) || !isDebugging())
			return;
		try {
			while (_breakInfo != null)
				wait(500);
			_breakThread = me;
			_breakInfo = new DebugEvent(DebugEvent.DEBUG_CODE_GLOBAL_ON_BREAK, source, line);
			_resumeMode = -1;
			fire(_breakInfo);
			while (_resumeMode < 0) {
				wait(500);
				if (!isDebugging())
					_resumeMode = 0;
			}
		} catch (InterruptedException exp) {
			me.interrupt();
			_resumeMode = 0;
		} finally {
			if (_breakThread == me) {
				_stepThread = _resumeMode == 1 ? me : null;
				_breakInfo = null;
				_breakThread = null;
				fire(new DebugEvent(DebugEvent.DEBUG_CODE_GLOBAL_ON_RESUME, source, line));
				notifyAll();
			}
		}
	}
}
