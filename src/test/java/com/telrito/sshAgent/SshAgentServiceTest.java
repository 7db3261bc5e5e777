package com.telrito.sshAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.project.gui.common.ClientObjectFactory;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.gardian.AgentSysInfo;
import com.telrito.jmxfw.Main;
import com.telrito.jmxfw.ProcessControl.ProcessControlIntf;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mvel2.rmtLaunch.DebugEnvFactory;
import org.mvel2.rmtLaunch.RmtLaunchPackage;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

/**
 * The SSH agent's RMI service as the server calls it (the deploy over SSH is not covered).
 */
public class SshAgentServiceTest {

	static SshAgentIntf agent;

	@BeforeClass
	public static void startAgentService() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		MppContext.init("conf/base.conf");
		MppContext.setString("base.rmi.port", "" + port);
		MppContext.setString("agent.saveRunLog.enable", "false");
		SshAgentMgr.setRunInAgent(true);
		Main.startRMIService();
		StartSshAgentMain.startAgent();
		agent = (SshAgentIntf) ClientObjectFactory.getInstance("127.0.0.1", "" + port).getService(SshAgentIntf.SERVICE_SSH_AGENT);
	}

	/** The server hands a script to the agent (as RmtLaunchMgr does) and polls its result. */
	@Test(timeout = 20000)
	public void serverRunsLauncherOnAgent() throws Exception {
		DebugEnvFactory env = new DebugEnvFactory();
		env.getStaticVars().put("x", 20);
		RmtLaunchPackage pkg = new RmtLaunchPackage("agentTest", "x + 1", env);
		RmtLaunchPollerIntf poller = (RmtLaunchPollerIntf) agent.remoteCallFunction(SshAgentImpl.FUNC_ExecuteRemoteLauncher, pkg);
		while (poller.gui_isAlive())
			Thread.sleep(50);
		assertEquals(21, poller.gui_getResult());
	}

	/** The server reads the agent's load and system info; an agent no master registered answers no master. */
	@Test
	public void agentReportsInfo() throws Exception {
		AgentSysInfo info = agent.getAgentSysInfo();
		assertNotNull(info);
		assertEquals(agent.getAgentVersion(), info.getVersion());
		assertEquals(0L, agent.getLoading());
		assertNull(agent.ping());
		assertTrue(agent.getRmiInterface("SERVICE_PROCESS_CONTROL") instanceof ProcessControlIntf);
	}

	/** A stand-in master with the given key that still holds (hasSlave) its agents while holds[0] is true. */
	static SshMasterIntf master(String key, boolean[] holds) {
		return (SshMasterIntf) Proxy.newProxyInstance(SshMasterIntf.class.getClassLoader(), new Class<?>[] { SshMasterIntf.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getMachineKey":
						return key;
					case "hasSlave":
						return holds[0];
					case "getRmiPort":
					case "getFtpPort":
						return 0;
					default:
						return null;
					}
				});
	}

	/**
	 * Registration rules: the agent answers the server's ping with the key of the master that holds it; another
	 * master is refused while the first still holds the agent, and taken once it let the agent go.
	 */
	@Test
	public void masterRegistrationRules() throws Exception {
		JPluginAgentMgr.setEnable(false); // no plugin download from the stand-in masters
		boolean[] aHolds = { true };
		SshAgentMgr.registNewMaster(master("A", aHolds), "127.0.0.1", "agt1");
		assertEquals("A", agent.ping());
		assertEquals("agt1", agent.getAgentID());
		try {
			SshAgentMgr.registNewMaster(master("B", new boolean[] { true }), "127.0.0.1", "agt1");
			fail("a second master took an agent that is held");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("A"));
		}
		assertEquals("A", agent.ping());
		aHolds[0] = false;
		SshAgentMgr.registNewMaster(master("B", new boolean[] { true }), "127.0.0.1", "agt1");
		assertEquals("B", agent.ping());
		SshAgentMgr.setMasterIntf(null);
	}
}
