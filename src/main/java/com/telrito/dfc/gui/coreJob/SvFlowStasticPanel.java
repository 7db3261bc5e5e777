/*
 * Statistics panel whose table view is instantiated through the plugin manager.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;

public class SvFlowStasticPanel extends DCoreStasticPanel {

	@Override
	public DCoreTableView createCoreTable() {
		return GuiPluginMgr.newInstance(DCoreTableView.class);
	}

}
