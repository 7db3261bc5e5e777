/*
 * Runs CRpc remote calls end to end over the loopback address. Class setup starts the NIO service
 * on a free port if it is not already running, starts the distributed cache, and registers a Probe
 * service. Each test then opens a fresh client proxy through open and calls it. Probe gives the
 * server side something to observe: the caller's address, a delay for timeouts, and a thrown
 * exception. The tests cover proxied cache writes, exception rethrow, per-proxy timeout and error
 * handler, and connecting to a port nobody listens on.
 */
package com.telrito.nio.crpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telrito.common.nio.CNioConnectionException;
import com.telrito.dfc.mgr.disCache.DCacheIntf;
import com.telrito.dfc.mgr.disCache.DCacheService;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

public class CRpcServiceTest {

	public interface ProbeIntf {
		String whoCalls() throws Exception;

		String slowEcho(String text, long sleepMs) throws Exception;

		void fail(String msg) throws Exception;
	}

	public static class Probe implements ProbeIntf {
		public String whoCalls() {
			// Concatenating with "" turns a null address into the text "null" instead of throwing,
			// so the test's contains check fails rather than erroring.
			return "" + CRpcServer.getCurrentRemoteAddress();
		}

		public String slowEcho(String text, long sleepMs) throws Exception {
			Thread.sleep(sleepMs);
			return text;
		}

		public void fail(String msg) throws Exception {
			throw new IllegalStateException(msg);
		}
	}

	/**
	 * Holds the port the tests connect to, taken from the running service, not from the socket
	 * probe below.
	 */
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		if (!NioService.getInstance().isStarted()) {
			try (ServerSocket ss = new ServerSocket(0)) {
				port = ss.getLocalPort();
			}
			assertTrue(NioService.getInstance().startNioService(port));
		}
		// Read back from CRpcServer so that a service started by an earlier test class is reached
		// on its own port.
		port = CRpcServer.getNioPort();
		DCacheService.getInstance().start();
		CRpcServer.registService(ProbeIntf.class, new Probe());
	}

	static Object open(Class<?> intf) throws Exception {
		CRpcClient client = CRpcClientFactory.getInstance().connectClient("127.0.0.1", port, 5000);
		return new CRpcAdapter().openService(client, intf);
	}

	/** The distributed cache service published on CRpc is written and read through a client proxy. */
	@Test
	public void callsPublishedServiceThroughProxy() throws Exception {
		DCacheIntf intf = (DCacheIntf) open(DCacheIntf.class);
		intf.ping();
		long tag = intf.putDCacheValue("crpcTest", "k1", "v1");
		// The tag returned by the write must be the one the server now reports for the cache name
		// "crpcTest".
		assertEquals(Long.valueOf(tag), intf.peekAllCacheTag().get("crpcTest"));
		assertEquals("v1", intf.loadFullCache("crpcTest").getValue("k1"));
		// Reads the server-side service directly, showing that the proxied write reached the real
		// cache.
		assertEquals("v1", DCacheService.getInstance().checkStarted().getValue("crpcTest", "k1"));
	}

	@Test
	public void serviceSeesCallerAddress() throws Exception {
		assertTrue(((ProbeIntf) open(ProbeIntf.class)).whoCalls().contains("127.0.0.1"));
	}

	@Test
	public void remoteExceptionIsRethrown() throws Exception {
		try {
			((ProbeIntf) open(ProbeIntf.class)).fail("boom");
			fail();
		} catch (IllegalStateException exp) {
			assertEquals("boom", exp.getMessage());
		}
	}

	@Test
	public void callTimesOutAndErrorHandlerGetsIt() throws Exception {
		ProbeIntf intf = (ProbeIntf) open(ProbeIntf.class);
		// A 200 ms limit against a 2000 ms server sleep forces the call to give up.
		CRpcAdapter.setRpcTimeout(intf, 200);
		try {
			intf.slowEcho("x", 2000);
			fail();
		} catch (CRpcTimeoutException exp) {
			assertTrue(CRpcUtil.isRemoteUnhealthyException(exp));
		}
		final Throwable[] seen = new Throwable[1];
		// The handler's return value replaces the exception as the call's result; a one-element
		// array is used because the lambda can only capture effectively final locals.
		CRpcAdapter.setErrorHandler(intf, err -> {
			seen[0] = err;
			return "handled";
		});
		assertEquals("handled", intf.slowEcho("x", 2000));
		assertTrue(seen[0] instanceof CRpcTimeoutException);
		// With the limit raised, a 10 ms call returns its own result, so the handler is used only
		// when a call fails.
		CRpcAdapter.setRpcTimeout(intf, 5000);
		assertEquals("y", intf.slowEcho("y", 10));
	}

	@Test
	public void unreachableServerIsConnectionError() throws Exception {
		int free;
		// Binding and closing port 0 yields a port with no listener, so the connect below must
		// fail.
		try (ServerSocket ss = new ServerSocket(0)) {
			free = ss.getLocalPort();
		}
		try {
			CRpcClientFactory.getInstance().connectClient("127.0.0.1", free, 2000);
			fail();
		} catch (CNioConnectionException exp) {
			assertTrue(CRpcUtil.isRemoteUnhealthyException(exp));
		}
	}
}
