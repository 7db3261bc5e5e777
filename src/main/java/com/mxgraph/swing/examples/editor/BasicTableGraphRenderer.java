package com.mxgraph.swing.examples.editor;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxUtils;
import com.mxgraph.view.BaseGraph;

/**
 * The component drawing a table cell of a {@link BasicTableGraphCmp}: a table whose rows can be
 * dragged onto another such table (or onto this one) to link them.
 */
@SuppressWarnings("serial")
public abstract class BasicTableGraphRenderer extends JComponent {
	protected Object cell;
	protected mxGraphComponent graphCmp;
	protected BaseGraph graph;
	protected JTable jTable;

	public BasicTableGraphRenderer(Object cell, mxGraphComponent graphCmp) {
		this.graphCmp = graphCmp;
		this.graph = (BaseGraph) graphCmp.getGraph();
		initCell(cell);
		new DropTarget(this, new RowDropListener());
		initPanel();
	}

	protected void initCell(Object cell) {
		this.cell = cell;
	}

	/** Builds the content (normally with {@link #iniTableScrollPane()}). */
	public abstract Box initPanel();

	/** The table to show; a {@link DragTable} by default. */
	public JTable initTable() {
		return new DragTable(this);
	}

	/** Creates the table and returns it in a scroll pane. */
	public JScrollPane iniTableScrollPane() {
		jTable = initTable();
		jTable.setDropTarget(new DropTarget(jTable, new RowDropListener()));
		return new JScrollPane(jTable);
	}

	public JTable getTable() {
		return jTable;
	}

	public DragTable getDragTableForce() {
		return (DragTable) jTable;
	}

	public boolean isEditable() {
		return true;
	}

	/** The key that edges use to name the row; by default its number. */
	public String getRowKey(int row) {
		return String.valueOf(row);
	}

	/** The row with that key, or -1. */
	public int getRowNo(String rowKey) {
		try {
			return Integer.parseInt(rowKey);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The y (in this component, unscaled) where edges meet the row with that key. */
	public int getRowY(String rowKey) {
		int row = jTable == null ? -1 : getRowNo(rowKey);
		if (row < 0 || row >= jTable.getRowCount())
			return getHeight() / 2;
		Rectangle r = jTable.getCellRect(row, 0, true);
		Point p = SwingUtilities.convertPoint(jTable, 0, r.y + r.height / 2, this);
		return Math.max(0, Math.min(getHeight(), p.y));
	}

	/** Called after the user edited a value of the table. */
	public void afterUpdateCellValue(int row, int col, Object orgValue, Object newValue) {
	}

	/** Whether the rows dragged from sourceTable may be dropped here. */
	public boolean isDragAcceptable(BasicTableGraphRenderer sourceTable, int[] dragSourceRows) {
		return sourceTable != this;
	}

	/**
	 * Links each dragged row to the row under the drop point (or to the same key when the drop
	 * is not on a row) with an edge naming both rows.
	 */
	public void onDrop(DropTargetDropEvent e, BasicTableGraphRenderer sourceTable, int[] dragSourceRows) {
		int dropRow = jTable == null ? -1 : jTable.rowAtPoint(SwingUtilities.convertPoint(e.getDropTargetContext().getComponent(), e.getLocation(), jTable));
		graph.getModel().beginUpdate();
		try {
			for (int iRow : dragSourceRows) {
				String srcKey = sourceTable.getRowKey(iRow);
				String dstKey = dropRow >= 0 ? getRowKey(dropRow) : srcKey;
				String style = mxUtils.setStyle("", "sourceRow", srcKey);
				style = mxUtils.setStyle(style, "targetRow", dstKey);
				graph.insertEdge(null, null, null, sourceTable.cell, cell, style);
			}
		} finally {
			graph.getModel().endUpdate();
		}
	}

	/** What is dragged: the rows of a table renderer. */
	static class RowTransfer implements Transferable {
		static final DataFlavor FLAVOR = new DataFlavor(RowTransfer.class, "table rows");
		final BasicTableGraphRenderer source;
		final int[] rows;

		RowTransfer(BasicTableGraphRenderer source, int[] rows) {
			this.source = source;
			this.rows = rows;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { FLAVOR };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return FLAVOR.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (!isDataFlavorSupported(flavor))
				throw new UnsupportedFlavorException(flavor);
			return this;
		}
	}

	class RowDropListener extends DropTargetAdapter {
		@Override
		public void drop(DropTargetDropEvent e) {
			try {
				if (!e.isDataFlavorSupported(RowTransfer.FLAVOR)) {
					e.rejectDrop();
					return;
				}
				RowTransfer t = (RowTransfer) e.getTransferable().getTransferData(RowTransfer.FLAVOR);
				if (!isDragAcceptable(t.source, t.rows)) {
					e.rejectDrop();
					return;
				}
				e.acceptDrop(DnDConstants.ACTION_LINK);
				onDrop(e, t.source, t.rows);
				e.dropComplete(true);
			} catch (Exception exp) {
				e.dropComplete(false);
				throw new IllegalStateException(exp);
			}
		}
	}

	/** A table whose selected rows can be dragged, which reports value edits to its renderer. */
	public static class DragTable extends JTable {
		protected final BasicTableGraphRenderer renderer;

		public DragTable(BasicTableGraphRenderer renderer) {
			this.renderer = renderer;
			DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_LINK, e -> {
				int[] rows = getSelectedRows();
				if (rows.length > 0)
					e.startDrag(null, new RowTransfer(renderer, rows));
			});
		}

		/** Shows or hides the column header. */
		public void setHeaderVisible(boolean visible) {
			getTableHeader().setPreferredSize(visible ? null : new Dimension(0, 0));
			getTableHeader().setVisible(visible);
		}

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			Object org = getValueAt(row, column);
			super.setValueAt(aValue, row, column);
			renderer.afterUpdateCellValue(row, column, org, aValue);
		}
	}
}
