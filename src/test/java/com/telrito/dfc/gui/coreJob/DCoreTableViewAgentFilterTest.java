/*
 * Creates pools A and B under the daily flow, assigns them to agentA and agentB, and logs on as
 * root. It shows the flow in a new pool table and fills the agent filter with a "none" entry and
 * both agents, only agentA chosen. Loading a page must then return pool A alone. The pools are
 * built with DCoreTableViewFullDependTest's pool helper.
 */
package com.telrito.dfc.gui.coreJob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.project.gui.common.DockMainFrame;
import com.telrito.common.util.KeyValuePair;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.dfcImpl;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/** The pool table's agent filter: with one agent chosen, a page lists only that agent's pools. */
public class DCoreTableViewAgentFilterTest {
	@Test(timeout = 120000)
	public void oneChosenAgentListsOnlyItsPools() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DockMainFrame.setLocalInfoPath(Files.createTempDirectory("agentfilter").toString());
		int port = LogonDriver.startServer("agentfilter");
		dfcImpl dfc = dfcImpl.getInstance();
		DCoreRoot day = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		String a = DCoreTableViewFullDependTest.pool(dfc, day, "A"), b = DCoreTableViewFullDependTest.pool(dfc, day, "B");
		dfc.changePoolAgent(a, Arrays.asList("agentA"));
		dfc.changePoolAgent(b, Arrays.asList("agentB"));
		LogonDriver.logOnAsRoot(port);
		DCoreTableView[] table = new DCoreTableView[1];
		// The view is built on the event thread, as Swing components must be.
		SwingUtilities.invokeAndWait(() -> table[0] = new DCoreTableView());
		table[0]._showData(dfc.getSystemView(), day, 1, null);
		SwingUtilities.invokeAndWait(() -> {
			// Clearing first leaves exactly these three entries, whatever the view loaded on its
			// own; only agentA is added with true.
			table[0].jCmb_AgentFilter.removeAllItems();
			table[0].jCmb_AgentFilter.addItem(new KeyValuePair("", "none"), false);
			table[0].jCmb_AgentFilter.addItem(new KeyValuePair(1L, "agentA"), true);
			table[0].jCmb_AgentFilter.addItem(new KeyValuePair(2L, "agentB"), false);
			table[0].jCmb_AgentFilter.updateText();
		});
		// loadPage is called directly, so the result is checked without waiting for the table. A
		// 50-row page easily holds both pools, so a filter that let B through would give two rows.
		List<?> rows = table[0].loadPage(0, 50).getListData();
		assertEquals(1, rows.size());
		// Each row is a DCoreCacheNode, and its RDN names the pool.
		assertEquals(a, ((DCoreCacheNode) rows.get(0)).getRDN());
	}
}
