package com.project.gui.common.component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Edits a decimal cell; editing cannot end on text that is not a number inside [min, max]
 * (bounds may be null), nor on an empty text unless nullable. The value is a Double or null.
 */
public class TableCE_TextFloat extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;
	protected final boolean _nullable;
	protected final Double _min;
	protected final Double _max;

	public TableCE_TextFloat(boolean nullable, Double min, Double max) {
		super(new JTextField());
		_nullable = nullable;
		_min = min;
		_max = max;
	}

	@Override
	public Object getCellEditorValue() {
		String s = ((JTextField) getComponent()).getText().trim();
		return s.isEmpty() ? null : Double.valueOf(s);
	}

	@Override
	public boolean stopCellEditing() {
		String s = ((JTextField) getComponent()).getText().trim();
		if (s.isEmpty()) {
			return _nullable && super.stopCellEditing();
		}
		try {
			double v = Double.parseDouble(s);
			if ((_min != null && v < _min) || (_max != null && v > _max)) {
				return false;
			}
		} catch (NumberFormatException exp) {
			return false;
		}
		return super.stopCellEditing();
	}
}
