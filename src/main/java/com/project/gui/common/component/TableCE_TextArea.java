/*
 * Edits a cell by returning a plain label as the in-cell editor and showing a wrapping text area
 * in a popup just below the cell. The popup is shown on a later event-queue turn, only while the
 * table is on screen, and takes the focus. When the popup hides, editing is stopped on a later
 * turn too, and the committed value is the area's text.
 */
package com.project.gui.common.component;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;

/**
 * Edits a long text cell in a text area popped up under the cell; the edit ends when the popup
 * closes. The popup's size comes from getPreferWidth/getPreferHeight.
 */
public class TableCE_TextArea extends AbstractCellEditor implements TableCellEditor {
	private static final long serialVersionUID = 1L;
	protected final JTextArea _area = new JTextArea();
	protected final JLabel _cell = new JLabel();
	protected final JPopupMenu _popup = new JPopupMenu();

	public TableCE_TextArea() {
		_area.setLineWrap(true);
		_popup.add(new JScrollPane(_area));
		_popup.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// Deferred so the popup finishes hiding first; closing the popup by any means
				// commits the text.
				SwingUtilities.invokeLater(() -> stopCellEditing());
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
	}

	public int getPreferWidth(Rectangle cellRect) {
		// At least 300 px wide, wider for a wider cell: a 120 px cell gives a 300 × 150 popup.
		return Math.max(300, cellRect.width);
	}

	public int getPreferHeight(Rectangle cellRect) {
		return 150;
	}

	@Override
	public boolean isCellEditable(EventObject e) {
		// Mouse clicks start editing only on a double click; key strokes and other triggers always
		// do.
		return !(e instanceof MouseEvent) || ((MouseEvent) e).getClickCount() >= 2;
	}

	@Override
	public Object getCellEditorValue() {
		return _area.getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// A null cell shows as empty text, so committing it yields an empty string rather than
		// null.
		String s = value == null ? "" : value.toString();
		_area.setText(s);
		_cell.setText(s);
		// Passing true makes the rectangle cover the whole cell, including spacing, so the popup
		// sits just under the cell's bottom edge.
		Rectangle r = table.getCellRect(row, column, true);
		_popup.setPopupSize(getPreferWidth(r), getPreferHeight(r));
		// Deferred until after the table has installed the returned label.
		SwingUtilities.invokeLater(() -> {
			if (table.isShowing()) {
				_popup.show(table, r.x, r.y + r.height);
				_area.requestFocusInWindow();
			}
		});
		return _cell;
	}
}
