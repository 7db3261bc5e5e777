package com.telrito.model.main;

import com.telrito.common.intf.ServiceObjectFactoryImpl;

/**
 * Starts the RMI side of the server.
 */
public class Startup {

	private Startup() {
	}

	/**
	 * Starts the RMI registry on the configured port (base.rmi.port) and binds the service
	 * factory in it, where the server's services are then put.
	 */
	public static void startRMIService_Q() throws Exception {
		ServiceObjectFactoryImpl.getInstance();
	}
}
