package com.project.gui.common;

import com.telrito.common.intf.ServiceObjectFactory;
import com.telrito.jmxfw.util.rmi.RmiFactory;

import java.rmi.Remote;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client side of the RMI service factory of a server ({@code //ip:port/SYSMAN_RMI_SERVICE}); one
 * shared instance per address, or isolated ones.
 */
public class ClientObjectFactory {

	public static final String FACTORY_NAME = "SYSMAN_RMI_SERVICE";

	private static final ConcurrentHashMap<String, ClientObjectFactory> _shared = new ConcurrentHashMap<String, ClientObjectFactory>();

	private final String _url;

	private volatile ServiceObjectFactory _factory;

	protected ClientObjectFactory(String ip, String port) {
		this._url = "//" + ip + ":" + port + "/" + FACTORY_NAME;
	}

	/**
	 * The shared factory of ip:port; it connects now when it was not connected yet.
	 */
	public static ClientObjectFactory getInstance(String ip, String port) throws Exception {
		String key = ip + ":" + port;
		ClientObjectFactory fac = _shared.get(key);
		if (fac == null) {
			fac = new ClientObjectFactory(ip, port);
			fac.connect();
			ClientObjectFactory old = _shared.putIfAbsent(key, fac);
			if (old != null)
				fac = old;
		}
		return fac;
	}

	/**
	 * A factory of its own, connected now, that no other caller shares.
	 */
	public static ClientObjectFactory newIsolatedInstance(String ip, String port) throws Exception {
		ClientObjectFactory fac = new ClientObjectFactory(ip, port);
		fac.connect();
		return fac;
	}

	protected synchronized ServiceObjectFactory connect() throws Exception {
		if (_factory == null) {
			_factory = (ServiceObjectFactory) RmiFactory.getInstance().lookup(_url);
		}
		return _factory;
	}

	/**
	 * The remote service of this name; a failed call looks the factory up again once.
	 */
	public Remote getService(String serviceName) throws Exception {
		try {
			return connect().getService(serviceName);
		} catch (java.rmi.RemoteException exp) {
			destroyService();
			return connect().getService(serviceName);
		}
	}

	/**
	 * Drops the connection; the next getService looks the factory up again.
	 */
	public synchronized void destroyService() {
		_factory = null;
	}
}
