/*
 * Orders models by name with ToolUtilities.compareString; a null name compares as the text "null",
 * and any exception, such as a null model, makes both compare equal.
 */
package com.telrito.dfc.gui.model;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.model.Model;

import java.util.Comparator;

class ModelNameComparator implements Comparator<Model> {
	final ModelTreeView owner;

	ModelNameComparator(final ModelTreeView owner) {
		this.owner = owner;
	}

	@Override
	public int compare(Model o1, Model o2) {
		try {
			String s1 = "" + o1.getName();
			String s2 = "" + o2.getName();
			return ToolUtilities.compareString(s1, s2);
		} catch (Throwable err) {
			return 0;
		}
	}
}
