package com.telrito.gardian.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.telrito.dfc.gui.LogonDriver;

import modeldef.com.telrito.dfc.physical.AgentMO;
import modeldef.com.telrito.dfc.physical.AgentWorker;

/**
 * Agent deletion as the server does it (MasterMgr), on the in-memory model database.
 */
public class MasterMgrTest {

	/** A deletion that fails part way (the agent is not connected) leaves its other workers usable. */
	@Test
	public void failedAgentDeleteKeepsWorkersUsable() throws Exception {
		LogonDriver.startServer("mastermgr");
		MasterMgr mgr = MasterMgr.getInstance();
		AgentMO agent = new AgentMO();
		agent.setName("agentOne");
		agent.setIPAddr("127.0.0.1");
		agent.setRmiPort(LogonDriver.freePort());
		agent = mgr.createAgentMO(agent);
		for (int port : new int[] { 8001, 8002 }) {
			AgentWorker worker = new AgentWorker();
			worker.setPDN(agent.getRDN());
			worker.setRmiPort(port);
			mgr.createWorker(worker);
		}
		try {
			mgr.deleteAgentMO(agent.getRDN());
			fail("an agent that is not connected was deleted");
		} catch (Exception expected) {
			// the first worker's uninstall cannot reach the agent
		}
		assertEquals(1, AgentCache.getInstance().getWorkers(agent.getRDN()).size());
		AgentWorker left = AgentCache.getInstance().getWorkers(agent.getRDN()).get(0);
		// a job can start on the worker left, as allocAgentExecute starts one
		mgr._lock.startRunning(agent.getRDN(), left.getRmiPort());
		mgr._lock.endRunning(agent.getRDN(), left.getRmiPort());
	}
}
