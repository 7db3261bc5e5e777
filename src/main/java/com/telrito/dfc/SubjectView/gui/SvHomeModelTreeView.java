/*
 * Shows a model tree whose node menu offers refresh, export and a merge action, and opens the
 * selected model when the modify action runs. A right-click builds its menu in one of two ways,
 * chosen by debug mode. A click on any menu item reaches actionPerformed. There the inherited
 * handling runs first, then the merge item opens PIMMergePanel, all under a wait cursor.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class SvHomeModelTreeView extends ModelTreeView {
	/**
	 * Registered with this view as listener in the constructor, so its clicks are caught by the
	 * source check in actionPerformed.
	 */
	public JMenuItem jMItem_MergPIM = new JMenuItem(dfcutil.getString("Merge PIM"), GuiResource.getIcon("dfc/merge_16.png"));

	public SvHomeModelTreeView() {
		jBtn_Menu.setVisible(false);
		jMItem_MergPIM.addActionListener(this);
	}

	@Override
	public void showRightPopupMenu(MouseEvent e) {
		// In debug mode the items go on the inherited jPop_Menu and the superclass shows it;
		// otherwise a new menu is built on every click.
		if (ToolUtilities.isDebug()) {
			jPop_Menu.add(jMItem_Refresh);
			jPop_Menu.add(jMItem_MergPIM);
			super.showRightPopupMenu(e);
		} else {
			// Export items appear only when a node is selected; the menu opens 5 pixels right and
			// 1 pixel below the click point.
			JPopupMenu pop = new JPopupMenu();
			pop.add(jMItem_Refresh);
			ModelNode selNode = getSelectedNode();
			if (selNode != null) {
				pop.addSeparator();
				pop.add(jMItem_ExportModel);
				pop.add(jMItem_ExportExcel);
			}
			pop.addSeparator();
			pop.add(jMItem_MergPIM);
			pop.show(jTree, e.getPoint().x + 5, e.getPoint().y + 1);
		}
	}

	@Override
	public void OnBtnModify() throws Exception {
		ModelNode selNode = getSelectedNode();
		// Only a node whose object is a Model opens; no selection, a null object or any other type
		// does nothing.
		if (selNode == null || selNode.mo == null) {
			return;
		} else if (selNode.mo instanceof Model) {
			Model model = (Model) selNode.mo;
			SvGuiUtil.openModel(model);
		} else {
			return;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			// Any Throwable from either handler goes to an error dialog, and finally restores the
			// cursor even when an error occurs.
			super.actionPerformed(e);
			if (e.getSource() == jMItem_MergPIM) {
				this.OnMergPIM();
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	public void OnMergPIM() {
		PIMMergePanel.showDialog(this);
	}

}
