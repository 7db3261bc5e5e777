/*
 * Combo box whose two items pair the Boolean values true and false with their localized display
 * text.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.common.util.KeyValuePair;
import com.telrito.dfc.gui.dfcutil;

public class UC_CmbBoolean extends UC_BaseEnumCmbox {

	/**
	 * Both static pairs are shared by all instances, and their text is looked up once when the
	 * class loads.
	 */
	static KeyValuePair bool_true = new KeyValuePair(new Boolean(true), dfcutil.getString("true"));
	static KeyValuePair bool_false = new KeyValuePair(new Boolean(false), dfcutil.getString("false"));

	@Override
	protected void initData() {
		addItem(bool_true);
		addItem(bool_false);
	}

}
