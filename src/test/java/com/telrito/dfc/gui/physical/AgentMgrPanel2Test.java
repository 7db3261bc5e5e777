package com.telrito.dfc.gui.physical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.telrito.client.util.CNClientUtil;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.gardian.mgr.AgentStatus;

import modeldef.com.telrito.dfc.physical.AgentMO;
import modeldef.com.telrito.dfc.physical.AgentWorker;

/**
 * The agent panel (AgentMgrPanel2) fills every column of an agent's row from the server's agent
 * status, and keeps the selected row over a refresh that rebuilds it with its workers; runs under
 * a display (Xvfb).
 */
public class AgentMgrPanel2Test {

	@Test
	public void agentRowShowsAllColumns() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		int port = LogonDriver.startServer("agentpanel");
		CNClientUtil.setBEHost("127.0.0.1");
		CNClientUtil.setRMIPort(port);
		AgentMO agent = new AgentMO();
		agent.setName("agentOne");
		agent.setIPAddr("127.0.0.1");
		int agentPort = LogonDriver.freePort();
		agent.setRmiPort(agentPort);
		agent = dfcutil.getDfcIntf().createAgentMO(agent);

		AgentMgrPanel2[] panel = new AgentMgrPanel2[1];
		SwingUtilities.invokeAndWait(() -> panel[0] = new AgentMgrPanel2());
		panel[0]._doRefreshData(); // the panel's refresh: the data is shown on the event thread
		SwingUtilities.invokeAndWait(() -> {
			int row = 0;
			while (!"agentOne".equals(((AgentStatus) panel[0].jTbl_Agent.getValueAt(row, AgentMgrPanel2._mo)).getAgent().getName()))
				row++;
			assertEquals("127.0.0.1 : " + agentPort, panel[0].jTbl_Agent.getValueAt(row, AgentMgrPanel2._Addr));
			assertEquals(Boolean.FALSE, panel[0].jTbl_Agent.getValueAt(row, AgentMgrPanel2._Connect));
			assertEquals(0L, ((Number) panel[0].jTbl_Agent.getValueAt(row, AgentMgrPanel2._Loading)).longValue());
			assertNotNull(panel[0].jTbl_Agent.getValueAt(row, AgentMgrPanel2._DetailInfo));
			panel[0].jTbl_Agent.setRowSelectionInterval(row, row);
		});
		// a worker made for the selected agent, then refreshed twice: its row is rebuilt and kept selected
		AgentWorker worker = new AgentWorker();
		worker.setPDN(agent.getRDN());
		worker.setRmiPort(LogonDriver.freePort());
		panel[0]._doCreateWorker(worker);
		panel[0]._doRefreshData();
		panel[0]._doRefreshData();
		SwingUtilities.invokeAndWait(() -> assertEquals("agentOne",
				((AgentStatus) panel[0].getSelectStatus()).getAgent().getName()));
	}
}
