package com.project.gui.common.component;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Edits a cell holding a Boolean (or "true"/"false" text) with a centred check box; the value is
 * a Boolean.
 */
public class TableCE_CheckBox extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;

	public TableCE_CheckBox() {
		super(new JCheckBox());
		((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return super.getTableCellEditorComponent(table, TableCR_CheckBox.toBool(value), isSelected, row, column);
	}
}
