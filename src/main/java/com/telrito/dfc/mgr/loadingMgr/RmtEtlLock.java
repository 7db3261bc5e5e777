/*
 * A lock holder exported over RMI that names a lock and ties its validity to an ETL RPC. It stays
 * valid while that RPC is running and is neither terminated nor terminating.
 */
package com.telrito.dfc.mgr.loadingMgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.jmxfw.util.rmi.RmiFactory;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

public class RmtEtlLock extends RemoteObject implements RmtLock {
	private static final long serialVersionUID = -5394118264271750349L;
	String _lockName = null;
	ETLRpcImpl _rpc = null;

	public RmtEtlLock(String lockName, ETLRpcImpl rpc) throws RemoteException {
		super();
		// The object is exported before its name is set, so an empty name still throws only after
		// export.
		RmiFactory.getInstance().UnicastRemoteObject(this);
		setLockName(lockName);
		setRPC(rpc);
	}

	/**
	 * Returns the lock name as the single parameter.
	 */
	public Serializable[] getParams() {
		return new String[] { getLockName() };
	}

	@Override
	public boolean checkValid() throws RemoteException {
		if (_rpc != null) {
			// Example: running with no termination flags gives true; not running, or terminated,
			// or terminating gives false.
			return !(_rpc.isTerminated() || _rpc.isTryTerminate() || !_rpc.isRunning());
		}
		// With no RPC attached, the holder counts as always valid.
		return true;
	}


	protected void setRPC(ETLRpcImpl rpc) {
		_rpc = rpc;
	}

	@Override
	public synchronized String getLockName() {
		return _lockName;
	}

	public synchronized void setLockName(String lockName) {
		// Rejects an empty name; a lock must always have a usable key.
		if (ToolUtilities.isStringEmpty(lockName)) {
			throw new RuntimeException("Lock object can not be null");
		}
		this._lockName = lockName;
	}
}
