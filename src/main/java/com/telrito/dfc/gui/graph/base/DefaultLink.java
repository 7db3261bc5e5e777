package com.telrito.dfc.gui.graph.base;

import com.mxgraph.model.mxICell;

/**
 * An edge between two cells, keyed by its ends. Its style is the stylesheet's "entity" style
 * ("entityV" in vertical layouts) drawn in the link's line colour.
 */
@SuppressWarnings("serial")
public class DefaultLink extends DefaultCell implements LayoutEdge {
	public static final String DEFAULT_LINE_COLOR = "#6482B9";

	public DefaultLink() {
		super(null);
		setEdge(true);
		getGeometry().setRelative(true);
	}

	public DefaultLink(DefaultCell source, DefaultCell target) {
		this();
		setSource(source);
		setTarget(target);
		setId(getKey());
	}

	@Override
	public String getSourceKey() {
		return keyOf(getSource());
	}

	@Override
	public String getTargetKey() {
		return keyOf(getTarget());
	}

	private static String keyOf(mxICell c) {
		if (c == null)
			return null;
		return c instanceof LayoutNode ? ((LayoutNode) c).getKey() : c.getId();
	}

	/** "sourceKey-targetKey". */
	@Override
	public String getKey() {
		return getSourceKey() + "-" + getTargetKey();
	}

	public String getLineColor() {
		return DEFAULT_LINE_COLOR;
	}

	public String getStyle(boolean blVertical) {
		return (blVertical ? "entityV" : "entity") + ";strokeColor=" + getLineColor();
	}

	@Override
	public void initCellStyle(boolean blVertical) {
		setStyle(getStyle(blVertical));
	}

	@Override
	public String getCellLabelOrg() {
		return "";
	}
}
