/*
 * Creates the default text-based cell editor for a given row and column, and reports no customised
 * extension types.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.common.util.KeyValuePair;

import java.util.List;

public class ETableEditorFactory {
	/**
	 * 自定义扩展类型，默认返回null
	 */
	public List<KeyValuePair> getCustomizeType() {
		return null;
	}

	public DefaultETableEditor createEditor(PIMETableEditor editor, int iRow, int iCol) {
		return new DefaultETableEditor(editor, iRow, iCol);
	}
}
