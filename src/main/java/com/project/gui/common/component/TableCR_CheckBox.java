/*
 * Renders a cell as one shared, centred check box in the table's selection or plain colours.
 * TableCE_CheckBox uses the same toBool conversion, so editing and display agree.
 */
package com.project.gui.common.component;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a cell holding a Boolean (or "true"/"false" text) as a centred check box.
 */
public class TableCR_CheckBox extends JCheckBox implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

	public TableCR_CheckBox() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorderPainted(false);
	}

	static boolean toBool(Object value) {
		// A Boolean is used as is; any other value is checked only when its trimmed text is "true"
		// in any letter case, so null, "yes" or 1 show unchecked.
		return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString().trim());
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setSelected(toBool(value));
		// One instance is returned for every cell, so each call must reset both colours and the
		// checked state.
		return this;
	}
}
