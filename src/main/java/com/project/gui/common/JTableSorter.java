package com.project.gui.common;

import com.telrito.common.util.Pair;
import com.telrito.common.util.SortButtonRenderer;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Sorting by header clicks where the sort is done elsewhere (e.g. by the server): a click on a
 * sortable column switches its state (down, then up) and calls sortColumn; the header shows the
 * state.
 */
public class JTableSorter {
	protected JTable _table = null;
	protected int[] _sortable = new int[0];
	protected int _sortColumn = -1;
	protected int _sortState = SortButtonRenderer.NONE;

	/** Called after the user changed the sort. */
	public void sortColumn(int columnIndex, int state) {
	}

	/** (model column, state) of the current sort, null when unsorted. */
	public Pair<Integer, Integer> getSortColumnIndex() {
		return _sortColumn < 0 || _sortState == SortButtonRenderer.NONE ? null : new Pair<>(_sortColumn, _sortState);
	}

	/** Makes the listed model columns of the table sortable by header clicks. */
	public void setHeader(JTable table, int[] sortableColumns) {
		_table = table;
		_sortable = sortableColumns == null ? new int[0] : sortableColumns;
		JTableHeader header = table.getTableHeader();
		TableCellRenderer base = header.getDefaultRenderer();
		header.setDefaultRenderer((t, value, sel, focus, row, col) -> {
			Component c = base.getTableCellRendererComponent(t, value, sel, focus, row, col);
			if (c instanceof JLabel) {
				String s = value == null ? "" : value.toString();
				if (t.convertColumnIndexToModel(col) == _sortColumn && _sortState != SortButtonRenderer.NONE) {
					s += _sortState == SortButtonRenderer.UP ? " \u25b2" : " \u25bc";
				}
				((JLabel) c).setText(s);
			}
			return c;
		});
		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON1) {
					return;
				}
				int col = table.convertColumnIndexToModel(header.columnAtPoint(e.getPoint()));
				if (!isSortable(col)) {
					return;
				}
				_sortState = col == _sortColumn && _sortState == SortButtonRenderer.DOWN ? SortButtonRenderer.UP
						: SortButtonRenderer.DOWN;
				_sortColumn = col;
				header.repaint();
				sortColumn(col, _sortState);
			}
		});
	}

	boolean isSortable(int col) {
		for (int c : _sortable) {
			if (c == col) {
				return true;
			}
		}
		return false;
	}
}
