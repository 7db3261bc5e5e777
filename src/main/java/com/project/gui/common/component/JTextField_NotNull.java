/*
 * Keeps a text field's border red while its text is blank and restores the field's original border
 * otherwise. The check runs again on every document change and once at construction.
 */
package com.project.gui.common.component;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * A text field that must not stay empty: while empty it has a red border.
 */
public class JTextField_NotNull extends JTextField {
	private static final long serialVersionUID = 1L;
	protected final Border _normal;
	protected final Border _empty = BorderFactory.createLineBorder(Color.RED);

	public JTextField_NotNull() {
		// Captured before check() first runs, so it holds the field's own border and not the red
		// one.
		_normal = getBorder();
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
		check();
	}

	void check() {
		// Because of trim, text made only of spaces counts as empty.
		setBorder(getText().trim().isEmpty() ? _empty : _normal);
	}
}
