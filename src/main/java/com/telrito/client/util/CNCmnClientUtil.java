package com.telrito.client.util;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Table helpers shared by the clients.
 */
public class CNCmnClientUtil {

	static boolean toBool(Object value) {
		return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
	}

	/** Shows a Boolean (or "true"/"false" text) cell as a centred check box. */
	public static class BooleanRenderer extends JCheckBox implements TableCellRenderer {
		private static final long serialVersionUID = 1L;

		public BooleanRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			setSelected(toBool(value));
			return this;
		}
	}

	/** Edits a Boolean cell with a centred check box; the value is a Boolean. */
	public static class BooleanEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;

		public BooleanEditor() {
			super(new JCheckBox());
			((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			return super.getTableCellEditorComponent(table, toBool(value), isSelected, row, column);
		}
	}
}
