/*
 * Supplies the flow graph GUI with icon paths, labels and style setup for each cell. The instance
 * is obtained from GuiPluginMgr, and the graph size limit is a fixed 1000 nodes.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.dfc.gui.eflow.EflowCell;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;

public class EFlowGuiPlugin {
	public static EFlowGuiPlugin getPlugin() {
		return GuiPluginMgr.getInstance().getEFlowGuiPlugin();
	}

	public int getMaxNodesInGraph() {
		return 1000;
	}

	/**
	 * Checks run in order: a missing cell or node gets the error icon, then entry, exit and copy
	 * nodes are tested, so a node that is both an entry and a copy shows the entry icon.
	 */
	public String getCellIcon(EflowCell cell) {
		if (cell == null || cell.getNode() == null) {
			return "images/error_32.png";
		}

		if (cell.getNode().isDfpEntry()) {
			return "images/dfp/start_gray.png";
		}

		if (cell.getNode().isDfpExit()) {
			return "images/dfp/stop_gray.png";
		}
		
		if (cell.getNode().isCopy()) {
			return "images/dfc/pool_transparent_32.png";
		}

		return "images/dfp/designCell.png";
	}

	public String getCellLabel(EflowCell cell) {
		return cell.getNode().getName();
	}

	public void initCellStyle(EflowCell cell, boolean blVertical) {
		cell.initCellStyleOrg(blVertical);
	}

}
