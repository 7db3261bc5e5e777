package com.project.gui.MvelEditor.ide;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A console: text appended in the colour of its type (1 output, 2 warning, 3 error, any other
 * plain), kept scrolled to the end. Safe to call from any thread.
 */
@SuppressWarnings("serial")
public class JOutputPanel extends JPanel {
	public static final int MSG_OUTPUT = 1, MSG_WARN = 2, MSG_ERROR = 3;

	protected final JTextPane jTxt_Output = new JTextPane();

	public JOutputPanel() {
		setLayout(new GridLayout(1, 1));
		jTxt_Output.setEditable(false);
		add(new JScrollPane(jTxt_Output));
	}

	static SimpleAttributeSet attrOf(int type) {
		SimpleAttributeSet a = new SimpleAttributeSet();
		StyleConstants.setForeground(a, type == MSG_OUTPUT ? Color.blue : type == MSG_WARN ? Color.orange.darker()
				: type == MSG_ERROR ? Color.red : Color.black);
		return a;
	}

	public void addOutput(String msg, int type) {
		if (msg == null || msg.isEmpty())
			return;
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> addOutput(msg, type));
			return;
		}
		Document doc = jTxt_Output.getDocument();
		try {
			doc.insertString(doc.getLength(), msg, attrOf(type));
			jTxt_Output.setCaretPosition(doc.getLength());
		} catch (BadLocationException e) {
			// the end of the text is always valid
		}
	}

	public void clearText() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::clearText);
			return;
		}
		jTxt_Output.setText("");
	}

	/** The text shown. */
	public String getText() {
		return jTxt_Output.getText();
	}
}
