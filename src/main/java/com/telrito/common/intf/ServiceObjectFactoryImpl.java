package com.telrito.common.intf;

import com.telrito.common.util.MppContext;
import com.telrito.jmxfw.Main;
import com.telrito.jmxfw.util.rmi.RmiFactory;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds itself in the RMI registry of this process under a name and hands out the services put
 * into it. The last one built is the instance of the process.
 */
public class ServiceObjectFactoryImpl implements ServiceObjectFactory {

	public static final String DEFAULT_BIND_NAME = "SYSMAN_RMI_SERVICE";

	private static ServiceObjectFactoryImpl _inst = null;

	private final ConcurrentHashMap<String, Remote> _services = new ConcurrentHashMap<String, Remote>();

	/**
	 * Exports this object and binds it as bindName in the registry on port (created here when this
	 * process has none on it yet).
	 */
	public ServiceObjectFactoryImpl(int port, String bindName) throws Exception {
		RmiFactory.getInstance().UnicastRemoteObject(this);
		Main.getRegistry(port).rebind(bindName, this);
		synchronized (ServiceObjectFactoryImpl.class) {
			_inst = this;
		}
	}

	/**
	 * The factory of this process; built on the configured RMI port when none was built yet.
	 */
	public static synchronized ServiceObjectFactoryImpl getInstance() {
		if (_inst == null) {
			try {
				new ServiceObjectFactoryImpl(MppContext.getRmiPort(), DEFAULT_BIND_NAME);
			} catch (Exception exp) {
				throw new RuntimeException("Failed to start RMI service factory", exp);
			}
		}
		return _inst;
	}

	public void putService(String serviceName, Remote service) {
		_services.put(serviceName, service);
	}

	@Override
	public Remote getService(String serviceName) throws RemoteException {
		return serviceName == null ? null : _services.get(serviceName);
	}
}
