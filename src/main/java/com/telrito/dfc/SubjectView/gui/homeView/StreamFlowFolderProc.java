/*
 * Handles a streaming flow folder node in the home tree view. It lists the folder's child flows
 * and subfolders from the server and builds a right-click menu gated by user privileges. Menu
 * clicks are dispatched to rename, delete, move or create actions. Creating a folder or a flow is
 * handed to static methods on StreamFlowRootProc, with this node as the parent. After renaming,
 * the tree is reloaded from this node; after deleting or moving, it is reloaded from the streaming
 * flow root.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.coreJob.StreamFlowFolderTreePanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.datacore.StreamFlowFolder;

public class StreamFlowFolderProc extends BaseNodeProc implements ActionListener {

	JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
	JMenuItem jMItem_Modify = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);

	JMenuItem jMItem_CreateFolder = GuiUtil.createMenuItem("dfc/create_folder_16.png", dfcutil.getString("Create Folder"), this);
	JMenuItem jMItem_CreateFlow = GuiUtil.createMenuItem("dfc/stream_flow.png", dfcutil.getString("Create Streaming Flow"), this);

	JMenuItem jMItem_MoveFlow2Folder = GuiUtil.createMenuItem("dfc/move_to_folder.png", dfcutil.getString("Move to Folder"), this);

	public StreamFlowFolderProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public List getChildList() throws Exception {
		// Children are fetched from the server on each call, not cached here.
		return dfcutil.getDfcIntf().getChildStreamFlowOrFolder(_node.mo);
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	@Override
	public boolean isLeaf() {
		// This is always non-leaf, so even an empty folder shows as expandable.
		return false;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		if (smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE")) {
			pop.addSeparator();
			pop.add(jMItem_CreateFlow);
		}

		boolean folderCU = smGuiUtil.hasPrivilege("FLOW_GROUP_CREATE_UPDATE");
		boolean folderDel = smGuiUtil.hasPrivilege("FLOW_GROUP_DELETE");

		if (folderCU) {
			pop.addSeparator();
			pop.add(jMItem_CreateFolder);
			pop.add(jMItem_Modify);
		}

		// Moving needs both folder privileges. A user with only FLOW_GROUP_CREATE_UPDATE sees
		// Create Folder and Modify, but neither Move nor Delete.
		if (folderCU && folderDel) {
			pop.add(jMItem_MoveFlow2Folder);
		}

		if (folderDel) {
			pop.addSeparator();
			pop.add(jMItem_Delete);
		}

	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dfc/stream_folder_16.png"));
		renderer.setText(_node.mo.getName());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {

			if (e.getSource() == jMItem_MoveFlow2Folder) {
				OnMenuMove2Folder();
			} else if (e.getSource() == jMItem_Modify) {
				OnModify();
			} else if (e.getSource() == jMItem_Delete) {
				OnDelete();
			} else if (e.getSource() == jMItem_CreateFolder) {
				StreamFlowRootProc.OnBtnCreateFlowFolder(_parentTreeView, _node);
			} else if (e.getSource() == jMItem_CreateFlow) {
				StreamFlowRootProc.OnCreateFlow(_parentTreeView, _node);
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
	}

	public void OnModify() throws Exception {
		String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"), _node.mo.getName());

		// An empty or unchanged name sends nothing to the server.
		if (ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.compareString(sNewName, _node.mo.getName()) == 0) {
			return;
		}

		// The rename is sent on a clone. _node.mo is replaced with the server's returned object
		// only after updateMo returns.
		StreamFlowFolder newMo = (StreamFlowFolder) _node.mo.clone();
		newMo.setName(sNewName);
		newMo = (StreamFlowFolder) dfcutil.getDfcIntf().updateMo(newMo);

		_node.mo = newMo;
		GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);

		_parentTreeView.reloadDataLater(_node, true, true);
	}

	public void OnDelete() throws Exception {
		// Swing's OK_OPTION and YES_OPTION share the value 0, so choosing Yes continues.
		if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all selected items"), "", JOptionPane.YES_NO_OPTION)) {
			return;
		}

		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		// With nothing selected, this node's own folder is deleted.
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			dfcutil.getDfcIntf().deleteMo(_node.mo.getRDN());
		} else {
			for (MoNode selNode : selNodes) {
				// Only folders are deleted; null nodes and other kinds of object are skipped.
				if (selNode == null || !(selNode.getMo() instanceof StreamFlowFolder)) {
					continue;
				}
				dfcutil.getDfcIntf().deleteMo(selNode.getMo().getRDN());
			}
		}

		MoNode rootNode = _parentTreeView.findNodeByMoId(null, dfcutil.getDfcIntf().getStreamFlowRootRoot().getRDN());
		if (rootNode != null) {
			_parentTreeView.reloadData(rootNode, true);
		}
	}

	public void OnMenuMove2Folder() throws Exception {
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			return;
		}

		// The ids of the selected nodes are handed to the picker as its exclusion set.
		Set<String> exclude = new TreeSet<String>();
		for (MoNode selNode : selNodes) {
			exclude.add(selNode.getMoID());
		}

		Point mousePt = CNClientUtil.getTopoWindow().getMousePosition();

		ManagedData dstFolder = StreamFlowFolderTreePanel.showSelectDialog(mousePt, dfcutil.getDfcIntf().getStreamFlowRootRoot(), exclude);
		if (dstFolder == null) {
			return;
		}

		for (MoNode selNode : selNodes) {
			if (selNode == null || selNode.getMo() == null || !(selNode.getMo() instanceof StreamFlowFolder)) {
				continue;
			}

			// A folder whose parent RDN already equals the destination stays where it is. Moved
			// nodes take the object the server returns, so the later reselection uses the updated
			// folders.
			if (!ToolUtilities.isStringEqual(dstFolder.getRDN(), DNParser.getRDN(selNode.getMo().getPDN()))) {

				ManagedData newFolder = dfcutil.getDfcIntf().moveFolder2Folder(selNode.getMo(), dstFolder.getRDN());
				selNode.mo = newFolder;
			}

		}

		// The root subtree is reloaded first. Then the destination is fetched again from the
		// server, expanded, and the moved nodes reselected.
		MoNode rootNode = _parentTreeView.findNodeByMoId(null, dfcutil.getDfcIntf().getStreamFlowRootRoot().getRDN());
		if (rootNode != null) {
			_parentTreeView.reloadData(rootNode, true);
		}

		MoNode folderNode = _parentTreeView.findNodeFromServer(null, dstFolder.getRDN());
		if (folderNode != null) {
			GuiUtil.expandTree(_parentTreeView.getTree(), folderNode, 0);
			_parentTreeView.selectMoNodesLater(selNodes);
		}
	}
}
