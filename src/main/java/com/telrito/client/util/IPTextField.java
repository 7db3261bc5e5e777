package com.telrito.client.util;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field for an IP address or host name: spaces are not accepted.
 */
public class IPTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	public IPTextField() {
		super(new PlainDocument() {
			private static final long serialVersionUID = 1L;

			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str != null) {
					super.insertString(offs, str.replaceAll("\\s", ""), a);
				}
			}
		}, null, 0);
	}
}
