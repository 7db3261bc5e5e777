/*
 * Edits a multi-valued enum attribute with a check combo box whose items are keyed by the enum's
 * integer values. showValue records the original value and rebuilds the checks from a MultiEnum.
 * getValue turns the checked keys into a sorted MultiEnum, or null when nothing is checked.
 * Checking or unchecking an item sends a change notice only when the result differs from the
 * original.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.usertype.EnumItemSet;
import com.telrito.model.inf.usertype.MultiEnum;
import com.project.gui.common.JCheckComboBox;

import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComponent;

public class UC_MultiEnum extends UC_BasePanel {
	JCheckComboBox jCmb = null;

	@Override
	public JComponent getComponent() {
		return getComboBox();
	}

	public JCheckComboBox getComboBox() {
		// Built lazily, only once, and it needs _attr already set because getAttrEnumType reads
		// its enum RDN.
		if (jCmb == null) {
			jCmb = new JCheckComboBox() {
				public void fireDataChanged() {
					fireModified();
				}
			};
			MDEnum mdEnum = getAttrEnumType();
			EnumItemSet enumItems = mdEnum.getItemSet();
			for (EnumItem item : enumItems.getItems()) {
				jCmb.addItem(new KeyValuePair(Integer.valueOf(item.getValue()), item.toDisplayText()));
			}
		}
		return jCmb;
	}

	public void fireModified() {
		try {
			// Example: if the original value was null and nothing is checked, getValue also gives
			// null, the comparison returns 0, and no notice is sent.
			if (ToolUtilities.compareObject(getValue(), _orgValue) != 0)
				getMoAttrPanel().fireChangedNotify(getComponent());
		} catch (Throwable err) {
			err.printStackTrace();
		}
	}

	public MDEnum getAttrEnumType() {
		try {
			String sEnum = _attr.getEnum();
			MDEnum mdEnum = dfcutil.getDfcIntf().getEnumByRDN(sEnum);
			// A single-valued enum is rejected here; that error and any lookup failure are both
			// rethrown as "Invalid enum".
			if (!mdEnum.isMultiValues())
				throw new RuntimeException("This is not a multiple value enum");
			return mdEnum;
		} catch (Throwable err) {
			throw new RuntimeException("Invalid enum", err);
		}
	}

	Object _orgValue = null;

	@Override
	public void showValue(Object value) {
		_orgValue = value;
		Vector selItems = getComboBox().getSelectedItems();
		if (!ToolUtilities.isCollectionEmpty(selItems)) {
			// Loops over a copy so unchecking items cannot disturb the iteration.
			for (Object selItem : new Vector(selItems))
				getComboBox().setItemSelected((KeyValuePair) selItem, false);
		}
		if (value == null || (!(value instanceof MultiEnum)))
			return;
		MultiEnum valueSet = (MultiEnum) value;
		Set<Integer> values = valueSet.getValues();
		for (int item : values) {
			// The new pair carries only the key and an empty label, so any matching item is found
			// by its key.
			getComboBox().setItemSelected(new KeyValuePair(Integer.valueOf(item),""), true);
		}
	}

	@Override
	public Object getValue() {
		Vector selItems = getComboBox().getSelectedItems();
		// With no items checked this returns null rather than an empty MultiEnum.
		if (ToolUtilities.isCollectionEmpty(selItems))
			return null;
		// A TreeSet sorts the keys and drops duplicates, so checking 3 and then 1 gives {1, 3}.
		Set<Integer> selValues = new TreeSet<Integer>();
		for (Object selItem : selItems) {
			KeyValuePair pair = (KeyValuePair) selItem;
			int iValue = (Integer) pair.getKey();
			selValues.add(iValue);
		}
		try {
			return new MultiEnum(selValues);
		} catch (McValidationException exp) {
			throw new RuntimeException(exp);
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
