/*
 * Model tree limited to PIM folders, used as a modal folder picker. getChlidList keeps only
 * PIMFolder children and the root node is shown. The menu button is hidden, right-click and
 * selection-change handlers do nothing, and double-clicking exactly one node presses OK on the
 * enclosing dialog. showSelectDialog refreshes and expands the tree, then loops. OK with a node
 * that passes isValidFolderNode returns that node; OK with anything else shows a prompt and
 * reopens the dialog. Cancel returns null.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import modeldef.com.telrito.dfc.mda.PIMFolder;

public class ModelFolderSelectView extends ModelTreeView {
	private static final long serialVersionUID = 4839565543820550249L;

	public ModelFolderSelectView() {
		super();
		this.jTree.setRootVisible(true);
	}

	@Override
	public void jbInit() {
		super.jbInit();
		this.jBtn_Menu.setVisible(false);
		this.doLayout();
	}

	@Override
	public void OnRightClick(MouseEvent e) {
	}

	@Override
	public void OnDoubleClickTreeNode() {
		List<ModelTreeView.ModelNode> sel = this.getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(sel) || sel.size() > 1) {
			return;
		}
		Window wnd = GuiUtil.getWindowForComponent(this);
		// Only a view placed directly in a JSimpleDialog window confirms on double-click;
		// elsewhere the double-click has no effect.
		if (!(wnd instanceof GuiUtil.JSimpleDialog)) {
			return;
		}
		GuiUtil.JSimpleDialog dlg = (GuiUtil.JSimpleDialog) wnd;
		dlg.OnBtnOK();
	}

	@Override
	public void OnTreeSelChange() {
	}

	@Override
	public List getChlidList(String sPDN) throws Exception {
		List lst = super.getChlidList(sPDN);
		if (ToolUtilities.isObjectEmpty(lst)) {
			return lst;
		}
		// The list returned by the parent is edited in place through the iterator, dropping nulls
		// and every non-PIMFolder entry.
		Iterator it = lst.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj != null && obj instanceof PIMFolder) {
				continue;
			}
			it.remove();
		}
		return lst;
	}

	public static ModelTreeView.ModelNode showSelectDialog(Component parent) throws Exception {
		ModelFolderSelectView modelView = new ModelFolderSelectView();
		modelView.OnRefreshAll();
		GuiUtil.expandTree(modelView.jTree, modelView.getRootNode(), -1);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(modelView, parent, dfcutil.getInstance(), true);
		dlg.setTitle(dfcutil.getString("Please Select PIM Folder"));
		dlg.setPreferredSize(new Dimension(250, 450));
		// Each confirmation re-reads the selection, so the user stays in the dialog until a valid
		// folder is chosen or the dialog is cancelled.
		while (dlg.showModel()) {
			ModelTreeView.ModelNode modelNode = modelView.getSelectedNode();
			if (modelNode != null && modelView.isValidFolderNode(modelNode)) {
				return modelNode;
			} else {
				JOptionPane.showMessageDialog(CNClientUtil.getTopoWindow(),
						dfcutil.getString("Please Select PIM Folder"));
				continue;
			}
		}
		return null;
	}

}
