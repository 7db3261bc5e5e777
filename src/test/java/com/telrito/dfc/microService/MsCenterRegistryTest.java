package com.telrito.dfc.microService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The centre's registry table against a ZooKeeper run from the served jar on 127.0.0.1.
 */
public class MsCenterRegistryTest {

	static ServerCnxnFactory _factory;

	static ZooKeeperServer _zks;

	static CuratorFramework _client;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		File dir = Files.createTempDirectory("zk").toFile();
		_zks = new ZooKeeperServer(dir, dir, 2000);
		_factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 20);
		_factory.startup(_zks);
		_client = ZkTool.blockUntilConnect("127.0.0.1:" + port, 30000);
	}

	@AfterClass
	public static void stopZooKeeper() {
		_client.close();
		_factory.shutdown();
		_zks.shutdown();
	}

	static MsRegEntryInfo entry(String key, String impl) {
		MsRegEntryInfo info = new MsRegEntryInfo();
		info.setServiceKey(key);
		info.setServiceLabel("Label of " + key);
		info.setServiceImplement(impl);
		info.getRouteTable().add(new MsRegAgentPath("agentA", null));
		return info;
	}

	/** An entry registered at the centre is read back as the registry table shows it. */
	@Test
	public void registeredEntryIsReadBackLikeTheRegistryTable() throws Exception {
		MsCenterRegistry reg = new MsCenterRegistry(_client);
		reg.regist(entry("demo.OrderService", "demo.OrderServiceImpl"), true);

		Map<String, MsRegEntryInfo> all = new MsCenterRegistry(_client).getAll();
		MsRegEntryInfo read = all.get("demo.OrderService");
		assertEquals("Label of demo.OrderService", read.getServiceLabel());
		assertEquals("demo.OrderServiceImpl", read.getServiceImplement());
		assertEquals("agentA", read.getRouteTable().get(0).getAgent());
		assertTrue(_client.checkExists().forPath(MsZkConst.getPath_Registry("demo.OrderService")) != null);
	}

	@Test
	public void overwriteUnregistAndDelete() throws Exception {
		MsCenterRegistry reg = new MsCenterRegistry(_client);
		reg.regist(entry("demo.Stock", "v1"), true);
		assertEquals("v1", reg.regist(entry("demo.Stock", "v2"), false).getServiceImplement());
		assertEquals("v1", reg.get("demo.Stock").getServiceImplement());
		reg.regist(entry("demo.Stock", "v2"), true);
		assertEquals("v2", reg.get("demo.Stock").getServiceImplement());

		reg.unregistAgent("demo.Stock", "agentA");
		MsRegEntryInfo info = reg.get("demo.Stock");
		assertTrue(info.getRouteTable().isEmpty());
		assertEquals("agentA", info.getExcludeAgents().get(0));

		reg.delete("demo.Stock");
		assertNull(reg.get("demo.Stock"));
	}
}
