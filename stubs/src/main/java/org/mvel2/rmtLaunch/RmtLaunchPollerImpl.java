// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.rmtLaunch;

import com.telrito.client.util.CmnEvent.CmnEvent;
import com.telrito.gardian.AgentSysInfo;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import org.mvel2.TraceListener;
import org.mvel2.debug.RmtDebugClientListener;

/**
 * The host side of a launch: the running code reports to it (as trace and client listener), it
 * queues the reports as events, and the client polls them over RMI. Alive from creation until
 * {@link #setAlive(boolean) setAlive(false)}. What the code prints comes as trace too, through
 * {@link TraceSystemOut}.
 */
public class RmtLaunchPollerImpl extends UnicastRemoteObject implements RmtLaunchPollerIntf, TraceListener, RmtDebugClientListener {
	private static final long serialVersionUID = 1L;

	public static final String EVT_ON_RUNNING = "EVT_ON_RUNNING";
	public static final String EVT_ON_BEGIN_RUNNING = "EVT_ON_BEGIN_RUNNING";
	public static final String EVT_TRACE = "EVT_TRACE";
	public static final String EVT_RETURN_RESULT = "EVT_RETURN_RESULT";
	public static final String EVT_ON_STOP = "EVT_ON_STOP";

	private final List<CmnEvent> _events = new ArrayList<CmnEvent>();
	private volatile boolean _alive = true;
	private volatile Object _result;
	private volatile AgentSysInfo _runEnvInfo;
	private volatile long _mainThreadID = -1;
	protected volatile boolean _isGuiWantTerminate = false;
	protected volatile boolean _isGuiForceTerminate = false;

	public RmtLaunchPollerImpl() throws RemoteException {
		super();
		TraceSystemOut.install(); // what the launched code prints reaches this poller too
	}

	protected void addEvent(String key, Object... params) {
		synchronized (_events) {
			_events.add(new CmnEvent(key, params));
		}
	}

	@Override
	public List<CmnEvent> gui_popAllEvents() throws RemoteException {
		synchronized (_events) {
			List<CmnEvent> lst = new ArrayList<CmnEvent>(_events);
			_events.clear();
			return lst;
		}
	}

	@Override
	public boolean gui_isAlive() throws RemoteException {
		return _alive;
	}

	public void setAlive(boolean alive) {
		_alive = alive;
	}

	@Override
	public Object gui_getResult() throws RemoteException {
		return _result;
	}

	/**
	 * Keeps a non-null result (a value that cannot be serialized as its text) and queues it as
	 * EVT_RETURN_RESULT; null leaves an earlier result in place.
	 */
	public void setResult(Object result) {
		if (result == null)
			return;
		if (!(result instanceof Serializable))
			result = String.valueOf(result);
		_result = result;
		addEvent(EVT_RETURN_RESULT, result);
	}

	@Override
	public void returnResult(Object result) throws RemoteException {
		setResult(result);
	}

	@Override
	public void trace(String sMsg) throws RemoteException {
		addEvent(EVT_TRACE, sMsg);
	}

	@Override
	public void OnRunning() throws RemoteException {
		addEvent(EVT_ON_RUNNING);
	}

	@Override
	public void OnBeginRunning() throws RemoteException {
		addEvent(EVT_ON_BEGIN_RUNNING);
	}

	@Override
	public void OnStop() throws RemoteException {
		addEvent(EVT_ON_STOP);
	}

	/** Records the request and interrupts the main thread, if one is set. */
	@Override
	public void gui_tryTerminate() throws RemoteException {
		_isGuiWantTerminate = true;
		interruptMainThread();
	}

	@Override
	public void gui_tryForceTerminate() throws RemoteException {
		_isGuiForceTerminate = true;
		interruptMainThread();
	}

	protected void interruptMainThread() {
		Thread thr = getMainThread();
		if (thr != null)
			thr.interrupt();
	}

	public boolean isGuiTryTerminate() {
		return _isGuiWantTerminate;
	}

	public boolean isGuiForceTerminate() {
		return _isGuiForceTerminate;
	}

	@Override
	public AgentSysInfo gui_getRunEnvInfo() throws RemoteException {
		return _runEnvInfo;
	}

	@Override
	public void setRunEnvInfo(AgentSysInfo info) {
		_runEnvInfo = info;
	}

	/** The id of the thread that runs the launched code. */
	public void setMainThreadID(long id) {
		_mainThreadID = id;
	}

	public long getMainThreadID() {
		return _mainThreadID;
	}

	/** The live thread of {@link #getMainThreadID()}, or null. */
	public Thread getMainThread() {
		long id = _mainThreadID;
		if (id < 0)
			return null;
		for (Thread thr : Thread.getAllStackTraces().keySet())
			if (thr.getId() == id)
				return thr;
		return null;
	}
}
