/*
 * An overlay at the right middle of a flow cell passes each mouse press to the owning EFlowPanel's
 * OnExpandDst with the cell node's RDN. The left button passes false and the right button passes
 * true, matching the tooltip's right-click expand-all; other buttons do nothing. Exceptions from
 * the call are shown in an error dialog instead of leaving the listener.
 */
package com.telrito.dfc.gui.eflow;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.gui.dfcutil;
import com.mxgraph.swing.util.mxCellOverlay;
import com.mxgraph.util.mxConstants;
import com.project.gui.common.GuiResource;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class ExpandDstOverlay extends mxCellOverlay {
	EFlowPanel mainPanel = null;
	EflowCell cell = null;

	public ExpandDstOverlay(EFlowPanel panel, final EflowCell cell) {
		super(GuiResource.getIcon("expander_r.png"), dfcutil.getString("Click Expand(Right Expand All)"));
		this.mainPanel = panel;
		this.cell = cell;
		setAlign(mxConstants.ALIGN_RIGHT);
		setVerticalAlign(mxConstants.ALIGN_MIDDLE);
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				try {
					if (e.getButton() == MouseEvent.BUTTON1) {
						mainPanel.OnExpandDst(cell.getNode().getRDN(), false);
					} else if (e.getButton() == MouseEvent.BUTTON3) {// 鼠标右键
						mainPanel.OnExpandDst(cell.getNode().getRDN(), true);
					}
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}
		});
	}
}
