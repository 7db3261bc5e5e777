/*
 * Base handler binding one tree node to its tree view, with defaults of a leaf node with no
 * children, icon, detail panel or menu entries, which subclasses override. Swing actions reach
 * OnAction through actionPerformed, and any Exception from it is shown as an error over the tree.
 * A double-click calls OnSelectNode, then fires an async event so DtoTreeNodeOpener can open the
 * node's detail in a main editor tab.
 */
package com.telrito.dfc.gui.dto;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.ms.cmn.DtoIntf;
import com.project.gui.common.DefaultDragSourceListener;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

public class DtoNodeProc implements ActionListener {

	/**
	 * Set only by the constructor; getTree returns it for reloads and error dialogs.
	 */
	DtoTreeView _parentTreeView = null;
	protected DtoTreeNode _node = null;

	public DtoNodeProc(DtoTreeView parentTree, DtoTreeNode node) {
		_parentTreeView = parentTree;
		_node = node;
	}

	public String getString(String s) {
		return s;
	}

	public void OnSelectNode() {

	}

	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	public void prepareRightMenu(JPopupMenu pop, List<DtoTreeNode> selNode) {
		// nothing
	}

	/**
	 * 子节点列表，没有 null
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<DtoIntf> getChildList() throws Exception {
		// The null default suits a leaf; subclasses whose isLeaf returns false override this.
		return null;
	}

	public boolean isLeaf() {
		return true;
	}

	public boolean isExpandDBClick() {
		return true;
	}

	public ImageIcon getIcon() {
		return null;
	}

	public String getNodeLable() {
		// Uses the node's toString, which is its DTO's string form.
		return "" + _node;
	}

	public DtoTreeNode getNode() {
		return _node;
	}

	public DtoTreeNode getParent() {
		// The cast assumes the parent is a DtoTreeNode; a root node gives null.
		return (DtoTreeNode) _node.getParent();
	}

	public DtoTreeView getTree() {
		return this._parentTreeView;
	}
	
	public void setDto(DtoIntf o) {
		// Does nothing when there is no node, matching getDto returning null then.
		if(_node !=null) 
			_node.setDto(o);
	}

	public DtoIntf getDto() {
		return _node == null ? null : (DtoIntf) _node.getDto();
	}

	public String getKey() {
		return getNode() == null ? null : getNode().getKey();
	}

	public Component getAdtionalPanel() {
		return null;
	}

	public Component getTopPanel() {
		return null;
	}

	public void OnDoubleClick() throws Exception {
		OnSelectNode();
		DtoTreeNodeOpener opener = new DtoTreeNodeOpener(this, getNode());
		// The opener's dock key is this node's key, so each node maps to one editor tab.
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, opener);
	}

	public DragSourceListener startDrag() {
		return new DefaultDragSourceListener();
	}

	public Transferable getDragTransferable() {
		return null;
	}

	public void renderNode(DefaultTreeCellRenderer renderer, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
		renderer.setText(this.getNodeLable());
		ImageIcon icon = this.getIcon();
		// A null icon leaves whatever icon the renderer already holds.
		if (icon != null) {
			renderer.setIcon(icon);
		}
	}

	public void OnAction(java.awt.event.ActionEvent e) throws Exception {

	}

	public void reloadThisLater(boolean reloadChild, long sleep) {
		this.getTree().reloadDataLater(this.getNode(), reloadChild, sleep);
	}

	public void reloadThis(boolean reloadChild) throws Exception {
		this.getTree().reloadData(this.getNode(), reloadChild);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// OnAction may throw checked exceptions, which actionPerformed cannot, so all Exceptions
		// are caught here and shown over the tree.
		try {
			OnAction(e);
		} catch (Exception exp) {
			DetailErrorMsg.showError(getTree(), exp);
		}
	}

}
