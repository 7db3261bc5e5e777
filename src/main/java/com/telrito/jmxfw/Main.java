package com.telrito.jmxfw;

import com.telrito.common.util.MppContext;
import com.telrito.jmxfw.util.rmi.RmiFactory;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.PropertyConfigurator;

/**
 * Process bootstrap helpers: the RMI registry and the log settings.
 */
public class Main {

	public static final String LOG_CONFIG = "conf/log4j.properties";

	private static final Map<Integer, Registry> _registries = new HashMap<Integer, Registry>();

	/**
	 * Starts the registry on the configured RMI port (base.rmi.port, objects on
	 * base.rmi.restrictPort, time-out base.rmi.timeout).
	 */
	public static void startRMIService() throws Exception {
		startRMIService(MppContext.getRmiPort(), MppContext.getInt("base.rmi.restrictPort", 0), MppContext.getRmiTimeout());
	}

	/**
	 * Creates the RMI registry on port; remote objects are exported on restrictPort (0: any
	 * port); timeout (ms, 0 or less: the JDK default) bounds the wait for a remote answer.
	 */
	public static void startRMIService(int port, int restrictPort, long timeout) throws Exception {
		if (timeout > 0) {
			System.setProperty("sun.rmi.transport.tcp.responseTimeout", "" + timeout);
		}
		RmiFactory.getInstance().setExportPort(restrictPort);
		getRegistry(port);
	}

	/**
	 * The registry this process runs on port, created on first use.
	 */
	public static synchronized Registry getRegistry(int port) throws RemoteException {
		Registry reg = _registries.get(port);
		if (reg == null) {
			reg = LocateRegistry.createRegistry(port);
			_registries.put(port, reg);
		}
		return reg;
	}

	/**
	 * Loads conf/log4j.properties when it is there.
	 */
	public static void initLogConfig() throws Exception {
		File fl = new File(LOG_CONFIG);
		if (fl.isFile()) {
			PropertyConfigurator.configure(fl.getAbsolutePath());
		}
	}
}
