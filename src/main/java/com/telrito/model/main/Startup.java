package com.telrito.model.main;

import com.telrito.common.intf.ServiceObjectFactoryImpl;
import com.telrito.sm_lm.common.SMAPIUtils;

/**
 * Starts the RMI side of the server.
 */
public class Startup {

	private Startup() {
	}

	/**
	 * Starts the RMI registry on the configured port (base.rmi.port) and binds the service
	 * factory in it, where the server's services are then put; the log-on session service is the
	 * first of them.
	 */
	public static void startRMIService_Q() throws Exception {
		ServiceObjectFactoryImpl.getInstance();
		SMAPIUtils.registRmiService();
	}
}
