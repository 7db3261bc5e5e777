/*
 * Publishes an Echo on this process's CRpc port and seeds the member cache's loading map directly:
 * a dead URI at loading 0 and the live one at 5. A tiny-service proxy call then succeeds and the
 * dead URI ends up marked unhealthy. Together these show the proxy tried the lower-loaded member
 * first and fell back to the next one.
 */
package tiny.service.cmn.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telrito.nio.crpc.CRpcServer;
import com.telrito.nio.crpc.NioService;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import tiny.service.cmn.TsOption;

public class TsRpcProxyCallerTest {

	public interface EchoIntf {
		String echo(String text) throws Exception;
	}

	public static class Echo implements EchoIntf {
		public String echo(String text) {
			return "echo " + text;
		}
	}

	static String uri;

	static int freePort() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	@BeforeClass
	public static void startMember() throws Exception {
		// Another test in the same JVM may already have started NIO, so it is started only when it
		// is not running.
		if (!NioService.getInstance().isStarted())
			assertTrue(NioService.getInstance().startNioService(freePort()));
		CRpcServer.registService(EchoIntf.class, new Echo());
		uri = "ws://127.0.0.1:" + CRpcServer.getNioPort();
	}

	/**
	 * A tiny-service proxy calls the least loaded member; one that cannot be reached is marked
	 * unhealthy and the next one serves the call.
	 */
	@Test
	public void proxyCallsLeastLoadedReachableMember() throws Exception {
		String dead = "ws://127.0.0.1:" + freePort();
		TsMemberCache.get().getLoadingMap().put(dead, 0);
		TsMemberCache.get().getLoadingMap().put(uri, 5);

		EchoIntf intf = TsRpcAdapter.get().openTinyService(EchoIntf.class, new TsOption());
		assertEquals("echo hi", intf.echo("hi"));
		assertTrue(TsMemberCache.get().isUnhealth(dead));
	}
}
