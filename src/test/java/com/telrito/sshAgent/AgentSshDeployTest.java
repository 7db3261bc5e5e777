package com.telrito.sshAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Properties;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.dfcApp;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.nio.crpc.CRpcServer;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.LogonDriver;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

/**
 * Agent deploy over SSH as the server does it for a new agent (its ping task finds no agent files
 * there and queues the rebuild, SshMasterMgr.rebuildAgent, which deploys and starts it) into a new
 * folder, against an SSH server (Apache MINA sshd) on this machine: the shipped package
 * (Download/Agent) is written there with a base.conf naming the server, the agent starts and
 * answers, and its last output can be read.
 */
public class AgentSshDeployTest {

	SshServer sshd;

	SshAgentMO agent;

	File work = new File("target/ssh_deploy_" + System.nanoTime()).getAbsoluteFile();

	@After
	public void stop() throws Exception {
		if (agent != null)
			AgentDeployTool.killSshAgent(agent, 5000);
		if (sshd != null)
			sshd.stop(true);
		ToolUtilities.deleteFileFolder(work);
	}

	@Test(timeout = 180000)
	public void deploysAndStartsAgentOverSsh() throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(LogonDriver.freePort());
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(work, "hostkey.ser").toPath()));
		sshd.setPasswordAuthenticator((user, pwd, session) -> "dsp".equals(user) && "secret".equals(pwd));
		sshd.setCommandFactory((channel, cmd) -> new ProcessShellFactory(cmd, "/bin/sh", "-c", cmd).createShell(channel));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.start();

		// the shipped package, with the class path of this build for the agent on this machine
		File pkg = new File(work, "Download/Agent");
		ToolUtilities.copyFile("Download/Agent", pkg.getParent(), true);
		ToolUtilities.saveFileUtf8(new File(pkg, "conf/classpath.txt").getPath(), System.getProperty("java.class.path"), false);

		// the server the agent reports to, with the agent stored as a restore leaves it (its
		// creation is behind the agent-count licence check)
		int serverRmiPort = LogonDriver.startServer("ssh_deploy");
		MppContext.setString(CRpcServer.CONF_NIO_PORT, "" + LogonDriver.freePort());
		dfcApp.tryStartNioService();
		DCacheUtil.setAsCenter();
		agent = new SshAgentMO();
		agent.setName("sshDeploy");
		agent.setIPAddr("127.0.0.1");
		agent.setRmiPort(LogonDriver.freePort());
		agent.setIsLocalHost(false);
		agent.setDeployBySsh(true);
		agent.setSshPort(sshd.getPort());
		agent.setSshUser("dsp");
		agent.setSshPwd("secret");
		agent.setSshConnectTimeOut(30);
		agent.setSshDstPath(new File(work, "agents/a1").getPath());
		agent.setSshJdkPath(System.getProperty("java.home"));
		agent.setDownloadPath(pkg.getPath());
		agent.setCenterServerIpList("127.0.0.1");
		agent.setForceBindRmiAddress(true);
		agent.setMaxMem(256);
		agent.setMinMem(64);
		agent = (SshAgentMO) BaseMgr.getInstance().createMo(agent);
		SshMasterMgr.getInstance();

		long end = System.currentTimeMillis() + 90000;
		while (SshAgentCache.getInstance().getAgentIntf(agent.getRDN()) == null && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertNotNull("the agent registered with the server", SshAgentCache.getInstance().getAgentIntf(agent.getRDN()));
		Properties conf = new Properties();
		try (FileInputStream in = new FileInputStream(new File(work, "agents/a1/conf/base.conf"))) {
			conf.load(in);
		}
		assertEquals("127.0.0.1", conf.getProperty("com.telrito.server.ip.list"));
		assertEquals("" + serverRmiPort, conf.getProperty("com.telrito.server.rmi.port"));
		assertEquals("1.0.0", AgentDeployTool.getVersionFromFile(agent));
		MultiPageResult<String> out = dfcImpl.getInstance().readAgentLastOutput(agent.getRDN(), -1, 100);
		assertTrue(out.getListData().toString(), out.getListData().toString().contains("Agent startup successfully"));
	}
}
