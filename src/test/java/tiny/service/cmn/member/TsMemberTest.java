/*
 * Tests the tiny-service member against a fake chief and servant. cluster() answers TsChiefIntf
 * and TsClusterIntf calls through a dynamic proxy, and both are published with a real Greet on
 * this process's CRpc port. This process's URI is therefore the chief, the only servant and the
 * only loaded provider. startMember configures and starts the member once for the class, and each
 * test polls TsMemberCache until the periodic syncs have filled it. deadUri, on a port nothing
 * binds, stands for a provider that cannot be reached.
 */
package tiny.service.cmn.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telrito.common.util.MppContext;
import com.telrito.nio.crpc.CRpcServer;
import com.telrito.nio.crpc.NioService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tiny.service.cmn.ClusterLoadingData;
import tiny.service.cmn.TsAgentReport;
import tiny.service.cmn.TsChiefIntf;
import tiny.service.cmn.TsClusterIntf;
import tiny.service.cmn.TsConst;
import tiny.service.cmn.TsHelper;
import tiny.service.cmn.TsHelperOp;
import tiny.service.cmn.TsOption;
import tiny.service.cmn.TsRegEntryInfo;
import tiny.service.cmn.TsRegistryTable;
import tiny.service.error.TsNoValidProviderException;
import tiny.service.md.TsAgentDo;

/**
 * A member as dfcApp.tryStartTinyService starts it: it learns the servants from the chief, reports
 * its status to a servant and routes tiny-service calls to the providers the servant names. The
 * chief and the servant are published on this process's CRpc port.
 */
public class TsMemberTest {

	public interface GreetIntf {
		String greet(String who) throws Exception;
	}

	public static class Greet implements GreetIntf {
		public String greet(String who) {
			return "hello " + who;
		}
	}

	/** Registered for a member that does not listen. */
	public interface DeadIntf {
		String ping() throws Exception;
	}

	/**
	 * The URI of this process's CRpc port. It is returned as the only servant and as the code of
	 * the only loaded agent.
	 */
	static String uri;

	/**
	 * Built from a port that was free when picked and is never bound here, so calls to it fail to
	 * connect.
	 */
	static String deadUri;

	/**
	 * Collects the reports sent to the fake servant, in arrival order.
	 */
	static final LinkedBlockingQueue<TsAgentReport> reports = new LinkedBlockingQueue<TsAgentReport>();

	static int freePort() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	/** A chief or servant answering the calls a member makes. */
	static Object cluster(Class<?> intf) {
		// One handler serves both interfaces and matches calls by method name only.
		return Proxy.newProxyInstance(TsMemberTest.class.getClassLoader(), new Class<?>[] { intf }, (p, m, args) -> {
			switch (m.getName()) {
			case "getServantList":
				return Collections.singletonList(uri);
			case "reportAgentStatus":
				reports.add((TsAgentReport) args[0]);
				return null;
			case "getRegistryTable":
				TsRegEntryInfo ent = new TsRegEntryInfo();
				ent.setServiceName(DeadIntf.class.getName());
				ent.getAgents().add(deadUri);
				TsRegistryTable tbl = new TsRegistryTable();
				tbl.setTimeTag(1);
				tbl.put(ent.getServiceName(), ent);
				// args[0] is compared with the table's time tag, 1. If they are equal the call
				// returns null; otherwise it returns the table, whose one entry puts DeadIntf on
				// deadUri.
				return (Long) args[0] == 1 ? null : tbl;
			case "getClusterLoading":
				// Reports one agent, uri, at loading 1 with a fresh report time, so the member
				// sees this process as loaded.
				TsAgentDo agt = new TsAgentDo().setLoading(1).setLastReportTime(System.currentTimeMillis());
				agt.setCode(uri);
				return new ClusterLoadingData(Collections.singletonList(agt));
			default:
				// Any other method gets a default for its return type: 0 for long, false for
				// boolean, null otherwise.
				return m.getReturnType() == long.class ? Long.valueOf(0) : m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	@BeforeClass
	public static void startMember() throws Exception {
		MppContext.init("conf/base.conf");
		// The NIO service must be running before uri is built, because the URI uses the port
		// CRpcServer reports.
		assertTrue(NioService.getInstance().startNioService(freePort()));
		uri = "ws://127.0.0.1:" + CRpcServer.getNioPort();
		deadUri = "ws://127.0.0.1:" + freePort();
		MppContext.setString(TsConst.CONF_CHIEF_URI, uri);
		MppContext.setString(TsConst.CONF_MY_URI, uri);
		// The servant-list sync runs every 600000 ms, ten minutes, so it stays as first fetched.
		// The other syncs run every 100 ms so they land well inside the tests' 10-second waits.
		MppContext.setString(TsConst.CONF_MEMBER_SYNC_SERVANT_INTERVAL, "600000");
		MppContext.setString(TsConst.CONF_MEMBER_SYNC_LOADING_INTERVAL, "100");
		MppContext.setString(TsConst.CONF_MEMBER_REPORT_INTERVAL, "100");
		MppContext.setString(TsConst.CONF_MEMBER_SYNC_REG_TABLE_INTERVAL, "100");
		CRpcServer.registService(TsChiefIntf.class, cluster(TsChiefIntf.class));
		CRpcServer.registService(TsClusterIntf.class, cluster(TsClusterIntf.class));
		CRpcServer.registService(GreetIntf.class, new Greet());
		// The member starts only after the services it calls have been published.
		TsMember.get().startService();
	}

	@AfterClass
	public static void dropServantCache() {
		new File(TsConst.CONF_FILE_SERVANT_LIST).delete();
	}

	/** The member reports itself to the servant the chief named, and a call reaches a provider. */
	@Test
	public void memberReportsAndRoutesCalls() throws Exception {
		assertTrue(TsHelper.isMemberStarted());
		// poll returns null if no report arrives within 10 seconds, and the next line then fails.
		TsAgentReport rpt = reports.poll(10, TimeUnit.SECONDS);
		assertEquals(uri, rpt.getAgentCode());
		long end = System.currentTimeMillis() + 10000;
		// A call can only be routed once the loading figure from the fake servant's
		// getClusterLoading is cached.
		while (TsMemberCache.get().getPhyLoading(uri) == null && System.currentTimeMillis() < end)
			Thread.sleep(50);
		GreetIntf greet = TsMember.get().openService(GreetIntf.class, new TsOption());
		assertEquals("hello member", greet.greet("member"));
	}

	/** A service registered only on a member that cannot be reached fails, naming the one tried. */
	@Test
	public void unreachableRegisteredProviderFails() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// DeadIntf's entry arrives only through the registry-table sync, so the test waits for it
		// before calling.
		while (TsMemberCache.get().getRegistryEntry(DeadIntf.class.getName()) == null && System.currentTimeMillis() < end)
			Thread.sleep(50);
		TsOption opt = new TsOption();
		opt.setRetryTime(0);
		try {
			TsMember.get().openService(DeadIntf.class, opt).ping();
			fail("no provider");
		} catch (TsNoValidProviderException exp) {
			assertTrue(exp.getMessage(), exp.getMessage().contains(deadUri));
		}
		// The failed call has also left deadUri marked unhealthy in the member cache.
		assertTrue(TsMemberCache.get().isUnhealth(deadUri));
	}

	/** Interface keys: "service::Interface", split at the last separator. */
	@Test
	public void interfaceKeys() {
		// Keys join service and interface with "::". An empty service gives an empty key.
		// Splitting uses the last "::", so "a::b::C" gives "a::b" and "C". A valid key needs text
		// on both sides.
		assertEquals("a::b::C", TsHelperOp.getInterfaceKey("a::b", "C"));
		assertEquals("", TsHelperOp.getInterfaceKey("", "C"));
		assertEquals("a::b", TsHelperOp.getServiceOfInterface("a::b::C"));
		assertEquals("C", TsHelperOp.getInterfaceOfKey("a::b::C"));
		assertTrue(TsHelperOp.isInterfaceKey("s::I"));
		assertTrue(!TsHelperOp.isInterfaceKey("::I") && !TsHelperOp.isInterfaceKey("s::"));
	}
}
