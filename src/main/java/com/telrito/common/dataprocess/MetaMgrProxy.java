package com.telrito.common.dataprocess;

import com.telrito.common.dataprocess.impl.MetaMgrImpl;

import java.rmi.RemoteException;

/**
 * The MetaMgr to use in this process: the local one on the server, or the server's one that an
 * agent reaches through the invoker it sets.
 */
public class MetaMgrProxy {

	/** Supplies the MetaMgr of the server. */
	public interface WorkerInvoker {
		MetaMgrIntf getMetaMgr() throws RemoteException;
	}

	private static volatile WorkerInvoker _invoker = null;

	public static void setWorkerInvoker(WorkerInvoker invoker) {
		_invoker = invoker;
	}

	public static MetaMgrIntf getMetaMgr() throws RemoteException {
		WorkerInvoker inv = _invoker;
		return inv == null ? MetaMgrImpl.getInstance() : inv.getMetaMgr();
	}
}
