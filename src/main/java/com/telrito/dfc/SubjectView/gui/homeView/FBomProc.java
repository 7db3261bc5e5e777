/*
 * Tree-node handler for an FBom object in the home tree view. It draws the node with an error or a
 * normal icon, opens the FBom editor when details are requested, and puts Move to Folder and
 * Delete in the popup menu. Both menu items use this object as their listener, so actionPerformed
 * sends each click to OnBtnDelete or OnBtnMove2Folder and shows any exception in an error dialog.
 * Each action works on the tree's current selection, not only on this node, and ends by reloading
 * or refreshing the tree.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.FolderSelectTree;
import com.telrito.dfc.SubjectView.gui.MainEditor.FBomOpener;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.mda.FBom;

public class FBomProc extends BaseNodeProc implements ActionListener {

	protected JMenuItem jMItem_MoveFlow2Folder = GuiUtil.createMenuItem("dfc/move_to_folder.png", dfcutil.getString("Move to Folder"), this);
	JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);

	public FBomProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(((FBom) this.getMo()).hasError() ? GuiResource.getIcon("dfc/fbom_error.png")
		        : GuiResource.getIcon("dfc/fbom.png"));
		renderer.setText(getNodeLable());
	}

	@Override
	public String getNodeLable() {
		// A node without a model object gets an empty label instead of failing on the FBom cast.
		if ((_node == null) || (_node.mo == null)) {
			return "";
		}
		FBom fbom = (FBom) _node.mo;
		return fbom.getNameText();
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		// The editor is opened here as a side effect, and null is returned instead of a panel.
		FBomOpener.openEditor(this.getRDN());
		return null;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		// Both items need a normally writable state and the ENV_DELETE privilege; without either,
		// this handler adds nothing to the menu.
		if (smGuiUtil.isNormalWritable() && smGuiUtil.hasPrivilege("ENV_DELETE")) {
			pop.add(jMItem_MoveFlow2Folder);
			pop.addSeparator();

			pop.add(jMItem_Delete);
		}
	}

	public void OnBtnDelete() throws Exception {
		// showConfirmDialog returns 0 (YES_OPTION) only for Yes; choosing No or closing the dialog
		// returns without deleting anything.
		if (0 != JOptionPane.showConfirmDialog(_parentTreeView,
		        dfcutil.getString("Are you sure want to delete all selected items") + "?\n"
		                + dfcutil.getString("This is a dangerous operation") + " ! ! !",
		        dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
			return;
		}

		try {
			List<MoNode> lstNodes = this.getTree().getSelectedNodes();
			// Each selected node is deleted on the server and then removed from the tree. An
			// exception ends the loop, so nodes already handled stay deleted and the rest are left
			// in place.
			for (MoNode node : lstNodes) {
				dfcutil.getDfcIntf().deleteMo(node.getMoID());
				GuiUtil.removeTreeNode(getTree().getTree(), node);
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		} finally {
			// This reload runs even after a failed delete, so the parent of this node is brought
			// back in line with the server.
			this._parentTreeView.reloadDataLater((MoNode) getNode().getParent(), true);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jMItem_Delete) {
				OnBtnDelete();
			} else if (jMItem_MoveFlow2Folder.equals(e.getSource())) {
				OnBtnMove2Folder();
			}
		} catch (Exception err) {
			DetailErrorMsg.showError(_parentTreeView, err);
		}

	}

	public void OnBtnMove2Folder() throws Exception {
		List<MoNode> lstNodes = _parentTreeView.getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(lstNodes))
			return;

		// 移除folder
		Iterator<MoNode> it = lstNodes.iterator();
		// Only nodes that have a model object that is not a FolderMo stay in the list; folders and
		// empty nodes are removed before the move.
		while (it.hasNext()) {
			MoNode node = it.next();
			if ((node.mo != null) && !(node.mo instanceof FolderMo))
				continue;

			it.remove();
		}

		if (ToolUtilities.isObjectEmpty(lstNodes))
			return;

		Point mousePt = CNClientUtil.getTopoWindow().getMousePosition();
		FolderMo folder = FolderSelectTree.selectFolder(_parentTreeView._fbomRoot, mousePt);
		if (folder == null)
			return;

		for (MoNode node : lstNodes) {
			dfcutil.getDfcIntf().moveMo2Folder(node.getMoID(), folder.getRDN(), false);
		}

		_parentTreeView.OnRefreshAll();

		// The full refresh rebuilds the nodes, so the destination folder's node is looked up again
		// by RDN. It is then expanded one level and the moved nodes are reselected.
		MoNode realFolderNode = _parentTreeView.findNodeByMoId(null, folder.getRDN());
		GuiUtil.expandTree(_parentTreeView.getTree(), realFolderNode, 1);
		_parentTreeView.selectMoNodes(lstNodes);
	}
}
