/*
 * A pool vertex that reads and writes its deleted, created and modified flags and lock type
 * through its DCoreCacheNode. Without a node it reports false, lock type -1, and ignores setters.
 * The flags and lock type pick its image and two status channels: the inherited one, hidden for
 * deleted nodes, and a second one ranking change state above exclusive and join locks. initOverlay
 * stacks a clickable inherited status overlay, an optional expander that fires an async GUI event,
 * and the second badge at top-left.
 */
package com.telrito.dfc.SubjectView.graph;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.LockBase;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DataCoreLayer.PoolCell;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.util.mxCellOverlay;
import com.mxgraph.util.mxConstants;
import com.project.gui.common.GuiResource;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class SVPoolCell extends PoolCell implements LockBase {

	public SVPoolCell(long opTime, DCoreCacheNode node) {
		super(opTime, node);
	}

	@Override
	public String getImagePath(boolean blVertical) {
		// Deleted outranks a join lock; any other lock state uses the normal image.
		if (isDeleted())
			return "images/dev/pool_delete_32.png";
		if (isLockJoin())
			return "images/dev/pool_readonly_32.png";
		return "images/dev/pool_32.png";
	}

	/**
	 * 直接返回状态图标
	 */
	@Override
	public String getStatusImage(long opTime) {
		// Deleted nodes get no inherited status image; their recycle icon comes from
		// getStatusImage2 instead.
		if (node == null || node.isDeleted())
			return null;
		return super.getStatusImage(opTime);
	}

	/**
	 * 返回状态图标
	 */
	public String getStatusImage2(long opTime) {
		// Priority is deleted, created, modified, exclusive lock, join lock; a modified node under
		// an exclusive lock shows the modify icon, and the lock icon stays hidden.
		if (node == null)
			return null;
		if (node.isDeleted())
			return "dev/recycle_small.png";

		if (node.isCreated())
			return "dev/add_small.png";
		if (node.isModified())
			return "dev/modify_small.png";
		if (LockUtil.isLockExclusive(getLockType()))
			return "dev/lock_yellow_small.png";
		if (LockUtil.isLockJoin(getLockType()))
			return "dev/lock_green_small.png";
		return null;
	}

	/**
	 * 返回状态消息
	 */
	public String getStatusMessage2(long opTime) {
		// Uses the same order as getStatusImage2, so the badge's text always names the state its
		// icon shows.
		if (node == null)
			return null;
		if (node.isDeleted())
			return dfcutil.getString("Deleted");
		if (node.isCreated())
			return dfcutil.getString("Created");
		if (node.isModified())
			return dfcutil.getString("Modified");
		if (LockUtil.isLockExclusive(getLockType()))
			return dfcutil.getString("LOCK_EXCLUSIVE");
		if (LockUtil.isLockJoin(getLockType()))
			return dfcutil.getString("LOCK_JOIN");
		return null;
	}

	@Override
	public void initOverlay(mxGraphComponent graphCmp, boolean isLayoutVertical) {
		String sIcon = getStatusImage(getRefOpTimeMill());
		String sText = getStatusMessage(getRefOpTimeMill());
		if (!(ToolUtilities.isStringEmpty(sIcon) || ToolUtilities.isStringEmpty(sText))) {
			mxCellOverlay overlay = (mxCellOverlay) graphCmp.setCellWarning(this, sText,
					(GuiResource.getIcon(sIcon)));
			// Clicks on the inherited status overlay go to the inherited OnMouseClickOverlay
			// handler.
			overlay.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					OnMouseClickOverlay(e);
				}
			});
		}

		// A vertical layout puts the expander at the top center, and a horizontal one puts it at
		// the left middle.
		if (_drawSourceExpander) {
			mxCellOverlay overlayExpander;
			if (isLayoutVertical) {
				overlayExpander = new mxCellOverlay(GuiResource.getIcon("expander_v_20.png"),
						(dfcutil.getString("Expandable")));
				overlayExpander.setAlign(mxConstants.ALIGN_CENTER);
				overlayExpander.setVerticalAlign(mxConstants.ALIGN_TOP);
			} else {
				overlayExpander = new mxCellOverlay(GuiResource.getIcon("expander_20.png"),
						(dfcutil.getString("Expandable")));
				overlayExpander.setAlign(mxConstants.ALIGN_LEFT);
				overlayExpander.setVerticalAlign(mxConstants.ALIGN_MIDDLE);
			}

			overlayExpander.setCursor(new Cursor(Cursor.HAND_CURSOR));
			overlayExpander.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// The event carries this cell's key, and because it is fired asynchronously
					// the click handler returns without waiting for the expansion.
					dfcutil.fireAsyncGuiEvent(AllGuiEvents.EXPAND_TROUBLE_SHOOTING_SOURCE, SVPoolCell.this.getKey());
				}

			});
			graphCmp.addCellOverlay(SVPoolCell.this, overlayExpander);
		}

		// This second status overlay is added at the top-left only when both the icon and the text
		// are non-empty.
		String sIcon2 = getStatusImage2(getRefOpTimeMill());
		String sText2 = getStatusMessage2(getRefOpTimeMill());
		if (ToolUtilities.isStringEmpty(sIcon2) || ToolUtilities.isStringEmpty(sText2))
			return;
		mxCellOverlay overlayExpander;
		overlayExpander = new mxCellOverlay(GuiResource.getIcon(sIcon2), (dfcutil.getString(sText2)));
		overlayExpander.setAlign(mxConstants.ALIGN_LEFT);
		overlayExpander.setVerticalAlign(mxConstants.ALIGN_TOP);

		graphCmp.addCellOverlay(this, overlayExpander);
	}

	@Override
	public int getLockType() {
		// -1 stands for no lock type when there is no node, the same value SVEdge returns.
		if (node == null)
			return -1;
		return node.getLockType();
	}

	public boolean isLockJoin() {
		return LockUtil.isLockJoin(getLockType());
	}

	public boolean isLockExclusive() {
		return LockUtil.isLockExclusive(getLockType());
	}

	@Override
	public boolean isCreated() {
		if (node == null)
			return false;
		return node.isCreated();
	}

	@Override
	public boolean isDeleted() {
		if (node == null)
			return false;
		return node.isDeleted();
	}

	@Override
	public boolean isModified() {
		if (node == null)
			return false;
		return node.isModified();
	}

	@Override
	public void setCreated(boolean created) {
		// Without a node the setters change nothing, so the getters keep returning false for this
		// cell.
		if (node == null)
			return;
		node.setCreated(created);
	}

	@Override
	public void setDeleted(boolean deleted) {
		if (node == null)
			return;
		node.setDeleted(deleted);
	}

	@Override
	public void setModified(boolean modified) {
		if (node == null)
			return;
		node.setModified(modified);
	}

}
