/*
 * Edits enum-valued table cells with a combo box that holds a blank entry followed by the enum's
 * items sorted by integer value. The editor hands back the item's integer value rather than the
 * item, and maps an incoming cell value back to the matching item by that integer. Without an
 * enum, the combo becomes editable and holds the raw cell value.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.usertype.EnumItemSet;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTable;

/**
 * 枚举表格编辑器
 */
public class CE_Enum extends DefaultCellEditor {
	MDEnum _enum = null;

	public JComboBox getComboBox() {
		return (JComboBox) getComponent();
	}

	public CE_Enum(MDEnum mdEnum) {
		super(new JComboBox());
		this._enum = mdEnum;
		JComboBox cmb = getComboBox();
		// A leading null entry lets a cell be cleared; the renderer shows it as a blank.
		cmb.addItem(null);
		if (_enum != null) {
			EnumItemSet itemset = _enum.getItemSet();
			Set<EnumItem> items = itemset.getItems();
			if (items != null) {
				List<EnumItem> lstItems = new ArrayList<EnumItem>(mdEnum.getItemSet().getItems());

				Collections.sort(lstItems, new Comparator<EnumItem>() {
					public int compare(EnumItem o1, EnumItem o2) {
						// If either item is null, the two are compared by their string forms
						// instead of their values.
						if (o1 == null || o2 == null) {
							return ToolUtilities.compareString(o1 + "", o2 + "");
						}
						return ToolUtilities.compareInt(o1.getValue(), o2.getValue());
					}
				});

				for (EnumItem item : lstItems) {
					cmb.addItem(item);
				}
			}
		}
		cmb.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value == null) {
					setText(" ");
				} else if (value instanceof EnumItem) {
					setText(((EnumItem) value).toDisplayText());
				}
				return this;
			}
		});
	}

	public Object getCellEditorValue() {
		Object selValue = getComboBox().getSelectedItem();
		if (selValue != null && selValue instanceof EnumItem) {
			// Enum items yield their integer value; otherwise the selection is returned as is,
			// which is null for the blank entry.
			return ((EnumItem) selValue).getValue();
		}
		return selValue;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		JComboBox jCmb = (JComboBox) getComponent();
		if (_enum == null) { // 独立方式
			jCmb.setEditable(true);
			jCmb.setSelectedItem(value);
		} else {
			// Example: items with values 3 and 1 sort to indexes 1 and 2 behind the null at 0, so
			// a cell value of 3 selects index 2 below; Integer.MIN_VALUE is passed as the fallback
			// for unreadable values.
			int v = ToolUtilities.getInteger(value, Integer.MIN_VALUE);
			for (int i = 0; i < jCmb.getItemCount(); i++) {
				EnumItem eItem = (EnumItem) jCmb.getItemAt(i);
				if (eItem == null) {
					if (value == null) {
						jCmb.setSelectedIndex(i);
						return jCmb;
					}
					continue;
				}
				if (eItem.getValue() == v) {
					jCmb.setSelectedIndex(i);
					return jCmb;
				}
			}
			// When no item matches, the selection is cleared instead of keeping a previous cell's
			// choice.
			jCmb.setSelectedIndex(-1);
		}
		return jCmb;
	}
}
