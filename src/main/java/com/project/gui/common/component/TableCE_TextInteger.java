package com.project.gui.common.component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Edits an integer cell; editing cannot end on text that is not an integer inside [min, max]
 * (bounds may be null), nor on an empty text unless nullable. The value is a Long or null.
 */
public class TableCE_TextInteger extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;
	protected final boolean _nullable;
	protected final Long _min;
	protected final Long _max;

	public TableCE_TextInteger(boolean nullable, Long min, Long max) {
		super(new JTextField());
		_nullable = nullable;
		_min = min;
		_max = max;
	}

	@Override
	public Object getCellEditorValue() {
		String s = ((JTextField) getComponent()).getText().trim();
		return s.isEmpty() ? null : Long.valueOf(s);
	}

	@Override
	public boolean stopCellEditing() {
		String s = ((JTextField) getComponent()).getText().trim();
		if (s.isEmpty()) {
			return _nullable && super.stopCellEditing();
		}
		try {
			long v = Long.parseLong(s);
			if ((_min != null && v < _min) || (_max != null && v > _max)) {
				return false;
			}
		} catch (NumberFormatException exp) {
			return false;
		}
		return super.stopCellEditing();
	}
}
