package com.telrito.common.util;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Table header renderer that shows the sort direction of a {@link SortableModel}; a click on a
 * header sorts the rows on that column (descending, then ascending, in turn).
 */
public class SortButtonRenderer implements TableCellRenderer {
	public static final int NONE = 0;
	/** Sorted high to low. */
	public static final int DOWN = 1;
	/** Sorted low to high. */
	public static final int UP = 2;

	private final TableCellRenderer _base;

	public SortButtonRenderer(TableCellRenderer base) {
		_base = base;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = _base.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (c instanceof JLabel && table.getModel() instanceof SortableModel) {
			SortableModel m = (SortableModel) table.getModel();
			int col = table.convertColumnIndexToModel(column);
			String s = value == null ? "" : value.toString();
			if (m.getSortColumn() == col && m.getSortState() != NONE)
				s += m.getSortState() == UP ? " \u25b2" : " \u25bc";
			((JLabel) c).setText(s);
		}
		return c;
	}

	/** Makes the table's headers sort its SortableModel when clicked. */
	public static void setHeader(final JTable table) {
		setHeaderQuietly(table);
	}

	/** As setHeader; errors of a sort are only logged. */
	public static void setHeaderQuietly(final JTable table) {
		JTableHeader header = table.getTableHeader();
		if (header == null || header.getDefaultRenderer() instanceof SortButtonRenderer)
			return;
		header.setDefaultRenderer(new SortButtonRenderer(header.getDefaultRenderer()));
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TableModel tm = table.getModel();
				if (!(tm instanceof SortableModel) || e.getButton() != MouseEvent.BUTTON1)
					return;
				int col = table.convertColumnIndexToModel(table.getTableHeader().columnAtPoint(e.getPoint()));
				if (col < 0)
					return;
				SortableModel m = (SortableModel) tm;
				int state = m.getSortColumn() == col && m.getSortState() == DOWN ? UP : DOWN;
				try {
					m.sortColumn(col, state);
				} catch (Exception err) {
					ToolUtilities.error("SortButtonRenderer", "Failed to sort column " + col, err);
				}
				table.getTableHeader().repaint();
			}
		});
	}

	/** A table model whose rows can be sorted on a column; compareValue orders two cells. */
	public static class SortableModel extends javax.swing.table.DefaultTableModel {
		private static final long serialVersionUID = 1L;

		private int _sortColumn = -1;
		private int _sortState = NONE;

		public SortableModel() {
			super();
		}

		public SortableModel(String[] columns, int rows) {
			super(columns, rows);
		}

		/** The object the column was added with (its identifier). */
		public Object getColumnObject(int col) {
			return columnIdentifiers.get(col);
		}

		public int getSortColumn() {
			return _sortColumn;
		}

		public int getSortState() {
			return _sortState;
		}

		/** Orders two cells: null first, numbers by value, Comparables, else by text. */
		public int compareValue(Object objLeft, Object objRight) throws Exception {
			if (objLeft instanceof Number && objRight instanceof Number)
				return Double.compare(((Number) objLeft).doubleValue(), ((Number) objRight).doubleValue());
			return ToolUtilities.compareObject(objLeft, objRight);
		}

		/** Sorts the rows on the column: state UP (2) low to high, DOWN (1) high to low. */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public void sortColumn(final int col, final int state) throws Exception {
			_sortColumn = col;
			_sortState = state;
			if (state == NONE || col < 0 || col >= getColumnCount())
				return;
			List<Vector> rows = new ArrayList<Vector>();
			for (Object r : dataVector)
				rows.add((Vector) r);
			final Exception[] err = new Exception[1];
			Collections.sort(rows, (a, b) -> {
				try {
					int c = compareValue(a.get(col), b.get(col));
					return state == DOWN ? -c : c;
				} catch (Exception e) {
					err[0] = e;
					return 0;
				}
			});
			if (err[0] != null)
				throw err[0];
			dataVector.clear();
			dataVector.addAll(rows);
			fireTableDataChanged();
		}

		/** Sorts again as last sorted. */
		public void reSort() throws Exception {
			if (_sortColumn >= 0 && _sortState != NONE)
				sortColumn(_sortColumn, _sortState);
		}
	}
}
