/*
 * Shows a modal, single-selection tree whose top node is an object the caller supplies, and
 * returns the folder the user picks. getChildList answers a null node, or a node without an
 * object, with a one-element list holding getVisibleRoot(), so that object becomes the tree's only
 * top entry. Deeper levels come from the parent view. selectFolder builds an anonymous subclass
 * that supplies the root and refuses non-folder children, expands the tree, and shows the dialog.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.util.List;

import javax.swing.tree.TreeSelectionModel;

import modeldef.com.telrito.dfc.FolderMo;

public abstract class FolderSelectTree extends SvHomeTreeView {

	public abstract ManagedData getVisibleRoot();

	@Override
	public List getChildList(MoNode pNode) throws Exception {
		if (pNode == null || pNode.mo == null) {
			return ToolUtilities.newArrayList(getVisibleRoot());
		}
		return super.getChildList(pNode);
	}

	public static FolderMo selectFolder(ManagedData rootMo, Point ptScreen) {
		FolderSelectTree tree = new FolderSelectTree() {

			@Override
			public MoNode insertNode(MoNode root, ManagedData mo) {
				if (!(mo instanceof FolderMo)) {
					return null;
				}
				return super.insertNode(root, mo);
			}

			@Override
			public ManagedData getVisibleRoot() {
				return rootMo;
			}
		};
		tree.getTree().getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		GuiUtil.expandTree(tree.getTree(), null, -1);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(tree, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
		dlg.setPreferredSize(new Dimension(250, 300));
		if (ptScreen != null) {
			dlg.setLocation(ptScreen);
		}
		dlg.pack();
		// A false result from showModel(true) means the dialog was not confirmed, so no folder is
		// returned. An empty selection or a non-folder node also yields null.
		if (!dlg.showModel(true)) {
			return null;
		}
		MoNode selNode = tree.getSelectedNode();
		if (selNode == null || selNode.mo == null) {
			return null;
		}
		if (selNode.mo instanceof FolderMo) {
			return (FolderMo) selNode.mo;
		}
		return null;
	}
}
