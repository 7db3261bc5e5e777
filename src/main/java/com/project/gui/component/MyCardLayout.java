package com.project.gui.component;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

/**
 * A card layout that also finds a card's component by its name.
 */
public class MyCardLayout extends CardLayout {
	private static final long serialVersionUID = 1L;
	protected final Map<String, Component> _cards = new HashMap<>();

	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		super.addLayoutComponent(comp, constraints);
		if (constraints instanceof String) {
			_cards.put((String) constraints, comp);
		}
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		super.removeLayoutComponent(comp);
		_cards.values().remove(comp);
	}

	/** The component added to the container under the name, null when none. */
	public Component getCompontByName(Container parent, String name) {
		Component c = _cards.get(name);
		return c != null && c.getParent() == parent ? c : null;
	}
}
