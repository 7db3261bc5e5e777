/*
 * Starts an RMI registry on a free port and puts the process-control service into a factory bound
 * to it. It then looks the service up by name through ClientObjectFactory. The server runs in this
 * JVM, so the remote process id equals this JVM's pid, and an unknown name yields null.
 */
package com.telrito.common.intf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.project.gui.common.ClientObjectFactory;
import com.telrito.jmxfw.Main;
import com.telrito.jmxfw.ProcessControl.ProcessControlImpl;
import com.telrito.jmxfw.ProcessControl.ProcessControlIntf;

import java.net.ServerSocket;

import org.junit.Test;

public class ServiceObjectFactoryImplTest {

	/** A service put into the factory is looked up by name from a client over RMI. */
	@Test
	public void clientLooksUpServiceThroughRmi() throws Exception {
		int port;
		// Binding port 0 lets the system choose a free port; the socket closes before RMI binds
		// it.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		Main.startRMIService(port, 0, 0);
		ServiceObjectFactoryImpl factory = new ServiceObjectFactoryImpl(port, "SYSMAN_RMI_SERVICE");
		factory.putService("SERVICE_PROCESS_CONTROL", ProcessControlImpl.getInstance());

		ClientObjectFactory client = ClientObjectFactory.getInstance("127.0.0.1", "" + port);
		ProcessControlIntf ctrl = (ProcessControlIntf) client.getService("SERVICE_PROCESS_CONTROL");
		assertEquals(ProcessHandle.current().pid(), ctrl.getProcessID());
		assertNull(client.getService("NO_SUCH_SERVICE"));
	}
}
