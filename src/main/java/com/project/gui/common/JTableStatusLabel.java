/*
 * Keeps the label's text in step with a table. Listeners on the table's model and its selection
 * model rebuild the text after every change, so the counts follow both data edits and selection
 * changes.
 */
package com.project.gui.common;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;

/**
 * A label showing a table's row count and how many rows are selected.
 */
public class JTableStatusLabel extends JLabel {
	private static final long serialVersionUID = 1L;
	protected final JTable _table;
	protected final StringResource _res;

	public JTableStatusLabel(JTable table, StringResource res) {
		_table = table;
		_res = res;
		table.getModel().addTableModelListener((TableModelEvent e) -> updateText());
		table.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> updateText());
		updateText();
	}

	String text(String key) {
		return _res == null ? key : _res.getText(key);
	}

	public void updateText() {
		// The counts come from the JTable, so they are view rows. With no resource the keys show
		// as they are, e.g. " Rows : 12   Selected : 3 ".
		setText(" " + text("Rows") + " : " + _table.getRowCount() + "   " + text("Selected") + " : "
				+ _table.getSelectedRowCount() + " ");
	}
}
