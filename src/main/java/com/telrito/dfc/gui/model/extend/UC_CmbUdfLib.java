/*
 * Multi-select check combo for UDF libraries, whose value is one string that SCmpBase converts to
 * and from a set of library names. showValue reloads all libraries and ticks those named in the
 * stored string. Each tick change is compared with that stored value, and the attribute panel is
 * notified only when they differ.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.JCheckComboBox;

import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComponent;

import modeldef.com.telrito.dfc.mda.SCmpBase;

/**
 * UDF 库下拉框
 *
 */
public class UC_CmbUdfLib extends UC_BasePanel {
	JCheckComboBox jCmb = new JCheckComboBox() {
		// Each check change in the combo is forwarded to fireModified.
		public void fireDataChanged() {
			UC_CmbUdfLib.this.fireModified();
		}
	};

	@Override
	public JComponent getComponent() {
		return getComboBox();
	}

	public JCheckComboBox getComboBox() {
		return jCmb;
	}

	/**
	 * 加载所有可选值
	 */
	protected void initCmbData() {
		try {
			jCmb.removeAllItems();

			// The full library list is loaded only when the panel has an original object;
			// otherwise the combo stays empty.
			ManagedData mo = (_attrPanel == null) ? null : _attrPanel.getOriginalMO();
			if (mo == null) {
				return;
			}

			// 加入所有UDF库
			Set<String> allLib = dfcutil.getDfcIntf().getAllUdfLibrary();
			if (!ToolUtilities.isCollectionEmpty(allLib)) {
				for (String lib : allLib) {
					jCmb.addItem(lib);
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public void fireModified() {
		try {
			// Notifies only when the current value differs from the one last shown, so checking
			// and then unchecking a library sends no change after the second click.
			if (ToolUtilities.compareObject(this.getValue(), _orgValue) != 0) {
				getMoAttrPanel().fireChangedNotify(getComponent());
			}
		} catch (Throwable err) {
			err.printStackTrace();
		}
	}

	Object _orgValue = null;

	@Override
	public void showValue(Object value) {
		// Items are reloaded before the stored value is recorded and the selections are applied,
		// since reloading clears the list.
		initCmbData();
		_orgValue = value;
		if ((value != null) && (value instanceof String)) {
			// 转换为名字集合
			String sValue = (String) value;
			Set<String> sel = SCmpBase.getUdfLibrary(sValue);

			// A null set from getUdfLibrary ticks nothing, and a non-String value leaves all items
			// unchecked.
			for (String v : sel == null ? new java.util.HashSet<String>() : sel) {
				getComboBox().setItemSelected(v, true);
			}
			return;
		}
	}

	@Override
	public Object getValue() {
		Vector selItems = getComboBox().getSelectedItems();
		if (ToolUtilities.isCollectionEmpty(selItems)) {
			return null;
		} else {
			// The TreeSet sorts and dedupes the names before conversion, so the same selection
			// always gives the same string; with nothing selected the value is null.
			Set<String> selValues = new TreeSet<String>();
			for (Object selItem : selItems) {
				selValues.add(ToolUtilities.getString(selItem, null));
			}
			return SCmpBase.convertUdfLib(selValues);
		}
	}

	@Override
	public void setModifyEnable(boolean blEditable) {
		getComboBox().setEditable(blEditable);
	}

	@Override
	public void startEdit() {
	}
}
