/*
 * Default behaviour for home-tree node processors, which wrap a MoNode and its parent tree view.
 * By default a node is a leaf with no children, extra panels or drag data. Selecting a node fires
 * an asynchronous select event; double-clicking it, unless it is an inner node to expand, selects
 * it and fires an event that opens a main-editor tab.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.dfc.SubjectView.gui.MainEditor.SvHomeTreeNodeOpener;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.DefaultDragSourceListener;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSourceListener;
import java.util.List;

import javax.swing.tree.DefaultTreeCellRenderer;

public abstract class BaseNodeProc implements NodeProcessor {
	SvHomeTreeView _parentTreeView;
	protected MoNode _node;

	public BaseNodeProc(SvHomeTreeView parentTree, MoNode node) {
		_parentTreeView = parentTree;
		_node = node;
	}

	@Override
	public void OnSelectNode() {
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.SV_HOME_ON_SELECT_TREE_NODE,
				_parentTreeView, _node);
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
	public boolean isExpandDBClick() {
		return true;
	}

	@Override
	public String getNodeLable() {
		// Gives an empty label when the node or its managed object is absent.
		if (_node != null && _node.mo != null) {
			return _node.mo.getName();
		}
		return "";
	}

	public MoNode getNode() {
		return _node;
	}

	public SvHomeTreeView getTree() {
		return this._parentTreeView;
	}

	public ManagedData getMo() {
		return (_node == null) ? null : _node.mo;
	}

	public String getRDN() {
		return (getMo() == null) ? null : getMo().getRDN();
	}

	@Override
	public Component getAdtionalPanel() {
		return null;
	}

	@Override
	public Component getTopPanel() {
		return null;
	}

	/**
	 * Fetches a fresh copy by RDN from the dfc interface instead of reusing the node's cached
	 * object.
	 */
	@Override
	public ManagedData regetMo() throws Exception {
		return dfcutil.getDfcIntf().getMo(getRDN());
	}

	@Override
	public void OnDoubleClick() throws Exception {
		// When double click expands, a non-leaf node is left to the tree to expand, so no editor
		// opens.
		if (isExpandDBClick() && !getTree().isNodeLeaf(getNode())) {
			return;
		}
		// Fires the select event before queuing the open-editor event.
		OnSelectNode();
		SvHomeTreeNodeOpener opener = new SvHomeTreeNodeOpener(this, getNode());
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, opener);
	}

	@Override
	public DragSourceListener startDrag() {
		return new DefaultDragSourceListener();
	}

	@Override
	public Transferable getDragTransferable() {
		return null;
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// Delegates to the one-argument renderNode overload and ignores the state arguments.
		renderNode(renderer);
	}
}
