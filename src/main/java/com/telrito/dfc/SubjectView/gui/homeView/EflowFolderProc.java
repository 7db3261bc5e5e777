/*
 * Handles a folder node in the EFlow tree. It lists the folder's children from the server, builds
 * the folder's context menu and carries out new flow, new folder, rename and delete. getChildList
 * fetches the children, loads extra info for each flow and returns them ordered by sortChild. Menu
 * events are matched by source in actionPerformed, and any exception is shown in an error dialog.
 * Every change is followed by a reload of the affected tree node, usually deferred with
 * reloadDataLater.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.coreJob.EFlowEditPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.EFlow.EFlowFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class EflowFolderProc extends BaseNodeProc implements ActionListener {

	/**
	 * Package-private so the root handler, a subclass in the same package, can add it to its own
	 * menu.
	 */
	JMenuItem jMItem_NewFlow = GuiUtil.createMenuItem("add.gif", dfcutil.getString("New Flow"), this);
	protected JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
	protected JMenuItem jMItem_Modify = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);
	protected JMenuItem jMItem_CreateFolder = GuiUtil.createMenuItem("dfc/create_folder_16.png", dfcutil.getString("Create Folder"), this);//创建文件夹

	public EflowFolderProc(SvHomeTreeView party, MoNode node) {
		super(party, node);
	}

	@Override
	public List getChildList() throws Exception {
		List<ManagedData> lstChild = dfcutil.getDfcIntf().getChildEFlowOrFolder(getMo());
		Collections.sort(lstChild, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				String n1 = ((ManagedData) o1).getName();
				String n2 = ((ManagedData) o2).getName();
				return ToolUtilities.compareString(n1, n2);
			}
		});

		// getChildList()中获得ExtInfo
		for (ManagedData o: lstChild) {
			// Extra info is loaded only for flows; folders are left as fetched.
			if(o instanceof EFlowMo) {
				EFlowProc.getEFlowExtInfo((EFlowMo)o);
			}
		}

		// The order returned comes from sortChild.
		return sortChild(lstChild);
	}

	// 排序
	public List sortChild(List lstChild)
	{
		// 文件夹排在前面，同类按GUID排序
		Collections.sort(lstChild, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {

				// Folders get -1 and other objects 0. A folder compared with a flow is decided by
				// compareInt(-1, 0); two items of the same kind are compared by GUID. Nulls and
				// non-ManagedData objects compare as equal (0).
				if(o1 != null && o2 != null && o1 instanceof ManagedData  && o2 instanceof ManagedData ) {
					ManagedData mo1 = (ManagedData)o1;
					ManagedData mo2 = (ManagedData)o2;
					int folder1 = 0;
					int folder2 = 0;
					if(mo1 instanceof FolderMo) {
						folder1 = -1;
					}
					if(mo2 instanceof FolderMo) {
						folder2 = -1;
					}

					if(folder1 != folder2) {
						return ToolUtilities.compareInt(folder1, folder2);
					}
					else {
						return ToolUtilities.compareString(PIMBase.getGUID(mo1), PIMBase.getGUID(mo2), true);
					}
				}
				return 0;
			}
		});
		return lstChild;
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	@Override
	public boolean isLeaf() {
		// Always reported as a branch, even when the folder has no children.
		return false;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		pop.add(jMItem_NewFlow);
		pop.addSeparator();
		pop.add(jMItem_CreateFolder);//创建文件夹
		pop.add(jMItem_Modify);
		pop.addSeparator();
		pop.add(jMItem_Delete);

	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dfc/folder_16.png"));
		renderer.setText(_node.mo.getName());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jMItem_NewFlow) {
				OnCreateFlow();
			}else if (e.getSource() == jMItem_Modify) {
				OnModify();
			}else if (e.getSource() == jMItem_Delete) {
				OnDelete();
			}else if (e.getSource() == jMItem_CreateFolder) {
				OnBtnCreateFolder(_parentTreeView, _node);
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
	}



	public void OnCreateFlow() throws Exception {
		// Builds a flow with the default name "New Flow" and lets the user edit it. A null result
		// from the dialog means the user cancelled, and nothing is created.
		EFlowMo newFlow = dfcutil.getDfcIntf().newEFlowMO("New Flow");
		newFlow = EFlowEditPanel.showEditDialog(newFlow);
		if (newFlow == null)
			return;
		// The status is forced to "active" after editing, whatever the dialog held.
		newFlow.setFlowStatus("active");
		newFlow = dfcutil.getDfcIntf().createEFlow(newFlow);
		// The flow is created first and only then moved under this folder by RDN, so the move uses
		// the RDN that the server returned.
		dfcutil.getDfcIntf().moveMo2Folder(newFlow.getRDN(), getRDN(), false);
		_parentTreeView.reloadDataLater(_node, true);

		// 新建流程之后选中新流程
		_parentTreeView.selectMoNodeLater(newFlow.getRDN());
	}

	/**
	 * Static so the root handler can create a folder under its own node. The new folder is
	 * attached by setting its PDN to the tree node's MO id.
	 */
	public static void OnBtnCreateFolder(SvHomeTreeView tree ,MoNode treeNode) throws Exception { // 创建EFlowFolder
		String sNewName = JOptionPane.showInputDialog(tree, dfcutil.getString("Input new name")+" : ");
		if (ToolUtilities.isStringEmpty(sNewName))
			return;
		EFlowFolder folder = (EFlowFolder) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(EFlowFolder.class));
		folder.setPDN(treeNode.getMoID());
		folder.setName(sNewName);
		folder = (EFlowFolder) dfcutil.getDfcIntf().createMo(folder);

		tree.reloadDataLater(treeNode, true);
		tree.selectMoNodeLater(folder.getRDN());
	}
	public void OnModify() throws Exception { // 修改文件夹名称
		String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"), _node.mo.getName());
		// An empty name, or one equal to the current name, makes no server call.
		if (ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.compareString(sNewName, _node.mo.getName()) == 0)
			return;
		// Edits a clone, so _node.mo is replaced only after the server returns the updated object;
		// if updateMo throws, the node keeps its old data.
		FolderMo newMo = (FolderMo) _node.mo.clone();
		newMo.setName(sNewName);
		newMo = (FolderMo) dfcutil.getDfcIntf().updateMo(newMo);
		_node.mo = newMo;
		GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
		_parentTreeView.reloadDataLater(_node, true, true);
	}

	public void OnDelete() throws Exception { // 删除文件夹
		if (0 != JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all selected items"), "", JOptionPane.YES_NO_OPTION)) {
			return;
		}
		// With no selection, this node's own MO is deleted whatever its type. With a selection,
		// only EFlowFolder nodes among the selected ones are deleted.
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			dfcutil.getDfcIntf().deleteMo(_node.mo.getRDN());
		} else {
			for (MoNode selNode : selNodes) {
				// Only folders are deleted; null nodes and other kinds of object are skipped.
				if (selNode != null && selNode.getMo() instanceof EFlowFolder) {
					dfcutil.getDfcIntf().deleteMo(selNode.getMo().getRDN());
				}
			}
		}

		String rootRdn = dfcutil.getDfcIntf().getEFlowRoot().getRDN();
		// If the root node is not found in the tree, it falls back to reloading this node's
		// parent.
		MoNode rootNode = _parentTreeView.findNodeByMoId(null, rootRdn); // 刷新实体树，文件夹删除后，应该以根节点刷新功能树
		if(rootNode != null) {
			_parentTreeView.reloadData(rootNode, true);
		}else {
			_parentTreeView.reloadData((MoNode)_node.getParent(), true);
		}
	}

}
