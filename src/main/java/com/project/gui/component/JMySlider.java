/*
 * Pairs a 0 to 100 slider, starting at 50, with a label showing its current value, which updates
 * on every change. getSlider exposes the slider itself for listeners and settings.
 */
package com.project.gui.component;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * A slider (0 to 100) with its value shown beside it.
 */
public class JMySlider extends JPanel {
	private static final long serialVersionUID = 1L;
	protected final JSlider _slider = new JSlider(0, 100, 50);
	protected final JLabel _value = new JLabel();

	public JMySlider() {
		setLayout(new BorderLayout(5, 0));
		add(_slider, BorderLayout.CENTER);
		add(_value, BorderLayout.EAST);
		_slider.addChangeListener(e -> _value.setText("" + _slider.getValue()));
		// Set once here because the change listener fires only on later changes.
		_value.setText("" + _slider.getValue());
	}

	public JSlider getSlider() {
		return _slider;
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		// The slider covers most of the panel, so the text is set on it as well as on the panel.
		_slider.setToolTipText(text);
	}
}
