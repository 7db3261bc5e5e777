package com.telrito.dfc.mgr.DFlowPattern;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * DFPNodeUtil's main registers a DFP node hook and updates it while the plugin agent tells
 * SysPluginMgr of its first plugin load: both take the DFP node lock and the manager's monitor.
 */
public class DFPNodeUtilTest {

	@Test
	public void mainEnds() throws Exception {
		Thread main = new Thread(() -> DFPNodeUtil.main(new String[0]), "DFPNodeUtil main");
		main.setDaemon(true);
		main.start();
		main.join(60000);
		assertFalse("DFPNodeUtil main hangs", main.isAlive());
	}
}
