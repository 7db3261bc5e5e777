package com.project.gui.common.component;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that accepts an integer only (a leading minus allowed); with validation on, a
 * value outside [min, max] is shown in red.
 */
public class JTextField_Integer extends JTextField {
	private static final long serialVersionUID = 1L;
	protected boolean _validate = false;
	protected long _min = Long.MIN_VALUE;
	protected long _max = Long.MAX_VALUE;

	public JTextField_Integer() {
		this(null);
	}

	public JTextField_Integer(String text) {
		super(new PlainDocument() {
			private static final long serialVersionUID = 1L;

			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str == null) {
					return;
				}
				String s = getText(0, offs) + str + getText(offs, getLength() - offs);
				if (s.matches("-?\\d*")) {
					super.insertString(offs, str, a);
				}
			}
		}, text, 0);
		getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			public void insertUpdate(javax.swing.event.DocumentEvent e) {
				check();
			}

			public void removeUpdate(javax.swing.event.DocumentEvent e) {
				check();
			}

			public void changedUpdate(javax.swing.event.DocumentEvent e) {
				check();
			}
		});
	}

	/** Turns the range check on or off. */
	public void setValidate(boolean validate, long min, long max) {
		_validate = validate;
		_min = min;
		_max = max;
		check();
	}

	/** The value, null when empty or not a number. */
	public Integer getValueInteger() {
		try {
			return Integer.valueOf(getText().trim());
		} catch (NumberFormatException exp) {
			return null;
		}
	}

	/** True when the text is a number inside the range (any number while validation is off). */
	public boolean isValueValid() {
		try {
			long v = Long.parseLong(getText().trim());
			return !_validate || (v >= _min && v <= _max);
		} catch (NumberFormatException exp) {
			return !_validate;
		}
	}

	void check() {
		setForeground(isValueValid() ? Color.BLACK : Color.RED);
	}
}
