package com.telrito.dfc.gui.graph.base;

/**
 * A node the flow layouters can place: it has a key, a label, a size and a position.
 * Nodes are ordered by key, so sets of nodes can be sorted.
 */
public interface LayoutNode extends Comparable<LayoutNode> {
	String getKey();

	String getCellLabel();

	int getWidth();

	int getHeight();

	int getX();

	int getY();

	void setX(double x);

	void setY(double y);

	@Override
	default int compareTo(LayoutNode o) {
		String k1 = getKey(), k2 = o == null ? null : o.getKey();
		if (k1 == null)
			return k2 == null ? 0 : -1;
		return k2 == null ? 1 : k1.compareTo(k2);
	}
}
