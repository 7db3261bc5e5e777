/*
 * Paints an optional icon inside the field's left inset and a grey hint over an empty, unfocused
 * field. It calls the overridable OnKeyEnter on each press of Enter. setIcon widens the left inset
 * with an empty border so the text starts after the icon.
 */
package com.project.gui.common.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

/**
 * A search field: an optional icon at its left, a grey hint while empty, and OnKeyEnter on Enter.
 */
public class JTextField_Search extends JTextField {
	private static final long serialVersionUID = 1L;
	protected String _hint = null;
	protected Image _icon = null;
	protected javax.swing.border.Border _baseBorder = null;

	public JTextField_Search() {
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					OnKeyEnter(e);
				}
			}
		});
	}

	/** Called when Enter is pressed in the field. */
	public void OnKeyEnter(KeyEvent e) {
	}

	public String getHintText() {
		return _hint;
	}

	public void setHintText(String hint) {
		_hint = hint;
		repaint();
	}

	public void setIcon(Image icon) {
		// Only the first border seen is kept, so repeated calls wrap that one border instead of
		// nesting compound borders.
		if (_baseBorder == null) {
			_baseBorder = getBorder();
		}
		_icon = icon;
		setBorder(BorderFactory.createCompoundBorder(_baseBorder,
				BorderFactory.createEmptyBorder(0, icon == null ? 0 : 18, 0, 0)));
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets in = getInsets();
		if (_icon != null) {
			// The icon's left edge sits 17 px before the text inset, inside the 18 px added by
			// setIcon, and it is centred vertically; a height of -1 (image not loaded yet) counts
			// as 0.
			g.drawImage(_icon, in.left - 17, (getHeight() - Math.max(_icon.getHeight(null), 0)) / 2, null);
		}
		// Drawn at the text's left inset, near the vertical middle; it shows only while the field
		// is empty and has no focus.
		if (_hint != null && getText().isEmpty() && !hasFocus()) {
			g.setColor(Color.GRAY);
			g.drawString(_hint, in.left, getHeight() / 2 + g.getFontMetrics().getAscent() / 2 - 2);
		}
	}
}
