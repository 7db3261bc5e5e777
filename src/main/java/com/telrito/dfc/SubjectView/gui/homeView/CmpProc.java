/*
 * Handles one component node in the home tree. It draws the node's icon and label, offers a
 * right-click menu and dispatches the chosen item through actionPerformed to handlers that call
 * the dfc interface and then update or reload the tree. The node is a leaf whose label is its
 * GUID, and dragging it yields an mxGraph cell built from a PSM key. Delete and move act on every
 * selected node, while rename and duplicate act on this node only.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.component.CmpTree;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.userIcon.GuiIconMgr;
import com.telrito.dfc.mgr.DFlowPattern.DFPNodeUtil;
import com.telrito.dfc.mgr.DFlowPattern.PSMKey;
import com.telrito.model.inf.ManagedData;
import com.mxgraph.swing.util.mxGraphTransferable;
import com.mxgraph.util.mxRectangle;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.component.CmpFolder;
import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class CmpProc extends BaseNodeProc implements ActionListener {

	/**
	 * Each menu item is built with this object as its listener, so actionPerformed tells them
	 * apart by comparing the event source with these fields.
	 */
	JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
	JMenuItem jMItem_Modify = GuiUtil.createMenuItem("rename_16.png", dfcutil.getString("Rename"), this);
	JMenuItem jMItem_Duplicate = GuiUtil.createMenuItem("copy.png", dfcutil.getString("Duplicate"), this);
	protected JMenuItem jMItem_MoveFlow2Folder = GuiUtil.createMenuItem("dfc/move_to_folder.png", dfcutil.getString("Move to Folder"), this);

	public CmpProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		SvGuiUtil.openPSM(getMo());
		return null;
	}

	/**
	 * Built on the first call that finds a non-empty description and returned again on later
	 * calls.
	 */
	JTextArea jTxtDesc = null;

	@Override
	public Component getAdtionalPanel() {
		String desc = CPIMBase.getCmpDesc(getMo());
		// With no description no extra panel is returned.
		if (ToolUtilities.isStringEmpty(desc)) {
			return null;
		}
		if (jTxtDesc == null) {
			jTxtDesc = new JTextArea(desc);
			jTxtDesc.setLineWrap(true);
			// The huge width leaves the horizontal size to the layout, while the height stays
			// capped at 220 pixels.
			jTxtDesc.setMaximumSize(new Dimension(20000, 220));
			jTxtDesc.setBackground(new Color(255, 255, 230));
			jTxtDesc.setEditable(false);
		}
		return jTxtDesc;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		// A null or empty selection adds nothing to the menu, not even the separator.
		if (ToolUtilities.isObjectEmpty(selNode)) {
			return;
		}
		pop.addSeparator();
		pop.add(jMItem_Delete);
		// Rename and duplicate work on this node alone, so they appear only when exactly one node
		// is selected.
		if (selNode.size() == 1) {
			pop.add(jMItem_Modify);
			pop.add(jMItem_Duplicate);
		}

		pop.add(jMItem_MoveFlow2Folder);
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {

		String sIcon = CPIMBase.getUserIcon(getMo());
		ImageIcon icon = GuiIconMgr.getInstance().getIcon(sIcon, 16, 16);
		// A missing user icon falls back to a built-in one, and the SQL-component property
		// defaults to false when absent.
		if (icon == null) {

			boolean isSCmp = ToolUtilities.getBoolean(getMo().getUserProperty("USER_PROP_IS_SQL_CMP"), false);
			if (isSCmp) {
				icon = GuiResource.getIcon("dfp/sql_file.png");
			}
			else {
				icon = GuiResource.getIcon("dfc/cpsm.png");
			}
		}
		renderer.setIcon(icon);
		renderer.setText(getNodeLable());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (jMItem_Delete.equals(e.getSource())) {
				OnDelete();
			}
			else if (jMItem_Modify.equals(e.getSource())) {
				OnModify();

			}
			else if (jMItem_MoveFlow2Folder.equals(e.getSource())) {
				OnBtnMove2Folder();
			}
			else if (jMItem_Duplicate.equals(e.getSource())) {
				OnBtnDuplicate();
			}

		}
		catch (Exception exp) {
			// Any exception from a handler is shown in an error dialog instead of escaping into
			// the Swing event thread.
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
		}
	}

	public void OnDelete() throws Exception {
		// 0 is YES_OPTION, so No or closing the dialog cancels the delete.
		if (0 != JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all selected items"), "", JOptionPane.YES_NO_OPTION)) {
			return;
		}
		// The wait dialog calls doDelete on this object by its method name, so that method must
		// keep its name and stay public.
		JWaitDialog.showWaitDialog(dfcutil.getString("Please_Wait_") + " ... ", CNClientUtil.getTopoWindow(), this, "doDelete");

	}

	public void doDelete() throws Exception {
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();

		// Each node is deleted on the server and then removed from the tree; an exception part way
		// leaves the earlier deletions in place.
		for (MoNode node : selNodes) {
			dfcutil.getDfcIntf().deleteMo(node.getMoID());
			GuiUtil.removeTreeNode(_parentTreeView.getTree(), node);
		}
	}

	public void OnModify() throws Exception {
		String orgGUID = PIMBase.getGUID(getMo());
		String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"), orgGUID);
		// A cancelled dialog gives null, which counts as empty, and an unchanged name is ignored
		// as well.
		if (ToolUtilities.isStringEmpty(sNewName) || (ToolUtilities.compareString(sNewName, orgGUID) == 0)) {
			return;
		}
		// The server returns the updated object, which replaces the node's mo so the tree label
		// shows the new GUID.
		_node.mo = dfcutil.getDfcIntf().updatePsmValue(orgGUID, "guid", sNewName);
		GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
	}

	public void OnBtnDuplicate() throws Exception {
		// The copy is placed in the same folder as this node, so the parent must be a MoNode.
		MoNode pNode = (MoNode) getNode().getParent();
		String orgGUID = PIMBase.getGUID(getMo());
		String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"), orgGUID);
		if (ToolUtilities.isStringEmpty(sNewName) || (ToolUtilities.compareString(sNewName, orgGUID) == 0)) {
			return;
		}
		ManagedData newMo = (ManagedData) getMo().clone();
		PIMBase.setGUID(newMo, sNewName);
		// The clone gets the negation of a random ID, for example 4711 becomes -4711, before
		// createPSM returns the object whose RDN is used below.
		newMo.setID(-1l * ToolUtilities.allocRandomID());
		newMo = dfcutil.getDfcIntf().createPSM(newMo);
		dfcutil.getDfcIntf().moveMo2Folder(newMo.getRDN(), pNode.getMoID(), false);
		// Reload and selection are both deferred, and selection finds the copy by its new RDN.
		getTree().reloadDataLater(pNode, true);
		getTree().selectMoNodeLater(newMo.getRDN());
	}

	@Override
	public List getChildList() throws Exception {
		return null;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public String getNodeLable() {
		return CPIMBase.getGUID(getMo());
	}

	@Override
	public Transferable getDragTransferable() {
		// The dragged cell has a fixed 32 by 32 size.
		PSMKey psm = DFPNodeUtil.createPsmKey(getMo());
		mxGraphTransferable trans = new mxGraphTransferable(new Object[] { DFPNodeUtil.createCell(psm) }, new mxRectangle(0, 0, 32, 32));
		return trans;
	}

	public void OnBtnMove2Folder() throws Exception {
		List<MoNode> lstNodes = _parentTreeView.getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(lstNodes)) {
			return;
		}
		// keep only nodes that carry a non-folder mo
		for (Iterator<MoNode> it = lstNodes.iterator(); it.hasNext();) {
			MoNode node = it.next();
			if ((node.mo != null) && !(node.mo instanceof FolderMo)) {
				continue;
			}
			// Removing through the iterator keeps the loop valid while it drops folders and nodes
			// without an mo.
			it.remove();
		}
		if (ToolUtilities.isObjectEmpty(lstNodes)) {
			return;
		}

		// The mouse position is null when the pointer is outside the window, and it is passed on
		// unchanged.
		Point mousePt = CNClientUtil.getTopoWindow().getMousePosition();
		CmpFolder folder = CmpTree.selectFolder(mousePt);
		if (folder == null) {
			return;
		}
		for (MoNode node : lstNodes) {
			dfcutil.getDfcIntf().moveMo2Folder(node.getMoID(), folder.getRDN(), false);
		}
		// After the full refresh the folder node is looked up again by RDN, expanded one level and
		// the moved nodes reselected.
		_parentTreeView.OnRefreshAll();
		MoNode realFolderNode = _parentTreeView.findNodeByMoId(null, folder.getRDN());
		GuiUtil.expandTree(_parentTreeView.getTree(), realFolderNode, 1);
		_parentTreeView.selectMoNodes(lstNodes);
	}

}
