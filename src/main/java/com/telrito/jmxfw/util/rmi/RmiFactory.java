package com.telrito.jmxfw.util.rmi;

import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Exports, unexports and looks up RMI objects of this process.
 */
public class RmiFactory {

	private static final RmiFactory _me = new RmiFactory();

	/** Port remote objects are exported on; 0 lets the system choose. */
	private volatile int _exportPort = 0;

	public static RmiFactory getInstance() {
		return _me;
	}

	public int getExportPort() {
		return _exportPort;
	}

	public void setExportPort(int port) {
		_exportPort = Math.max(0, port);
	}

	/**
	 * Exports obj so that it can be called remotely (named after the JDK class it stands for).
	 */
	public Remote UnicastRemoteObject(Remote obj) throws RemoteException {
		return UnicastRemoteObject.exportObject(obj, _exportPort);
	}

	public boolean unexportObject(Remote obj, boolean force) throws NoSuchObjectException {
		return UnicastRemoteObject.unexportObject(obj, force);
	}

	/**
	 * @param url e.g. //127.0.0.1:10000/SYSMAN_RMI_SERVICE
	 */
	public Remote lookup(String url) throws Exception {
		return Naming.lookup(url);
	}

	/**
	 * Host of the client of the remote call running in this thread.
	 */
	public String getClientHost() throws ServerNotActiveException {
		return RemoteServer.getClientHost();
	}
}
