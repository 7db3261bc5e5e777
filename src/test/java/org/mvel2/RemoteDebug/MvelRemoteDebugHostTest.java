package org.mvel2.RemoteDebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.mvel2.LJava;
import org.mvel2.ParserContext;
import org.mvel2.debug.ClientDebugMgr;
import org.mvel2.debug.Frame;

public class MvelRemoteDebugHostTest {

	/**
	 * Checks cond every 20 ms and throws an AssertionError once 10 seconds have passed.
	 */
	static void waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * Writes the host's current break frame as source:line, the same form the event listener
	 * records.
	 */
	static String breakAt(ClientDebugMgr mgr) throws Exception {
		Frame frm = mgr.getRemoteDebugHost().getGlobalBreakFrame();
		return frm.getSourceName() + ":" + frm.getLineNumber();
	}

	/** A client sets a breakpoint over RMI; a script run in the host's JVM stops there, steps to its next line and goes on. */
	@Test(timeout = 30000)
	public void breakStepAndResume() throws Exception {
		// Makes the RMI stubs carry the loopback address, so the client reaches the host in this
		// JVM.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		int port;
		// Binding port 0 and closing the socket leaves a port that was free a moment ago for the
		// host to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		MvelRemoteDebugHost.initInstance(port);

		ClientDebugMgr mgr = ClientDebugMgr.getInstance();
		mgr.setRmtDebugHost("127.0.0.1");
		mgr.setRmtDebugPort(port);
		mgr.resetRmiConnection();
		mgr.registerBreakpoint("dbgSrc", 2);
		mgr.startRemoteGlobalDebug();
		final List<String> events = new CopyOnWriteArrayList<String>();
		mgr.getNotifyRcver().addServerNotifyListener(DebugEvent.DEBUG_CODE_GLOBAL_ON_BREAK, new GuiEventListener() {
			@Override
			public boolean handleEvent(GuiEvent evt) {
				events.add(evt.getString(0) + ":" + evt.getInt(1));
				return false;
			}
		});
		// Breakpoints are kept per source name, with their lines in a sorted set.
		assertEquals(Map.of("dbgSrc", new TreeSet<Integer>(Set.of(2))), mgr.getGlobalBreakpoints());

		final Object[] result = new Object[1];
		Thread run = new Thread(() -> {
			ParserContext ctx = new ParserContext();
			ctx.setSourceFile("dbgSrc");
			// The source file must be "dbgSrc" for the breakpoint to match. The last argument
			// supplies no variable map.
			result[0] = LJava.executeExpression(LJava.compileExpression_WithoutOptimize("a = 1;\nb = a + 1;\nc = b + 1;\nc", ctx), null);
		});
		run.start();

		waitFor(mgr::isGlobalBreaking);
		assertEquals("dbgSrc:2", breakAt(mgr));
		mgr.resumeGlobal(1);
		waitFor(() -> mgr.isGlobalBreaking() && breakAt(mgr).equals("dbgSrc:3"));
		mgr.resumeGlobal(0);
		run.join(10000);
		// a=1, b=2, c=3, and the closing expression c is the value returned.
		assertEquals(3, result[0]);
		// Notifications may trail the run, so the test waits for both before comparing their
		// order.
		waitFor(() -> events.size() == 2);
		assertEquals(List.of("dbgSrc:2", "dbgSrc:3"), events);

		mgr.terminateDebugGlobal();
		assertFalse(mgr.isConnected());
	}
}
