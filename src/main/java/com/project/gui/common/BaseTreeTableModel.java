package com.project.gui.common;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * A tree-table model of mutable nodes with helpers to add a child and to clear a node.
 */
public class BaseTreeTableModel extends DefaultTreeTableModel {

	public BaseTreeTableModel(DefaultMutableTreeTableNode root) {
		super(root);
	}

	/** Appends child to parent and returns it. */
	public MutableTreeTableNode addNode(MutableTreeTableNode parent, MutableTreeTableNode child) {
		insertNodeInto(child, parent, parent.getChildCount());
		return child;
	}

	/**
	 * A node just taken out may still be read while the table catches up with its removal (the
	 * table's selection listeners run before its rows are updated); it answers with its own values
	 * instead of failing.
	 */
	@Override
	public Object getValueAt(Object node, int column) {
		TreeTableNode n = (TreeTableNode) node;
		return column < n.getColumnCount() ? n.getValueAt(column) : null;
	}

	/** Removes every child of node. */
	public void removeChildNodes(MutableTreeTableNode node) {
		while (node.getChildCount() > 0) {
			removeNodeFromParent((MutableTreeTableNode) node.getChildAt(node.getChildCount() - 1));
		}
	}
}
