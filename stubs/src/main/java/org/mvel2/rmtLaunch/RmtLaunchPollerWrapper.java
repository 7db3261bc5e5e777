// Stand-in written for this project over the served org.mvel:mvel2:2.0.19 (the project's MVEL fork adds this class).
package org.mvel2.rmtLaunch;

import com.telrito.client.util.CmnEvent.CmnEvent;
import com.telrito.gardian.AgentSysInfo;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

/** A poller exported by the server in front of an agent's poller, so clients reach the launch through the server. */
public class RmtLaunchPollerWrapper extends UnicastRemoteObject implements RmtLaunchPollerIntf {
	private static final long serialVersionUID = 1L;

	private final RmtLaunchPollerIntf _real;

	public RmtLaunchPollerWrapper(RmtLaunchPollerIntf real) throws RemoteException {
		super();
		_real = real;
	}

	@Override
	public boolean gui_isAlive() throws RemoteException {
		return _real.gui_isAlive();
	}

	@Override
	public List<CmnEvent> gui_popAllEvents() throws RemoteException {
		return _real.gui_popAllEvents();
	}

	@Override
	public Object gui_getResult() throws RemoteException {
		return _real.gui_getResult();
	}

	@Override
	public void gui_tryTerminate() throws RemoteException {
		_real.gui_tryTerminate();
	}

	@Override
	public void gui_tryForceTerminate() throws RemoteException {
		_real.gui_tryForceTerminate();
	}

	@Override
	public AgentSysInfo gui_getRunEnvInfo() throws RemoteException {
		return _real.gui_getRunEnvInfo();
	}

	@Override
	public void setRunEnvInfo(AgentSysInfo info) throws RemoteException {
		_real.setRunEnvInfo(info);
	}
}
