package com.telrito.dfc.mgr.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cdao.dto.CPager;
import com.cdao.mgr.CDaoCenter;
import com.cdao.mgr.CDaoCenterService;
import com.cdao.mgr.CDaoClient;
import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.SubjectView.gui.DevMainFrame;
import com.telrito.ms.cmn.DtoIntf;
import com.telrito.nio.crpc.CRpcServer;
import com.telrito.nio.crpc.NioService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Cnd;

import tiny.service.md.TsAgentDo;

/**
 * The CDao centre as CDaoStarter starts it on the server's database, published on CRpc, and used
 * the way the GUI (DevMainFrame.initCRpcAndDao) and a slave node (CDaoStarter in slave mode) use it.
 */
public class CDaoStarterTest {

	static String masterUri;

	static int freePort() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	/** The master: settings, the CRpc listener, then the dao module. */
	@BeforeClass
	public static void startMaster() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:cdao_master;DB_CLOSE_DELAY=-1");
		assertTrue(NioService.getInstance().startNioService(freePort()));
		new CDaoStarter().start();
		masterUri = "ws://127.0.0.1:" + CRpcServer.getNioPort();
	}

	static TsAgentDo agent(String name) {
		TsAgentDo a = new TsAgentDo().setName(name);
		a.setCode("ws://127.0.0.1:9" + name.length());
		return CDaoCenter.getService().insertDo(a);
	}

	/** The GUI, logged on, reads and updates rows of an entity through the master's CRpc port. */
	@Test
	public void guiClientReadsAndWritesThroughMaster() throws Exception {
		TsAgentDo a = agent("gui");
		CNClientUtil.setBEHost("127.0.0.1");
		DevMainFrame.initCRpcAndDao(CRpcServer.getNioPort());
		CDaoClient.getMe().init();
		List<DtoIntf> rows = CDaoClient.getIntf().cqueryChildDo(TsAgentDo.class.getName(), Cnd.where("name", "=", "gui"),
				new CPager(0, 100));
		assertEquals(1, rows.size());
		TsAgentDo read = (TsAgentDo) rows.get(0);
		read.setName("gui2");
		CDaoClient.getIntf().updateDo(read);
		CDaoClient.getIntf().updateDos(TsAgentDo.class.getName(), Collections.singleton(a.getUuid()),
				Collections.<String, Object>singletonMap("minMem", 700));
		TsAgentDo stored = CDaoCenter.getService().getDao().fetch(TsAgentDo.class, a.getUuid());
		assertEquals("gui2", stored.getName());
		assertEquals(Integer.valueOf(700), stored.getMinMem());
	}

	/**
	 * A slave node (its own JVM, started by CDaoStarter with cdao.cluster.master.uri) serves
	 * CDaoCenterIntf on its CRpc port from the master's database.
	 */
	@Test
	public void slaveFollowsMaster() throws Exception {
		TsAgentDo a = agent("slave");
		int slavePort = freePort();
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), SlaveMain.class.getName(), masterUri, String.valueOf(slavePort));
		pb.redirectErrorStream(true);
		Process p = pb.start();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = in.readLine()) != null && !line.startsWith("SLAVE READY"))
				if (line.startsWith("SLAVE FAILED"))
					fail(line);
			assertNotNull("slave ended", line);
			Thread drain = new Thread(() -> {
				try {
					while (in.readLine() != null)
						;
				} catch (Exception exp) {
					// the slave ended
				}
			});
			drain.setDaemon(true);
			drain.start();
			CDaoClient.getMe().initGuiClient("ws://127.0.0.1:" + slavePort).init();
			List<DtoIntf> rows = CDaoClient.getIntf().cqueryChildDo(TsAgentDo.class.getName(), Cnd.where("name", "=", "slave"),
					null);
			assertEquals(1, rows.size());
			TsAgentDo read = (TsAgentDo) rows.get(0);
			read.setName("slave2");
			CDaoClient.getIntf().updateDo(read);
			assertEquals("slave2", CDaoCenter.getService().getDao().fetch(TsAgentDo.class, a.getUuid()).getName());
		} finally {
			p.destroy();
		}
	}

	/**
	 * An agent with no master set follows the server of its settings (ip list, master NIO port);
	 * a centre that is not started or does not listen fails.
	 */
	@Test
	public void clientFindsItsCentre() throws Exception {
		agent("agent");
		CDaoClient.getMe().setUri(null);
		MppContext.setString("com.telrito.server.ip.list", "127.0.0.1,127.0.0.2");
		MppContext.setString("com.telrito.master.nio.port", String.valueOf(CRpcServer.getNioPort()));
		CDaoClient.getMe().initAgentService().init();
		assertEquals(masterUri, CDaoClient.getMe().getUri().toString());
		assertEquals(1, CDaoClient.getIntf().cqueryChildDo(TsAgentDo.class.getName(), Cnd.where("name", "=", "agent"), null).size());

		CDaoCenter.stopService();
		try {
			CDaoClient.getMe().initCenterService().init();
			fail("centre not started");
		} catch (IllegalStateException exp) {
			// expected
		} finally {
			new CDaoStarter().startCenter(CDaoCenterService.loadDaoConfig());
		}
		try {
			CDaoClient.getMe().initGuiClient("ws://127.0.0.1:" + freePort()).init();
			fail("master does not listen");
		} catch (IllegalStateException exp) {
			assertTrue(exp.getMessage(), exp.getMessage().contains("cannot be reached"));
		}
	}

	/** A slave node: args master URI, own CRpc port. */
	public static class SlaveMain {
		public static void main(String[] args) {
			try {
				MppContext.init("conf/base.conf");
				MppContext.setString("cdao.cluster.master.uri", args[0]);
				if (!NioService.getInstance().startNioService(Integer.parseInt(args[1])))
					throw new Exception("no CRpc port");
				new CDaoStarter().start();
				System.out.println("SLAVE READY");
				Thread.sleep(60000);
			} catch (Throwable err) {
				System.out.println("SLAVE FAILED " + err);
			}
			System.exit(0);
		}
	}
}
