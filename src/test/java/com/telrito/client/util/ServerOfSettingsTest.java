package com.telrito.client.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;

/**
 * A program started on its own (JPluginAgentMgr's plugin checks, the data simulators) reaches the
 * server named by com.telrito.server.ip.list and com.telrito.server.rmi.port.
 */
public class ServerOfSettingsTest {

	@Test
	public void standaloneProgramReachesTheServerOfTheSettings() throws Exception {
		int port = LogonDriver.startServer("serversettings");
		System.setProperty("com.telrito.server.ip.list", "127.0.0.1");
		System.setProperty("com.telrito.server.rmi.port", String.valueOf(port));
		// the simulators' probe call; JPluginAgentMgr.getIntf asks dfcutil.getDfcIntf the same way
		dfcutil.getDfcIntf().getServerAgentProportion();
		assertEquals(port, CNClientUtil.getRMIPort());
	}
}
