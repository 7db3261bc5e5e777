/*
 * Pool cell variant for streams: it shows a busy status image while its node's start is running
 * and a stream icon otherwise. It declares its own blReadOnly field and accessors, which shadow
 * PoolCell's, so read-only state set here is kept apart from PoolCell's field.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCoreCacheNode;

/**
 * DCorePool with streams
 */
public class StreamCell extends PoolCell {
	// is read only
	boolean blReadOnly = false;

	public StreamCell() {
		super();
	}

	public StreamCell(long opTime, DCoreCacheNode node) {
		super(opTime, node);
	}

	public boolean isReadOnly() {
		return blReadOnly;
	}

	public void setReadOnly(boolean blReadOnly) {
		this.blReadOnly = blReadOnly;
	}

	public String getStatusImage(long opTime) {
		// In that case opTime is ignored; otherwise PoolCell's status logic decides.
		if (node.isStartRunning()) {
			return "busy22.gif";
		}
		return super.getStatusImage(opTime);
	}

	/**
	 * 图标可能会根据很多状态变化 original
	 */
	public String getImagePath(boolean blVertical) {
		if (!ToolUtilities.isStringEmpty(_iconRes)) {
			return _iconRes;
		}
		if (getNode() != null) {
			if (!getNode().hasDependRDN()) {
				return "images/warning_32.png";
			}
			if (!getNode().hasDependJob()) {
				// With or without a job dependency the same stream icon is used; only the
				// read-only flag changes it.
				return isReadOnly() ? "images/dfc/stream_cell_readonly.png" : "images/dfc/stream_cell2.png";
			}
			return isReadOnly() ? "images/dfc/stream_cell_readonly.png" : "images/dfc/stream_cell2.png";
		} else {
			return "images/error_32.png";
		}
	}

}
