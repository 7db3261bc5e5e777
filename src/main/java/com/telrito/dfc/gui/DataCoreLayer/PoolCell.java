/*
 * Graph cell for a pool node, with a read-only flag that selects the greyed icon variants.
 * getImagePath takes its icon from a FlowCellGuiPlugin handler, while getImagePathOrg holds the
 * built-in status-based choice.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;

/**
 * 用于 DCorePool
 */
public class PoolCell extends DCoreCell {
	// is read only
	boolean blReadOnly = false;

	public PoolCell() {
		super();
	}

	public PoolCell(long opTime, DCoreCacheNode node) {
		super(opTime, node);
	}

	public boolean isReadOnly() {
		return blReadOnly;
	}

	public void setReadOnly(boolean blReadOnly) {
		this.blReadOnly = blReadOnly;
	}

	@Override
	public String getImagePath(boolean blVertical) {
		// A handler is requested from GuiPluginMgr on every call, and its answer is returned as
		// is.
		FlowCellGuiPlugin handler = GuiPluginMgr.newInstance(FlowCellGuiPlugin.class);
		return handler.getImagePath(this, blVertical);
	}

	/**
	 * 图标可能会根据很多状态变化, original
	 */
	public String getImagePathOrg(boolean blVertical) {
		// An explicit icon resource wins over every status check below.
		if (!ToolUtilities.isStringEmpty(_iconRes)) {
			return _iconRes;
		}
		if (getNode() != null) {
			// Checks run in order and the first match returns: missing RDN dependency, then no job
			// dependency, then DFP entry, DFP exit or PSM copy, then today's failure or success.
			// For example, a node with both dependencies that is a DFP entry shows start_gray even
			// if it failed today.
			if (!getNode().hasDependRDN()) {
				return "images/warning_32.png";
			}
			if (!getNode().hasDependJob()) {
				if (isTodayFailed() || isTodayIgnoreFail()) {
					return isReadOnly() ? "images/dfc/pool_empty_readonly_32.png" : "images/dfc/pool_empty_error_32.png";
				}
				if (this.isTodaySucced()) {
					return isReadOnly() ? "images/dfc/pool_empty_readonly_32.png" : "images/dfc/pool_empty_32.png";
				}
				return isReadOnly() ? "images/dfc/pool_empty_readonly_32.png" : "images/dfc/pool_empty_32.png";
			}

			// show device if it is the entry or exit of dfp
			if (getNode().isDfpEntry()) {
				return "images/dfp/start_gray.png";
			}
			if (getNode().isDfpExit()) {
				return "images/dfp/stop_gray.png";
			}

			if (getNode().isPsmCopy()) {
				return "images/dfc/pool_transparent_32.png";
			}

			if (isTodayFailed() || isTodayIgnoreFail()) {
				return isReadOnly() ? "images/dfc/pool_warning_readonly_32.png" : "images/dfc/pool_error_32.png";
			}
			if (isTodaySucced()) {
				return isReadOnly() ? "images/dfc/pool_full_readonly_32.png" : "images/dfc/pool_full_32.png";
			}
			return isReadOnly() ? "images/dfc/pool_readonly_32.png" : "images/dfc/pool_32.png";
		} else {
			return "images/error_32.png";
		}
	}

}
