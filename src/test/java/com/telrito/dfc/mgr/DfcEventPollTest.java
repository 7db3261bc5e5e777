package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.util.List;

import org.junit.Test;

import com.project.gui.common.ClientObjectFactory;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.EventNotify.EvtPollerIntf;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.jmxfw.Main;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.env.EnvVariable;

/**
 * Server events as a client without reverse RMI gets them: it logs on over RMI, registers a
 * poller, and each poll brings the notifications the managers fired since the last one.
 */
public class DfcEventPollTest {

	@Test
	public void clientPollsServerEvents() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:evtpoll;DB_CLOSE_DELAY=-1");
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		MppContext.setString("base.rmi.port", String.valueOf(port));
		DBInitializer.initDB(false);
		Main.startRMIService(port, 0, 0);
		dfcApp.initRMI();

		dfcIntf client = (dfcIntf) ClientObjectFactory.getInstance("127.0.0.1", String.valueOf(port))
				.getService("SERVICE_NAME_DFC_INTF");
		EvtPollerIntf poller = client.registPoller("client-1");
		assertEquals(0, poller.poll().size());

		client.createEnv("dev", "the dev env");
		EnvVariable var = new EnvVariable();
		var.setName("host");
		var.setValue("127.0.0.1");
		client.saveEnvVar("dev", var);
		List<Object[]> got = poller.poll();
		Object[] last = got.get(got.size() - 1);
		assertEquals(AllSrvEvents.ENV_VAR_UPDATED, last[0]);
		assertEquals("host", ((Object[]) last[1])[2]);
		assertEquals("dev", ((Object[]) last[1])[3]);
		assertEquals(0, poller.poll().size()); // a poll empties the queue

		client.unregistListener("client-1");
		try {
			poller.poll();
			fail("the poller outlived its client");
		} catch (NoSuchObjectException expected) {
			// unexported with the client
		}
	}
}
