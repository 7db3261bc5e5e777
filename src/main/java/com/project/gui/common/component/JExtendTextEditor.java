package com.project.gui.common.component;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

/**
 * A plain code editor: Tab and Shift+Tab indent and unindent the selected lines (when
 * shouldIndent says so), otherwise Tab inserts a tab.
 */
public class JExtendTextEditor extends JTextArea {
	private static final long serialVersionUID = 1L;

	public JExtendTextEditor() {
		setTabSize(4);
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "indentBlock");
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "unindentBlock");
		getActionMap().put("indentBlock", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				if (getSelectionStart() != getSelectionEnd() && shouldIndent(getSelectionStart(), getSelectionEnd())) {
					shiftLines(true);
				} else {
					replaceSelection("\t");
				}
			}
		});
		getActionMap().put("unindentBlock", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				shiftLines(false);
			}
		});
	}

	/** Whether Tab indents the selected lines (true) or replaces the selection with a tab. */
	protected boolean shouldIndent(int selStart, int selEnd) {
		return true;
	}

	public String getCode() {
		return getText();
	}

	public void setCaretPos(int pos) {
		setCaretPosition(Math.max(0, Math.min(pos, getDocument().getLength())));
	}

	/** Adds or removes one tab (or up to 4 spaces) at the start of each selected line. */
	protected void shiftLines(boolean indent) {
		Element root = getDocument().getDefaultRootElement();
		int first = root.getElementIndex(getSelectionStart());
		int last = root.getElementIndex(Math.max(getSelectionStart(), getSelectionEnd() - 1));
		try {
			for (int i = last; i >= first; i--) {
				int start = root.getElement(i).getStartOffset();
				if (indent) {
					getDocument().insertString(start, "\t", null);
				} else {
					String line = getDocument().getText(start, root.getElement(i).getEndOffset() - start);
					int n = 0;
					if (line.startsWith("\t")) {
						n = 1;
					} else {
						while (n < 4 && n < line.length() && line.charAt(n) == ' ') {
							n++;
						}
					}
					if (n > 0) {
						getDocument().remove(start, n);
					}
				}
			}
			select(root.getElement(first).getStartOffset(), root.getElement(last).getEndOffset() - 1);
		} catch (BadLocationException exp) {
			// the selection changed meanwhile
		}
	}
}
