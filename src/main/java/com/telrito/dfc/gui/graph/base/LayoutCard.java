package com.telrito.dfc.gui.graph.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The place of a cell in a layout tree: one number per layer from the root down to the cell
 * (the cell's rank among its siblings at each layer). Cards compare by these numbers, so cells
 * of one layer are ordered as their branches are.
 */
public class LayoutCard implements Comparable<LayoutCard> {
	private final List<Float> _numbers = new ArrayList<Float>();

	public LayoutCard cloneCard() {
		LayoutCard c = new LayoutCard();
		c._numbers.addAll(_numbers);
		return c;
	}

	public void addNumber(float no) {
		_numbers.add(no);
	}

	/** Puts a number in front of the others (the rank at the nearest layer to the root). */
	public void insertNumber(float no) {
		_numbers.add(0, no);
	}

	/** Removes and returns the last number; 0 when the card is empty. */
	public float removeLastNumber() {
		return _numbers.isEmpty() ? 0 : _numbers.remove(_numbers.size() - 1);
	}

	public void clearAllNumber() {
		_numbers.clear();
	}

	/** The number of the parent's layer (the one before the last); 0 if there is none. */
	public float getParentNumber() {
		return _numbers.size() < 2 ? 0 : _numbers.get(_numbers.size() - 2);
	}

	public float getNumber(int layer) {
		return _numbers.get(layer);
	}

	/** How many layers the card spans (1 for a root). */
	public int getLayer() {
		return _numbers.size();
	}

	@Override
	public int compareTo(LayoutCard o) {
		int n = Math.min(_numbers.size(), o._numbers.size());
		for (int i = 0; i < n; i++) {
			int c = Float.compare(_numbers.get(i), o._numbers.get(i));
			if (c != 0)
				return c;
		}
		return Integer.compare(_numbers.size(), o._numbers.size());
	}

	@Override
	public String toString() {
		return _numbers.toString();
	}
}
