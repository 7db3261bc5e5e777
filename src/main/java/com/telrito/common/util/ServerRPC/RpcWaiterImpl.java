package com.telrito.common.util.ServerRPC;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/** A waiter exported for RMI; {@link #waitSignal} returns at the next signal or after the timeout. */
public class RpcWaiterImpl extends UnicastRemoteObject implements RPCWaiterIntf {
	private static final long serialVersionUID = 1L;

	private String _status;
	private long _signals = 0;

	public RpcWaiterImpl() throws RemoteException {
		super();
	}

	public synchronized void notifySignal(String sStatus, RpcResult result) throws RemoteException {
		_status = sStatus;
		_signals++;
		notifyAll();
	}

	public synchronized String getStatus() {
		return _status;
	}

	/** Waits up to {@code timeout} ms for a signal; true when one came. */
	public synchronized boolean waitSignal(long timeout) throws InterruptedException {
		long n = _signals;
		long end = System.currentTimeMillis() + timeout;
		while (_signals == n) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			wait(left);
		}
		return true;
	}

	public void destroyThis(boolean force) {
		try {
			UnicastRemoteObject.unexportObject(this, force);
		} catch (Exception err) {
			// not exported
		}
	}
}
