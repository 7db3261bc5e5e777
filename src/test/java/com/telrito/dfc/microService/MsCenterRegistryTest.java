/*
 * Starts an in-process ZooKeeper on a free loopback port and an in-memory H2 model database,
 * writes a centre configuration that points at that ZooKeeper, and then starts MsCenterMgr. The
 * tests register service entries and read them back in two ways: from the centre's entry map and
 * as stored model objects. startCentre must run before any test, and stopZooKeeper closes the
 * connection factory before the server. Both tests share the one centre, so each uses its own
 * service key.
 */
package com.telrito.dfc.microService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.MDMgrConn;

import modeldef.com.telrito.ms.MsRegEntry;

/**
 * Services registered through the centre (as dfcImpl.registService does), against a ZooKeeper run
 * from the served jar on 127.0.0.1 and the model database in memory; read back as the GUI's
 * registry table does (dfcImpl.getAllMsEntry).
 */
public class MsCenterRegistryTest {

	/**
	 * Kept for stopZooKeeper.
	 */
	static ServerCnxnFactory _factory;

	static ZooKeeperServer _zks;

	@BeforeClass
	public static void startCentre() throws Exception {
		// Port 0 asks the OS for a free port; the socket is closed again so that ZooKeeper can
		// bind that port.
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		File dir = Files.createTempDirectory("zk").toFile();
		// The same temp directory holds both snapshots and transaction logs; the tick time is 2000
		// ms.
		_zks = new ZooKeeperServer(dir, dir, 2000);
		_factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 20);
		_factory.startup(_zks);

		DBInitializer.initDB("org.h2.Driver", "jdbc:h2:mem:mscenter;DB_CLOSE_DELAY=-1", "sa", "", true);
		File conf = new File(dir, "MicroServiceCenter.conf");
		// The configuration turns on micro services and names the ZooKeeper address with the
		// chosen port and the centre host.
		Files.write(conf.toPath(), ("EnableMicroService=true\nzookeeper.address=127.0.0.1:" + port
				+ "\ncom.telrito.ms.center.host=127.0.0.1\n").getBytes(StandardCharsets.UTF_8));
		// The configuration file is read before initService.
		MsCenterConf.initConfigFile(conf.getPath());
		MsCenterMgr.getInstance().initService();
	}

	@AfterClass
	public static void stopZooKeeper() {
		_factory.shutdown();
		_zks.shutdown();
	}

	static MsRegEntryInfo entry(String cls, String impl) {
		MsRegEntryInfo info = new MsRegEntryInfo();
		// The key is the standard service name built from the class name.
		info.setServiceKey(MsType.getStandardServiceName(cls));
		info.setServiceLabel("Label of " + cls);
		info.setServiceImplement(impl);
		// Every entry starts with a single route, to agentA.
		info.getRouteTable().add(new MsRegAgentPath("agentA", null));
		return info;
	}

	/** A service registered at the centre is a registry object and a row of the registry table. */
	@Test
	public void registeredEntryIsReadBackLikeTheRegistryTable() throws Exception {
		MsCenterMgr.getInstance().registService(entry("demo.OrderService", "demo.OrderServiceImpl"), true, true);

		Map<String, MsRegEntryInfo> all = MsCenterMgr.getInstance().getAllEntryInfo();
		// Looked up by the same standard name that was used at registration.
		MsRegEntryInfo read = all.get(MsType.getStandardServiceName("demo.OrderService"));
		assertEquals("Label of demo.OrderService", read.getServiceLabel());
		assertEquals("demo.OrderServiceImpl", read.getServiceImplement());
		assertEquals("agentA", read.getRouteTable().get(0).getAgent());
		MDMgrConn conn = new MDMgrConn();
		try {
			// The registry row is fetched by the entry's RDN; its parent must be the registry
			// root.
			MsRegEntry mo = (MsRegEntry) conn.getMO(read.getRegRdn());
			assertEquals(read.getServiceKey(), mo.getServiceKey());
			assertEquals(MsCenterMgr.getInstance().getRegRoot().getRDN(), mo.getPDN());
		} finally {
			conn.close();
		}
	}

	/** Kept unless replaced; a replaced entry keeps its route unless rebuilt; agents and deletes. */
	@Test
	public void keepReplaceUnregistAndDelete() throws Exception {
		MsCenterMgr ctr = MsCenterMgr.getInstance();
		String key = MsType.getStandardServiceName("demo.Stock");
		ctr.registService(entry("demo.Stock", "v1"), true, true);
		// With the second argument false the earlier entry stays, as the v1 assertion shows.
		ctr.registService(entry("demo.Stock", "v2"), false, true);
		assertEquals("v1", ctr.getAllEntryInfo().get(key).getServiceImplement());

		ctr.unregistAgent(key, "agentA");
		MsRegEntryInfo v3 = entry("demo.Stock", "v3");
		// Registered with no routes and the third argument false; agentA, unregistered just
		// before, is then expected in the exclude list.
		v3.getRouteTable().clear();
		ctr.registService(v3, true, false);
		MsRegEntryInfo info = ctr.getAllEntryInfo().get(key);
		assertEquals("v3", info.getServiceImplement());
		assertTrue(info.getRouteTable().isEmpty());
		assertEquals("agentA", info.getExcludeAgents().get(0));

		// The RDN is kept before the delete so that the removal of the model object can be checked
		// afterwards.
		String rdn = info.getRegRdn();
		assertNotNull(rdn);
		ctr.deleteService(key);
		assertFalse(ctr.getAllEntryInfo().containsKey(key));
		assertFalse(ctr.isMoExist(rdn));
	}
}
