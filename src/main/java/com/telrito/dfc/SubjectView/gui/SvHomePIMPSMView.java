/*
 * Builds a home dock view that splits a model tree (top) from a PSM table (bottom). The table has
 * its add, delete and modify buttons hidden, ignores right-clicks and opens the selected row's
 * object through SvGuiUtil.openPSM. The constructor sets the icon and calls jbInit, which discards
 * any previous children before rebuilding.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.psm.PSMTableMiniPanel;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;

import java.awt.GridLayout;
import java.awt.event.MouseEvent;

import javax.swing.JSplitPane;

public class SvHomePIMPSMView extends DFCBaseDockView {

	SvHomeModelTreeView jTree;
	PSMTableMiniPanel jTable;

	public SvHomePIMPSMView() {
		getDockKey().setIcon(GuiResource.getIcon("dev/homeBase.png"));
		jbInit();
	}

	@Override
	public void initGuiEventLsnr() {
		dfcutil.removeAllListenerOfComponent(this);
		if (jTable != null) {
			jTable.initGuiEventLsnr();
		}
	}

	public JSplitPane jbInit() {
		this.removeAll();
		jTree = new SvHomeModelTreeView();

		// An anonymous subclass replaces right-click handling with nothing and makes modify open
		// the selected row; a row index below 0 means no selection.
		jTable = new PSMTableMiniPanel() {
			@Override
			public void OnRightClick(MouseEvent e) {
			}

			@Override
			public void OnBtnModify() {
				int iRow = this.jTbl_MO.getSelectedRow();
				if (iRow < 0) {
					return;
				}
				ManagedData mo = getMoByRow(iRow);
				if (mo == null) {
					return;
				}
				try {
					SvGuiUtil.openPSM(mo);
				} catch (Exception exp) {
					// Open failures are only logged to the console and the stack trace, with no
					// dialog.
					dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(exp, true));
					exp.printStackTrace();
				}
			};
		};
		jTable.jBtn_Add.setVisible(false);
		jTable.jBtn_Delete.setVisible(false);
		jTable.jBtn_Modify.setVisible(false);

		// With VERTICAL_SPLIT the left component sits on top and the right below; the divider
		// starts 400 pixels from the top.
		final JSplitPane jSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		jSplitPane.setLeftComponent(jTree);
		jSplitPane.setRightComponent(jTable);
		jSplitPane.setDividerLocation(400);

		this.setLayout(new GridLayout(1, 1));
		this.add(jSplitPane);
		// A failed initial tree refresh is ignored, so the split pane is still returned and shown.
		try {
			jTree.OnRefreshAll();
		} catch (Exception exp) {
		}
		return jSplitPane;
	}

}
