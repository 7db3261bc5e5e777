/*
 * Combo box whose items come from an enumeration definition fetched from the server by the
 * attribute's enum ID. It becomes editable when no definition is found, so the user can type a
 * value. The list has a blank entry first, then items in ascending numeric order.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.common.util.KeyValuePair;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.usertype.EnumItemSet;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class UC_CmbEnum extends UC_BaseEnumCmbox {
	MDEnum _mdEnum = null;

	@Override
	public void setMOIAttribute(Attribute attr) {
		super.setMOIAttribute(attr);

		// 设定枚举ID
		if (!attr.isEnum()) {
			// A non-enumeration attribute is rejected after super.setMOIAttribute has already run.
			throw new RuntimeException(attr.getName() + " is not a enumeration");
		} else {
			String sEnumID = attr.getEnum();
			try {
				_mdEnum = dfcutil.getDfcIntf().getEnumByRDN(sEnumID);
			} catch (Exception exp) {
				setEditable(true);
				throw new RuntimeException("Failed to load enum from server : " + sEnumID);
			}
			// When no definition is found the box becomes editable and reinitCombox leaves it
			// empty, so free input is the only way to set a value.
			setEditable(_mdEnum == null);
			reinitCombox();
		}
	}

	protected void reinitCombox() {
		while (getItemCount() > 0) {
			removeItemAt(0);
		}

		if (_mdEnum == null) {
			return;
		} else if (!_mdEnum.hasItems()) {
			return;
		}

		// The blank entry with a null key lets the user clear the selection.
		addItem(new KeyValuePair(null, ""));

		EnumItemSet enumItems = _mdEnum.getItemSet();
		// Items that compare equal by numeric value count as duplicates in the TreeSet, so only
		// one of them is shown.
		Set<EnumItem> sortEnumItems = new TreeSet<EnumItem>(new Comparator<EnumItem>() {
			@Override
			public int compare(EnumItem o1, EnumItem o2) {
				if (o1.getValue() > o2.getValue()) {
					return 1;
				} else if (o1.getValue() == o2.getValue()) {
					return 0;
				} else {
					return -1;
				}
			}
		});
		sortEnumItems.addAll(enumItems.getItems());
		for (EnumItem eItem : sortEnumItems) {
			addItem(new KeyValuePair(eItem.getValue(), eItem.toDisplayText()));
		}
	}

	@Override
	protected void initData() {

	}
}
