package com.telrito.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.server.ServerConfig;
import org.apache.zookeeper.server.ZooKeeperServerMain;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bap.ms.BasicPluginIntf;

import com.project.gui.common.ClientObjectFactory;
import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcApp;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.SystemHook.SysHookMgr;
import com.telrito.dfc.microService.MsCenterConf;
import com.telrito.dfc.microService.MsCenterMgr;
import com.telrito.dfc.microService.MsIntf;
import com.telrito.dfc.microService.MsProviderIntf;
import com.telrito.dfc.microService.MsRegAgentPath;
import com.telrito.dfc.microService.MsRegEntryInfo;
import com.telrito.dfc.microService.MsType;
import com.telrito.lc.LicenseException;
import com.telrito.nio.crpc.CRpcAdapter;
import com.telrito.nio.crpc.CRpcClient;
import com.telrito.nio.crpc.CRpcClientFactory;

import modeldef.com.telrito.dfc.physical.DBDatasource;

/**
 * The server's start modules in the order of conf/starter.conf, with the micro-service centre on
 * a new ZooKeeper (the served ZooKeeperServerMain) and the model database an H2 file under
 * target/; the start stops at the dfc module's licence check, and the hooks and RMI services are
 * then set up as dfcApp.initService sets them up past it. The clients, screens and agents reach
 * them over CRpc and RMI.
 */
public class ServerServicesTest {

	static Zk _zk;
	static String _zkAddr;
	static Exception _startEnd;
	static int _rmiPort, _nioPort;

	static class Zk extends ZooKeeperServerMain {
		void stop() {
			shutdown();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("h2.bindAddress", "127.0.0.1");
		System.setProperty("zookeeper.admin.enableServer", "false");
		File dir = Files.createTempDirectory("zk").toFile();
		_zkAddr = "127.0.0.1:" + freePort();
		File zkConf = new File(dir, "zoo.cfg");
		Files.write(zkConf.toPath(), ("dataDir=" + dir.getPath() + "\nclientPortAddress=127.0.0.1\nclientPort="
				+ _zkAddr.split(":")[1] + "\n").getBytes(StandardCharsets.UTF_8));
		ServerConfig zkCfg = new ServerConfig();
		zkCfg.parse(zkConf.getPath());
		_zk = new Zk();
		Thread zkThread = new Thread(() -> {
			try {
				_zk.runFromConfig(zkCfg);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		});
		zkThread.setDaemon(true);
		zkThread.start();

		File msConf = new File(dir, "MicroServiceCenter.conf");
		Files.write(msConf.toPath(), ("EnableMicroService=true\nzookeeper.address=" + _zkAddr
				+ "\ncom.telrito.ms.center.host=127.0.0.1\n").getBytes(StandardCharsets.UTF_8));
		MsCenterConf.initConfigFile(msConf.getPath());

		deleteTree(new File("target/server-services-db"));
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:./target/server-services-db/dsp;AUTO_SERVER=TRUE");
		_rmiPort = freePort();
		_nioPort = freePort();
		MppContext.setString("base.rmi.port", String.valueOf(_rmiPort));
		MppContext.setString("com.telrito.nio.port", String.valueOf(_nioPort));
		StarterConf conf = StarterConf.load(new File(StarterConf.DEFAULT_FILE));
		try {
			GlobalReflect.startModules(conf, conf.getModules());
		} catch (Exception exp) {
			_startEnd = exp;
		}
		// as dfcApp.initService goes on past the check: the hooks, then the RMI services
		SysHookMgr.getInstance();
		dfcApp.initRMI();
	}

	@AfterClass
	public static void stop() throws Exception {
		_zk.stop();
		MppContext.init("conf/base.conf");
	}

	static dfcIntf rmiDfcIntf() throws Exception {
		return (dfcIntf) ClientObjectFactory.getInstance("127.0.0.1", "" + _rmiPort).getService("SERVICE_NAME_DFC_INTF");
	}

	/** The centre starts on a ZooKeeper that has no paths yet: the start goes on to the licence check. */
	@Test
	public void centreStartsOnAnEmptyZooKeeper() throws Exception {
		assertTrue("" + _startEnd, _startEnd instanceof LicenseException);
	}

	/** The micro-service interfaces and dfcIntf answer on the CRpc port. */
	@Test
	public void microServiceInterfacesAnswerOnCRpc() throws Exception {
		CRpcClient client = CRpcClientFactory.getInstance().connectClient("127.0.0.1", _nioPort, 5000);
		assertFalse(((MsIntf) new CRpcAdapter().openService(client, MsIntf.class)).isMonitorStarted());
		((MsProviderIntf) new CRpcAdapter().openService(client, MsProviderIntf.class)).ping();
		assertEquals(_zkAddr, ((dfcIntf) new CRpcAdapter().openService(client, dfcIntf.class)).getMsZkAddr());
		((BasicPluginIntf) new CRpcAdapter().openService(client, BasicPluginIntf.class)).getPluginTag();
	}

	/** The registry screens' calls over RMI: register a service, drop an agent of it, the ZooKeeper address. */
	@Test
	public void registryCallsOverRmi() throws Exception {
		dfcIntf intf = rmiDfcIntf();
		MsRegEntryInfo entry = new MsRegEntryInfo();
		entry.setServiceKey(MsType.getStandardServiceName("demo.OrderService"));
		entry.setServiceLabel("OrderService");
		entry.getRouteTable().add(new MsRegAgentPath("agentA", null));
		intf.registService(entry, true, true);
		intf.unregistAgent(entry.getServiceKey(), "agentA");
		MsRegEntryInfo read = MsCenterMgr.getInstance().getAllEntryInfo().get(entry.getServiceKey());
		assertEquals("OrderService", read.getServiceLabel());
		assertTrue(read.getRouteTable().isEmpty());
		assertEquals(_zkAddr, intf.getMsZkAddr());
	}

	/** The SQL query panel's query and the default hook come back over RMI. */
	@Test
	public void queryAndHookResultsCrossRmi() throws Exception {
		dfcIntf intf = rmiDfcIntf();
		assertEquals("ANSWER", intf.queryDbData(intf.getMainDB(), "select 42 as answer", 10).left.get(0).getName());
		assertEquals("OnCoreStatusError", intf.getDefaultHookConf("OnCoreStatusError").getName());
	}

	/** An agent started in another folder gets the flow centre's database from the server and opens the server's. */
	@Test
	public void agentInAnotherFolderOpensTheServersDatabase() throws Exception {
		File agentDir = Files.createTempDirectory("agent").toFile();
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Dh2.bindAddress=127.0.0.1");
		cmd.add("-cp");
		cmd.add(cp);
		cmd.add(Agent.class.getName());
		cmd.add("" + _rmiPort);
		Process p = new ProcessBuilder(cmd).directory(agentDir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(out, out.contains("TABLES=" + countTables(MppContext.getDBUrl(), MppContext.getDBUserName(), MppContext.getDBPwd())));
	}

	static int countTables(String url, String user, String pwd) throws Exception {
		try (Connection conn = DriverManager.getConnection(url, user, pwd)) {
			ResultSet rs = conn.createStatement().executeQuery(
					"select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = 'PUBLIC'");
			rs.next();
			return rs.getInt(1);
		}
	}

	/** The agent side: the database the flow centre uses, as EFlowCenter.getDs gets it from the server. */
	public static class Agent {
		public static void main(String[] args) throws Exception {
			CNClientUtil.setBEHost("127.0.0.1");
			CNClientUtil.setRMIPort(Integer.parseInt(args[0]));
			DBDatasource ds = dfcutil.getDfcIntf().getMainDB();
			System.out.println("TABLES=" + countTables(ds.getUrl(), ds.getUserName(), ds.getPassword()));
			System.exit(0);
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
