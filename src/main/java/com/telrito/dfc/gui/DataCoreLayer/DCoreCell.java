/*
 * Swing graph cell that stands for one DCoreCacheNode at a fixed reference time. It builds the
 * cell label from the node and maps the node's run state at that time to a status icon and an HTML
 * message. Overlays are drawn on an mxGraph component, either by a plugin or by initOverlayOrg,
 * which shows a warning icon and an optional expander button. The node and reference time must be
 * set, by constructor or setCoreNode, before the status, key or overlay methods are used.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.PsmAndJob;
import com.telrito.dfc.mgr.dataFlow.DCoreExe;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.util.mxCellOverlay;
import com.mxgraph.util.mxConstants;
import com.project.gui.common.GuiResource;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.mvel2.OpTime;

abstract public class DCoreCell extends ImageCell {

	/**
	 * Every status, key and label query reads this node, so it must be set before those calls.
	 */
	protected DCoreCacheNode node = null;
	/**
	 * Reference time passed as opTime to every status check; it stays -1 until a node is set.
	 */
	protected long _refrenceTime = -1;

	protected boolean _drawSourceExpander = false;
	boolean blShowOverlay = true;

	public DCoreCell() {
		super();
	}

	public DCoreCell(long refrenceTime, DCoreCacheNode node) {
		// The field is assigned here and then again inside setCoreNode, so both hold the same
		// value.
		this.setCoreNode(_refrenceTime = refrenceTime, node);
	}

	/**
	 * The node must be non-null, since its name and RDN are read at once. The label gets a
	 * trailing "*" when DNParser.getID of the RDN is negative; for example, name "Load" with a
	 * negative ID gives "Load*".
	 */
	public void setCoreNode(long refrenceTime, DCoreCacheNode node) {
		this._refrenceTime = refrenceTime;
		this.node = node;
		// In debug mode the RDN is added on a second line in parentheses, before any "*".
		if (ToolUtilities.isDebug()) {
			this.setValue(node.getName()
					+ "\n("
					+ node.getRDN()
					+ ")"
					+ (DNParser.getID(node.getRDN()) < 0 ? "*" : ""));
		} else {
			this.setValue(node.getName() + (DNParser.getID(node.getRDN()) < 0 ? "*" : ""));
		}

		// Runs after setValue, once the label text is in place.
		super.initCellStyle(false);
	}

	@Override
	public String getKey() {
		return getNode().getKey();
	}

	@Override
	public String getCellLabelOrg() {
		return getNode().getName();
	}

	public DCoreCacheNode getNode() {
		return node;
	}

	@Override
	public Object clone() {
		// The clone shares the same node object, not a copy, so state changes on the node show in
		// both cells.
		DCoreCell o = (DCoreCell) super.clone();
		o.node = this.node;
		o._refrenceTime = this._refrenceTime;
		o._drawSourceExpander = this._drawSourceExpander;
		return o;
	}

	public String getStatusImage(long opTime) {

		if (node == null)
			return null;

		// The checks run in order and the first match wins, so a suspended node shows the pause
		// icon even if its last run failed.
		if (node.isSuspend()) {
			return "etl/pause_16.gif";
		} else if (node.isPooling()) {
			return "dfc/pooling.gif";
		} else if (node.isCheckingCondition()) {
			return "dfc/clock_small.gif";
		} else if (node.isStartRunning()) {
			return "busy4.gif";
		} else if (isTodaySucced(opTime, node)) {
			// A succeeded DFP entry or exit node gets a field icon instead of the OK icon.
			return (node.isDfpEntry() || node.isDfpExit()) ? "etl/field.png" : "OK_16.png";
		} else if (isTodayFailed(opTime, node)) {
			return "dfc/Error_flash_16.png";
		} else if (isTodayIgnoreFail(opTime, node)) {
			return "dfc/ignoreError_16.png";
		} else if (node.isLastRunTerminated()) {
			return "dfc/terminate_16.png";
		}
		// Null means no status icon; initOverlayOrg then adds no warning overlay.
		return null;
	}

	public String getStatusMessage(long opTime) {
		if (node == null)
			return null;
		return node.getStatusMsgHtml(opTime);
	}

	public boolean isShowOverlay() {
		return blShowOverlay;
	}

	public void setShowOverlay(boolean blShowOverlay) {
		this.blShowOverlay = blShowOverlay;
	}

	@Override
	public void initOverlay(mxGraphComponent graphCmp, boolean isLayoutVertical) {
		FlowCellGuiPlugin plugin = GuiPluginMgr.newInstance(FlowCellGuiPlugin.class);
		plugin.initOverlay(graphCmp, this, isLayoutVertical);
	}

	/**
	 * 原解决方案
	 * 
	 * @param graphCmp
	 * @param isLayoutVertical
	 */
	public void initOverlayOrg(mxGraphComponent graphCmp, boolean isLayoutVertical) {
		// 用a)set_CellWarning_原件 % b) _drawSourceExpander_展开按钮
		graphCmp.removeCellOverlays(this);

		// Overlays are cleared before this check, so hiding the overlay also removes any old ones.
		if (!this.isShowOverlay())
			return;

		String sIcon3 = this.getStatusImage(getRefOpTimeMill());
		String sText = this.getStatusMessage(getRefOpTimeMill());

		// A warning needs both an icon and a message; if either is empty, no warning overlay is
		// added.
		if (!ToolUtilities.isStringEmpty(sIcon3) && !ToolUtilities.isStringEmpty(sText)) {
			mxCellOverlay overlay = (mxCellOverlay) graphCmp.setCellWarning(
					DCoreCell.this,
					sText,
					GuiResource.getIcon(sIcon3));
			overlay.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					OnMouseClickOverlay(e);
				}
			});
		}

		// Adds an overlay button to expand 展开按钮
		if (_drawSourceExpander) {

			mxCellOverlay overlayExpander;

			// In vertical layout the expander sits centered at the top; otherwise it sits at the
			// left, in the middle.
			if (isLayoutVertical) {
				overlayExpander =
						new mxCellOverlay(
								GuiResource.getIcon("expander_v_20.png"),
								dfcutil.getString("Expandable"));

				// Sets the overlay location and defines the
				// arrangement of the overlays on the cell
				overlayExpander.setAlign(mxConstants.ALIGN_CENTER);
				overlayExpander.setVerticalAlign(mxConstants.ALIGN_TOP);

			} else {
				overlayExpander =
						new mxCellOverlay(
								GuiResource.getIcon("expander_20.png"),
								dfcutil.getString("Expandable"));

				// Sets the overlay location and defines the
				// arrangement of the overlays on the cell
				overlayExpander.setAlign(mxConstants.ALIGN_LEFT);
				overlayExpander.setVerticalAlign(mxConstants.ALIGN_MIDDLE);

			}

			// Installs a mouse listener to handle clicks on overlays
			overlayExpander.setCursor(new Cursor(Cursor.HAND_CURSOR));
			overlayExpander.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// The event carries this cell's key so the listener can tell which source to
					// expand.
					dfcutil.fireAsyncGuiEvent(
							AllGuiEvents.EXPAND_TROUBLE_SHOOTING_SOURCE,
							getKey());
				}
			});
			graphCmp.addCellOverlay(this, overlayExpander);
		}
	}

	/***
	 * 双击鼠标, 显示状态细节
	 * 
	 * @param e
	 */
	public void OnMouseClickOverlay(MouseEvent e) {
		// Acts only on a click count of two or more, so single clicks on the overlay are ignored.
		if (e.getClickCount() >= 2) {
			Component cmp = e.getSource() instanceof Component ? (Component) e.getSource() : null;
			DCoreStatusDetailPanel.showStatusDetailDialog(this.getNode(), getRefOpTimeMill());
		}
	}

	public long getRefOpTimeMill() {
		return _refrenceTime;
	}

	public OpTime getRefOpTime() {
		return new OpTime(getRefOpTimeMill());
	}

	public boolean isTodayFinished() {
		return isTodayFinished(getRefOpTimeMill(), getNode());
	}

	public boolean isTodaySucced() {
		return isTodaySucced(getRefOpTimeMill(), getNode());
	}

	public boolean isTodayFailed() {
		return isTodayFailed(getRefOpTimeMill(), getNode());
	}

	public boolean isTodayIgnoreFail() {
		return isTodayIgnoreFail(getRefOpTimeMill(), getNode());
	}

	/**
	 * Each isToday check first needs the run to be finished at opTime, then looks at the last
	 * run's result.
	 */
	public static boolean isTodayFinished(long opTime, DCoreExe coreExe) {
		return coreExe.isRunFinished(opTime);
	}

	public static boolean isTodaySucced(long opTime, DCoreExe coreExe) {
		return isTodayFinished(opTime, coreExe) && coreExe.isLastRunOK();
	}

	public static boolean isTodayFailed(long opTime, DCoreExe coreExe) {
		return isTodayFinished(opTime, coreExe) && coreExe.isLastRunFailed();
	}

	public static boolean isTodayIgnoreFail(long opTime, DCoreExe coreExe) {
		return isTodayFinished(opTime, coreExe) && coreExe.isLastRunIgnoreFail();
	}

	public boolean isDrawSourceExpander() {
		return _drawSourceExpander;
	}

	public void setDrawSourceExpander(boolean sourceExpander) {
		this._drawSourceExpander = sourceExpander;
	}

	public PsmAndJob getIndex() {
		// Null when no node is set; otherwise builds the index from the node's dependence RDN and
		// dependent job.
		if (getNode() == null)
			return null;
		return new PsmAndJob(getNode().getDependenceRDN(), getNode().getDependJob());
	}
}
