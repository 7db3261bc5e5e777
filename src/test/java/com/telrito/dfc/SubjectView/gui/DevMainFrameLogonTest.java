package com.telrito.dfc.SubjectView.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;

import org.junit.Test;
import org.nutz.dao.Cnd;

import com.cdao.dto.CPager;
import com.cdao.mgr.CDaoClient;
import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcApp;
import com.telrito.dfc.mgr.starter.CDaoStarter;
import com.telrito.nio.crpc.CRpcServer;

import tiny.service.md.TsAgentDo;

/**
 * The developer client's log-on (DevMainFrame.logon through its log-on window) against the server's
 * RMI, NIO and dao sides in this process; runs under a display (Xvfb). No licence file ships, so the
 * licence-time check after the log-on shows its refusal, which the user closes.
 */
public class DevMainFrameLogonTest {

	@Test(timeout = 60000)
	public void logsOnWithRmiAndDao() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		int port = LogonDriver.startServer("devlogon");
		int nioPort = LogonDriver.freePort();
		MppContext.setString(CRpcServer.CONF_NIO_PORT, String.valueOf(nioPort));
		assertTrue(dfcApp.tryStartNioService());
		new CDaoStarter().start();

		LogonDriver user = new LogonDriver(port, "root", "public");
		try {
			assertTrue(DevMainFrame.logon(null, false));
		} finally {
			user.interrupt();
		}
		assertEquals(user.errors.toString(), 1, user.errors.size());
		assertTrue(user.errors.get(0), user.errors.get(0).contains("license"));
		assertNotNull(CNClientUtil.getSessionID());
		assertTrue(dfcutil.getSmIntf().isValid(CNClientUtil.getSessionID()));
		assertEquals(nioPort, CNClientUtil.getNioPort());
		assertEquals(0, CDaoClient.getIntf().cqueryChildDo(TsAgentDo.class.getName(), Cnd.where("name", "=", "none"),
				new CPager(0, 10)).size());
	}
}
