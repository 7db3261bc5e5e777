/*
 * A graph cell wraps one EFlowNode, taking its key, name and RDN from the node, and hands style,
 * label and icon to the EFlowGuiPlugin. The coreStatus field selects a status icon and text.
 * initOverlay rebuilds the status overlay from them while keeping the expand and main-flow
 * overlays.
 */
package com.telrito.dfc.gui.eflow;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DataCoreLayer.ImageCell;
import com.telrito.dfc.mgr.EFlow.EFlowGuiPlugin;
import com.telrito.dfc.mgr.EFlow.EFlowNode;
import com.mxgraph.swing.extend.BaseGraphEditor;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.util.mxCellOverlay;
import com.mxgraph.swing.util.mxICellOverlay;
import com.project.gui.common.GuiResource;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import modeldef.com.telrito.dfc.datacore.DCoreBase;

public class EflowCell extends ImageCell {
	/**
	 * The node is stored before setValue, because the overridden setValue immediately restyles the
	 * cell through the plugin.
	 */
	public EflowCell(EFlowNode node) {
		assert node != null;
		this._node = node;
		setValue(node.getName());
	}

	EFlowNode _node = null;

	public EFlowNode getNode() {
		return _node;
	}

	@Override
	public void initCellStyle(boolean blVertical) {
		EFlowGuiPlugin.getPlugin().initCellStyle(this, blVertical);
	}

	/**
	 * Gives access to the inherited ImageCell styling, which initCellStyle above replaces with the
	 * plugin's styling.
	 */
	public void initCellStyleOrg(boolean blVertical) {
		super.initCellStyle(blVertical);
	}

	@Override
	public String getKey() {
		return getRDN();
	}

	@Override
	public String getName() {
		return getNode() == null ? super.getName() : getNode().getName();
	}

	/** 刷新cel的样式 */
	@Override
	public void setValue(Object obj) {
		super.setValue(obj);
		this.initCellStyle(false);
	}

	public String getRDN() {
		return getNode() == null ? null : getNode().getRDN();
	}

	@Override
	public String getCellLabel() {
		return EFlowGuiPlugin.getPlugin().getCellLabel(this);
	}

	public String getLabel() {
		return getCellLabel();
	}

	@Override
	public String getImagePath(boolean isVertical) {
		return EFlowGuiPlugin.getPlugin().getCellIcon(this);
	}

	/**
	 * 根据状态定义 设置单元格显示的叠加图标
	 */
	@Override
	public void initOverlay(final mxGraphComponent graphCmp, boolean isLayoutVertical) {
		// Removes every existing overlay except the two expand overlays and the main-flow marker,
		// then adds a warning overlay only when the status has both an icon and a description; the
		// default status 9 has no icon, so it gets no status overlay.
		mxICellOverlay[] ov = graphCmp.getCellOverlays(this);
		// 初始化节点状态叠加图标
		if (ov != null) {
			// 清理旧状态图标
			for (mxICellOverlay o : ov) {
				if (o instanceof ExpandSrcOverlay == false && o instanceof ExpandDstOverlay == false) {
					if (o instanceof MainNodeFlagOverlay) {// 主控流程头标
						continue;
					}
					graphCmp.removeCellOverlay(this, o);
				}
			}
		}
		String sIcon = getStatusImage();
		String sText = getStatusMsg();
		if (!ToolUtilities.isStringEmpty(sIcon) && !ToolUtilities.isStringEmpty(sText)) {
			final mxCellOverlay overlay1 = (mxCellOverlay) graphCmp.setCellWarning(this, sText, GuiResource.getIcon(sIcon));
			// Clicks go to the graph component, which must be a BaseGraphEditor for the cast to
			// succeed.
			overlay1.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					((BaseGraphEditor) graphCmp).OnClickOverlay(e, EflowCell.this, overlay1);
				}
			});

		}
	}

	// 节点的状态
	public int coreStatus = 9;

	public int getCoreStatus() {
		return coreStatus;
	}

	public void setCoreStatus(int coreStatus) {
		this.coreStatus = coreStatus;
	}

	public String getStatusImage() {
		// Statuses -1 and 10 share the clock icon; 9 and any value not listed return null.
		switch (getCoreStatus()) {
		case -1:
			return "dfc/clock_small.gif";
		case 2:
			return "etl/pause_16.gif";
		case 3:
			return "dfc/pooling.gif";
		case 4:
			return "busy4.gif";
		case 5:
			return "OK_16.png";
		case 6:
			return "dfc/Error_flash_16.png";
		case 7:
			return "dfc/ignoreError_16.png";
		case 8:
			return "dfc/terminate_16.png";
		case 10:
			return "dfc/clock_small.gif";
		default:
			return null;
		}
	}

	public String getStatusMsg() {
		return DCoreBase.getStatusDesc(getCoreStatus());
	}
}
