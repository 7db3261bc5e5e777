/*
 * Model tree used as a modal picker for PIM models, in single-select or multi-select form. It
 * hides the menu button, ignores right-clicks and selection changes, and confirms the enclosing
 * JSimpleDialog when exactly one node is double-clicked. showSelectDialog forces single selection
 * and reopens the dialog until OK is pressed on a node that passes isValidModelNode; cancel
 * returns null. showMultiSelectDialog keeps the view's own selection mode and returns the Model
 * objects of the selected nodes that pass validation.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.tree.TreeSelectionModel;

public class ModelSelectView extends ModelTreeView {

	@Override
	public void jbInit() {
		super.jbInit();
		jBtn_Menu.setVisible(false);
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
		if (!(wnd instanceof GuiUtil.JSimpleDialog)) {
			return;
		}
		GuiUtil.JSimpleDialog dlg = (GuiUtil.JSimpleDialog) wnd;
		dlg.OnBtnOK();
	}

	@Override
	public void OnTreeSelChange() {
	}

	public static ModelTreeView.ModelNode showSelectDialog(Component parent) throws Exception {
		ModelSelectView modelView = new ModelSelectView();
		// Single selection is set only in this method, so getSelectedNode refers to the one node
		// the user picked.
		modelView.jTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		modelView.OnRefreshAll();
		GuiUtil.expandTreeLater(modelView.jTree, null, -1);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(modelView, parent, dfcutil.getInstance(), true);
		dlg.setTitle(dfcutil.getString("Please Select PIM"));
		dlg.setPreferredSize(new Dimension(250, 550));
		while (dlg.showModel()) {
			ModelTreeView.ModelNode modelNode = modelView.getSelectedNode();
			if (modelView.isValidModelNode(modelNode)) {
				return modelNode;
			} else {
				JOptionPane.showMessageDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Please Select PIM"));
				continue;
			}
		}
		return null;
	}

	public static List<Model> showMultiSelectDialog(Component parent) throws Exception {
		return showMultiSelectDialog(parent, new ModelSelectView());
	}

	/**
	 * This overload lets the caller pass a view it has already created or subclassed. The view is
	 * refreshed and placed in the dialog here.
	 */
	public static List<Model> showMultiSelectDialog(Component parent, ModelSelectView modelView)
			throws Exception {
		modelView.OnRefreshAll();
		GuiUtil.expandTreeLater(modelView.jTree, null, -1);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(modelView, parent, dfcutil.getInstance(), true);
		dlg.setTitle(dfcutil.getString("Please Select PIM"));
		dlg.setPreferredSize(new Dimension(250, 550));
		// An empty selection re-prompts, but a selection in which no node passes isValidModelNode
		// is accepted and returns an empty list. For example, selecting only folders returns a
		// list of size 0, not null.
		while (dlg.showModel()) {
			List<ModelTreeView.ModelNode> nodes = modelView.getSelectedNodes();
			if (ToolUtilities.isObjectEmpty(nodes)) {
				JOptionPane.showMessageDialog(CNClientUtil.getTopoWindow(), dfcutil.getString("Please Select PIM"));
				continue;
			}
			List<Model> selModes = new ArrayList<Model>();
			for (ModelTreeView.ModelNode node : nodes) {
				if (!modelView.isValidModelNode(node)) {
					continue;
				}
				// Each node that passes validation has its mo cast to Model. Nodes that fail
				// validation are skipped silently rather than re-prompting.
				selModes.add((Model) node.mo);
			}
			return selModes;
		}

		return null;
	}

}
