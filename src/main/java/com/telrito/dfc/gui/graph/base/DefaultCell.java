package com.telrito.dfc.gui.graph.base;

import java.io.Serializable;

import com.telrito.common.util.KeyObject;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.swing.mxGraphComponent;

/**
 * Base cell of the project's graphs: a JGraphX cell with a key, a label, a tool tip, overlays and
 * a layout position.
 */
@SuppressWarnings("serial")
public class DefaultCell extends mxCell implements LayoutNode, KeyObject {
	protected String _toolTip = null;
	protected LayoutCard _layoutCard = null;
	protected Serializable _userObj = null;

	public DefaultCell() {
		this(null);
	}

	public DefaultCell(Object value) {
		// mxCell's constructor calls setValue (maybe overridden) and then clears the geometry.
		super(value);
		if (getGeometry() == null)
			setGeometry(new mxGeometry(0, 0, 80, 40));
	}

	/** The key identifies the cell in a graph; by default the text of its value. */
	@Override
	public String getKey() {
		return getValue() == null ? getId() : String.valueOf(getValue());
	}

	public String getName() {
		return getValue() == null ? null : String.valueOf(getValue());
	}

	/** The label as the subclass defines it; by default the value's text. */
	public String getCellLabelOrg() {
		return getValue() == null ? "" : String.valueOf(getValue());
	}

	@Override
	public String getCellLabel() {
		return getCellLabelOrg();
	}

	public String getToolTip() {
		return _toolTip;
	}

	public void setToolTip(String toolTip) {
		_toolTip = toolTip;
	}

	public void initCellStyle() {
		initCellStyle(false);
	}

	/** Sets the cell's style for a vertical or a horizontal layout. */
	public void initCellStyle(boolean blVertical) {
	}

	public void initOverlay(mxGraphComponent graphCmp) {
		initOverlay(graphCmp, false);
	}

	/** Adds the overlays (status icons) of this cell to the component; none by default. */
	public void initOverlay(mxGraphComponent graphCmp, boolean isLayoutVertical) {
	}

	public LayoutCard getLayoutCard() {
		return _layoutCard;
	}

	public void setLayoutCard(LayoutCard card) {
		_layoutCard = card;
	}

	@Override
	public int getWidth() {
		return getGeometry() == null ? 0 : (int) getGeometry().getWidth();
	}

	@Override
	public int getHeight() {
		return getGeometry() == null ? 0 : (int) getGeometry().getHeight();
	}

	@Override
	public int getX() {
		return getGeometry() == null ? 0 : (int) getGeometry().getX();
	}

	@Override
	public int getY() {
		return getGeometry() == null ? 0 : (int) getGeometry().getY();
	}

	@Override
	public void setX(double x) {
		geometry().setX(x);
	}

	@Override
	public void setY(double y) {
		geometry().setY(y);
	}

	/** The x of the cell's centre, in whole pixels. */
	public int getCenterX() {
		return getGeometry() == null ? 0 : (int) Math.round(getGeometry().getCenterX());
	}

	public int getCenterY() {
		return getGeometry() == null ? 0 : (int) Math.round(getGeometry().getCenterY());
	}

	/** Keeps an extra user object (e.g. an extra column value) with the cell. */
	public void setUserObj(Serializable userObj) {
		_userObj = userObj;
	}

	public Serializable getUserObj() {
		return _userObj;
	}

	protected mxGeometry geometry() {
		if (getGeometry() == null)
			setGeometry(new mxGeometry());
		return getGeometry();
	}

	@Override
	public Object clone() {
		try {
			DefaultCell c = (DefaultCell) super.clone();
			c._toolTip = _toolTip;
			c._layoutCard = _layoutCard == null ? null : _layoutCard.cloneCard();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
