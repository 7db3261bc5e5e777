/*
 * Presents the data-flow-pattern tree as a modal folder picker. getChildList makes
 * _mo_DFPatternRoot the single top-level child. selectFolder builds an anonymous subclass whose
 * insertNode drops every object that is not a DfpFolder, and shows it in a simple dialog. It
 * returns the chosen FolderMo, or null when the dialog reports false or the selection is not a
 * FolderMo.
 */
package com.telrito.dfc.gui.DflowPattern;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.util.List;

import javax.swing.tree.TreeSelectionModel;

import modeldef.com.telrito.dfc.DFlowPattern.DfpFolder;
import modeldef.com.telrito.dfc.FolderMo;

public class DfpFolderTree extends SvHomeTreeView {
	@Override
	public List getChildList(MoNode pNode) throws Exception {
		// A null node, or a node without an object, means the top level is being asked for, so
		// _mo_DFPatternRoot is the only top-level entry; deeper levels use the inherited lookup.
		if(pNode == null || pNode.mo == null) return ToolUtilities.newArrayList(_mo_DFPatternRoot);
		return super.getChildList(pNode);
	}
	
	public static FolderMo selectFolder(Point ptScreen) {
		DfpFolderTree tree=new DfpFolderTree(){
			@Override
			public MoNode insertNode(MoNode root, ManagedData mo) {
				if(!(mo instanceof DfpFolder)) return null;
				return super.insertNode(root, mo);
			}
		};
		tree.getTree().getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		GuiUtil.expandTree(tree.getTree(), null, -1);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(tree, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
		dlg.setPreferredSize(new Dimension(250,300));
		if(ptScreen != null) {
			dlg.setLocation(ptScreen);
		}
		dlg.pack();
		// showModel blocks until the dialog closes; a false result returns null before any
		// selection is read.
		if(!dlg.showModel(true)) {
			return null;
		}
		MoNode selNode = tree.getSelectedNode();
		// The check is on FolderMo, not on the DfpFolder filter used for insertion, so a selected
		// root or other node that is not a FolderMo still yields null.
		if(selNode == null || selNode.mo == null || !(selNode.mo instanceof FolderMo)) {
			return null;
		}
		return (FolderMo)selNode.mo;
	}
}
