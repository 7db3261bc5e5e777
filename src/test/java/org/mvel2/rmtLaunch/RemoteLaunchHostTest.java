package org.mvel2.rmtLaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telrito.client.util.CmnEvent.CmnEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteLaunchHostTest {

	@BeforeClass
	public static void localRmi() {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
	}

	static RmtLaunchPackage pkg(String script, Object... vars) {
		DebugEnvFactory env = new DebugEnvFactory();
		for (int i = 0; i < vars.length; i += 2)
			env.getStaticVars().put((String) vars[i], vars[i + 1]);
		return new RmtLaunchPackage("launchSrc", script, env);
	}

	/** Polls until the launch ends; returns the event keys with trace texts, as a client sees them. */
	static List<String> pollAll(RmtLaunchPollerIntf poller) throws Exception {
		List<String> seen = new ArrayList<String>();
		long end = System.currentTimeMillis() + 10000;
		boolean alive;
		do {
			alive = poller.gui_isAlive();
			for (CmnEvent evt : poller.gui_popAllEvents())
				seen.add("EVT_TRACE".equals(evt.getKey()) ? "trace:" + evt.getString(0) : evt.getKey());
			Thread.sleep(20);
		} while (alive && System.currentTimeMillis() < end);
		return seen;
	}

	/** A launched script runs on its own thread; the poller hands its events to the client in order, then the result. */
	@Test(timeout = 20000)
	public void launchReportsEventsInOrder() throws Exception {
		RmtLaunchPollerIntf poller = RemoteLaunchHost.executeRemoteLauncher(pkg("trace('a' + x);\ntrace('b');\nx * 2", "x", 21), null);
		assertEquals(List.of("EVT_ON_RUNNING", "EVT_ON_BEGIN_RUNNING", "trace:a21", "trace:b", "EVT_RETURN_RESULT", "EVT_ON_STOP"), pollAll(poller));
		assertEquals(42, poller.gui_getResult());
		assertEquals(0, RemoteLaunchHost.getRunningCount());
	}

	/** A failing script ends the launch with the error as its result; a terminate request interrupts a running one. */
	@Test(timeout = 20000)
	public void failureAndTerminate() throws Exception {
		RmtLaunchPollerIntf poller = RemoteLaunchHost.executeRemoteLauncher(pkg("a = null;\na.length()"), null);
		List<String> seen = pollAll(poller);
		assertEquals("EVT_ON_STOP", seen.get(seen.size() - 1));
		assertTrue(poller.gui_getResult() instanceof Throwable);

		poller = RemoteLaunchHost.executeRemoteLauncher(pkg("trace('start');\nThread.sleep(60000);\n1"), null);
		while (poller.gui_popAllEvents().isEmpty())
			Thread.sleep(20);
		assertEquals(1, RemoteLaunchHost.getRunningCount());
		Thread.sleep(100);
		poller.gui_tryTerminate();
		pollAll(poller);
		assertFalse(poller.gui_isAlive());
		assertTrue(String.valueOf(poller.gui_getResult()), poller.gui_getResult() instanceof Throwable);
	}

	/** A null result after an error (as a debug thread's finally sets it) keeps the error; a value no stream can carry becomes its text. */
	@Test
	public void resultRules() throws Exception {
		RmtLaunchPollerImpl poller = new RmtLaunchPollerImpl();
		Exception err = new Exception("boom");
		poller.setResult(err);
		poller.setResult(null);
		assertSame(err, poller.gui_getResult());
		assertEquals(1, poller.gui_popAllEvents().size());
		poller.setResult(new Object() {
			@Override
			public String toString() {
				return "plain";
			}
		});
		assertEquals("plain", poller.gui_getResult());
	}
}
