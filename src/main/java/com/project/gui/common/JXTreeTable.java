package com.project.gui.common;

import org.jdesktop.swingx.treetable.TreeTableModel;

/**
 * The tree table of the clients: rows of 22 px, the tree column's handles shown.
 */
public class JXTreeTable extends org.jdesktop.swingx.JXTreeTable {
	private static final long serialVersionUID = 1L;

	public JXTreeTable(TreeTableModel model) {
		super(model);
		setRowHeight(22);
		setShowsRootHandles(true);
		setRootVisible(false);
		addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent e) {
				if (_canSelectEmpty && rowAtPoint(e.getPoint()) < 0) {
					clearSelection();
				}
			}
		});
	}

	protected boolean _canSelectEmpty = false;

	/** When set, a click below the rows clears the selection. */
	public void setCanSelectEmpty(boolean can) {
		_canSelectEmpty = can;
	}
}
