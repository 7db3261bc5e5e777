/*
 * Builds a popup menu whose only item is a read-only text pane in a borderless scroll pane. The
 * pane switches to HTML when the trimmed text starts with <html in any letter case. The popup's
 * height follows the laid-out height of the text, clamped between the given bounds.
 */
package com.project.gui.common.component;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * A popup showing a (possibly HTML) text, width fixed and height fitted between a minimum and a
 * maximum.
 */
public class JPopupLabel extends JPopupMenu {
	private static final long serialVersionUID = 1L;
	protected final JTextPane _text = new JTextPane();

	public JPopupLabel(String text, int width, int height, int minHeight, int maxHeight) {
		_text.setEditable(false);
		if (text != null && text.trim().toLowerCase().startsWith("<html")) {
			_text.setContentType("text/html");
		}
		_text.setText(text);
		// Giving the pane a fixed width first, 20 less than the popup's, makes its preferred
		// height the one for that width.
		_text.setSize(new Dimension(width - 20, Short.MAX_VALUE));
		int natural = _text.getPreferredSize().height + 10;
		// Example with bounds 50 to 200: natural 300 gives 200, natural 30 gives 50; a zero text
		// height (natural 10) falls back to height before clamping.
		int h = Math.max(minHeight, Math.min(maxHeight, natural > 10 ? natural : height));
		JScrollPane scr = new JScrollPane(_text);
		scr.setBorder(BorderFactory.createEmptyBorder());
		scr.setPreferredSize(new Dimension(width, h));
		add(scr);
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		// A call from the superclass constructor would come before _text is assigned, hence the
		// null check.
		if (_text != null) {
			_text.setBackground(bg);
		}
	}
}
