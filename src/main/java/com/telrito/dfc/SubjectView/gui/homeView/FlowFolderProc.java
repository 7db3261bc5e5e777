/*
 * Tree-node handler for a scheduled-flow folder. It lists the folder's children through the
 * service, always shows it as a branch, and fills the popup menu according to the user's flow and
 * folder privileges. Menu clicks go to rename, delete, create-subfolder, create-scheduled-flow and
 * move actions. Each action calls the service before reloading part or all of the scheduled-flow
 * tree. Exceptions from any action are caught in actionPerformed and shown in an error dialog.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.coreJob.DFlowEditePanel;
import com.telrito.dfc.gui.coreJob.FlowFolderTreePanel;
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

import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.FlowFolder;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;

public class FlowFolderProc extends BaseNodeProc implements ActionListener {

	/**
	 * Each menu item registers this handler as its listener, and actionPerformed matches the event
	 * source against these fields by identity.
	 */
	JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);

	JMenuItem jMItem_Modify = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);

	JMenuItem jMItem_CreateScheduledFolder = GuiUtil.createMenuItem("dfc/create_folder_16.png",
	        dfcutil.getString("Create Folder"), this);
	JMenuItem jMItem_CreateScheduledFlow = GuiUtil.createMenuItem("dfc/core_job_16.png",
	        dfcutil.getString("Create Scheduled Flow"), this);

	JMenuItem jMItem_MoveFlow2Folder = GuiUtil.createMenuItem("dfc/move_to_folder.png",
	        dfcutil.getString("Move to Folder"), this);

	public FlowFolderProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public List getChildList() throws Exception {
		// Children come from the service for this folder's model object on every call.
		return dfcutil.getDfcIntf().getChildFlowOrFolder(_node.mo);
	}

	@Override
	public Dockable getDetailPanel() throws Exception {

		return null;
	}

	@Override
	public boolean isLeaf() {
		// Never a leaf, so a folder with no children can still be expanded.
		return false;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		// Create Scheduled Flow needs FLOW_CREATE_UPDATE. Create Folder and Modify need
		// FLOW_GROUP_CREATE_UPDATE, Delete needs FLOW_GROUP_DELETE, and Move needs both folder
		// privileges.
		if (smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE")) {
			pop.addSeparator();
			pop.add(jMItem_CreateScheduledFlow);
		}

		boolean folderCU = smGuiUtil.hasPrivilege("FLOW_GROUP_CREATE_UPDATE");
		boolean folderDel = smGuiUtil.hasPrivilege("FLOW_GROUP_DELETE");

		if (folderCU) {
			pop.addSeparator();
			pop.add(jMItem_CreateScheduledFolder);
			pop.add(jMItem_Modify);
		}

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
		renderer.setIcon(GuiResource.getIcon("dfc/schedulefolder.png"));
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
			} else if (e.getSource() == jMItem_CreateScheduledFolder) {
				ScheduleFlowRootProc.OnBtnCreateFlowFolder(this._parentTreeView, this._node);
			} else if (e.getSource() == jMItem_CreateScheduledFlow) {
				OnCreateFlow();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
	}

	public void OnModify() throws Exception {
		String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"),
		        _node.mo.getName());
		// No server call is made when the name is empty or the same as the current one.
		if (ToolUtilities.isStringEmpty(sNewName)
		        || (0 == ToolUtilities.compareString(sNewName, _node.mo.getName())))
			return;

		// The rename is applied to a clone, so a failing updateMo leaves the node's object
		// unchanged. The server's returned copy then replaces it.
		FlowFolder newMo = (FlowFolder) _node.mo.clone();
		newMo.setName(sNewName);
		newMo = (FlowFolder) dfcutil.getDfcIntf().updateMo(newMo);

		_node.mo = newMo;
		GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
		_parentTreeView.reloadDataLater(_node, true, true);
	}

	public void OnDelete() throws Exception {
		if (0 != JOptionPane.showConfirmDialog(_parentTreeView,
		        dfcutil.getString("Are you sure want to delete all selected items"), "",
		        JOptionPane.YES_NO_OPTION)) {
			return;
		}
		// Every selected folder is deleted. The whole scheduled-flow tree is then reloaded from
		// its root. If the root node is not in the tree, nothing is reloaded.
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		// An empty selection deletes only the folder this handler belongs to.
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			dfcutil.getDfcIntf().deleteMo(_node.mo.getRDN());
		} else {
			for (MoNode selNode : selNodes) {
				// Only folders are deleted; null nodes and other kinds of object are skipped.
				if ((selNode != null) && (selNode.getMo() instanceof FlowFolder))
					dfcutil.getDfcIntf().deleteMo(selNode.getMo().getRDN());
			}
		}

		MoNode rootNode = _parentTreeView.findNodeByMoId(null,
		        dfcutil.getDfcIntf().getScheduledFlowRoot().getRDN());
		if (rootNode != null)
			_parentTreeView.reloadData(rootNode, true);
	}

	public void OnCreateFlow() throws Exception {
		// The new scheduled flow is named "New Scheduled Flow" before the user edits it. A null
		// result from the dialog cancels creation.
		ScheduledFlow newRoot = dfcutil.getDfcIntf().newScheduledFlowMO("New Scheduled Flow");
		newRoot = (ScheduledFlow) DFlowEditePanel.showEditDialog(newRoot);
		if (newRoot == null)
			return;

		DCoreRoot newFlow = dfcutil.getDfcIntf().createScheduledFlow(newRoot);
		// After the server creates the flow, it is placed under this folder by RDN. The tree
		// reloads later and selects it once it appears.
		dfcutil.getDfcIntf().moveFlow2Folder(newFlow.getRDN(), this.getRDN(), false);

		this._parentTreeView.reloadDataLater(this._node, true, true);
		this._parentTreeView.selectMoNodeLater(newFlow.getRDN());
	}

	public void OnMenuMove2Folder() throws Exception {
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(selNodes))
			return;

		// Every selected node's ID goes into the exclusion set given to the destination chooser.
		Set<String> exclude = new TreeSet<String>();
		for (MoNode selNode : selNodes) {
			exclude.add(selNode.getMoID());
		}
		Point mousePt = CNClientUtil.getTopoWindow().getMousePosition();
		ManagedData dstFolder = FlowFolderTreePanel.showSelectDialog(mousePt,
		        dfcutil.getDfcIntf().getScheduledFlowRoot(), exclude);
		if (dstFolder == null)
			return;
		for (MoNode selNode : selNodes) {
			// A selected node is moved only if it is a folder whose parent RDN differs from the
			// destination's RDN. For example, moving a folder to the folder that already contains
			// it is skipped.
			if ((selNode != null) && (selNode.getMo() != null)
			        && (selNode.getMo() instanceof FlowFolder)
			        && !ToolUtilities.isStringEqual(dstFolder.getRDN(),
			                DNParser.getRDN(selNode.getMo().getPDN()))) {
				ManagedData newFolder = dfcutil.getDfcIntf()
				        .moveFolder2Folder(selNode.getMo(), dstFolder.getRDN());
				// The node holds the moved folder, so the later reselection uses its new position.
				selNode.mo = newFolder;
			}
		}
		MoNode rootNode = _parentTreeView.findNodeByMoId(null,
		        dfcutil.getDfcIntf().getScheduledFlowRoot().getRDN());
		if (rootNode != null)
			_parentTreeView.reloadData(rootNode, true);

		// The destination node is fetched again through the server after the reload. The moved
		// nodes are reselected only if it is found.
		MoNode folderNode = _parentTreeView.findNodeFromServer(null, dstFolder.getRDN());
		if (folderNode != null) {
			GuiUtil.expandTree(_parentTreeView.getTree(), folderNode, 0);
			_parentTreeView.selectMoNodesLater(selNodes);
		}
	}
}
