package com.telrito.sshAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.project.gui.common.ClientObjectFactory;
import com.telrito.common.util.MppContext;
import com.telrito.gardian.AgentSysInfo;
import com.telrito.jmxfw.Main;
import com.telrito.jmxfw.ProcessControl.ProcessControlIntf;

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

	/** Job: the server hands a script to the agent (as RmtLaunchMgr does) and polls its result. */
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

	/** Job: the server reads the agent's load and system info; an agent no master registered answers no master. */
	@Test
	public void agentReportsInfo() throws Exception {
		AgentSysInfo info = agent.getAgentSysInfo();
		assertNotNull(info);
		assertEquals(agent.getAgentVersion(), info.getVersion());
		assertEquals(0L, agent.getLoading());
		assertNull(agent.ping());
		assertTrue(agent.getRmiInterface("SERVICE_PROCESS_CONTROL") instanceof ProcessControlIntf);
	}
}
