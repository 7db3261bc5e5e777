package com.project.gui.common.component;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a cell that must not be empty; an invalid value (by default an empty one) gets a red
 * border.
 */
public class TableCR_NotNull extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	/** By default a value is valid when it is not null or blank. */
	public boolean isValueValid(JTable table, Object value, int row, int column) {
		return value != null && !value.toString().trim().isEmpty();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isValueValid(table, value, row, column)) {
			setBorder(BorderFactory.createLineBorder(Color.RED));
		}
		return this;
	}
}
