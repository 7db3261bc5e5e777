/*
 * Tree of data-flow patterns used as a modal DFP picker. getChildList makes _mo_DFPatternRoot the
 * single top-level child. selectDfp leaves out the object whose RDN equals excludeDfp, shows the
 * tree in a simple dialog and returns the chosen DFP or null. A double-click on a DFP inside such
 * a dialog confirms it as if OK were pressed.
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

import modeldef.com.telrito.dfc.mda.DFP;

public class DfpTree extends SvHomeTreeView {
	@Override
	public List getChildList(MoNode pNode) throws Exception {
		if(pNode == null || pNode.mo == null) return ToolUtilities.newArrayList(_mo_DFPatternRoot);
		return super.getChildList(pNode);
	}
	
	@Override
	public void OnDoubleClickTreeNode() {
		MoNode node=getSelectedNode();
		// Only a DFP node inside a JSimpleDialog closes the dialog; other nodes, or this tree
		// shown outside such a dialog, keep the inherited double-click handling.
		if(node!=null&&node.getMo() instanceof DFP) {
			GuiUtil.JSimpleDialog dlg=(GuiUtil.JSimpleDialog)GuiUtil.getParent(this, GuiUtil.JSimpleDialog.class);
			if(dlg!=null) {
				dlg.OnBtnOK();
				return;
			}
		}
		super.OnDoubleClickTreeNode();
	}
	
	
	/**
	 * @param ptScreen gui上的位置
	 * @param excludeDfp 需要排除的DFP
	 * */
	public static DFP selectDfp(Point ptScreen,String excludeDfp) {
		DfpTree tree=new DfpTree(){
			@Override
			public MoNode insertNode(MoNode root, ManagedData mo) {
				// Returning null keeps the object whose RDN matches excludeDfp out of the tree, so
				// it cannot be selected.
				if(mo!=null&&ToolUtilities.isStringEqual(mo.getRDN(), excludeDfp)) {
					return null;
				}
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
		if(!dlg.showModel(true)) {
			return null;
		}
		MoNode selNode = tree.getSelectedNode();
		// Folders or the root can be selected in the tree but yield null, since only a DFP is
		// returned.
		if(selNode == null || selNode.mo == null || !(selNode.mo instanceof DFP)) {
			return null;
		}
		return (DFP)selNode.mo;
	}
}
