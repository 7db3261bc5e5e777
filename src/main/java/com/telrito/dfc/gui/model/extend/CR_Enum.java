package com.telrito.dfc.gui.model.extend;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows an enum cell (its int value) as the item's display text; without an enum, or for a
 * value no item has, the raw value is shown. The partner of CE_Enum.
 */
public class CR_Enum extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;
	protected final MDEnum _enum;

	public CR_Enum(MDEnum mdEnum) {
		_enum = mdEnum;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (_enum != null && value != null && _enum.getItemSet() != null && _enum.getItemSet().getItems() != null) {
			int v = ToolUtilities.getInteger(value, Integer.MIN_VALUE);
			for (EnumItem item : _enum.getItemSet().getItems()) {
				if (item != null && item.getValue() == v) {
					setText(item.toDisplayText());
					break;
				}
			}
		}
		return this;
	}
}
