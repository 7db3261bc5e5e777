package com.telrito.dfc.gui.DataCoreLayer;

import javax.swing.ImageIcon;

import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;

/**
 * A vertex drawn as an image with its label below it (right of it in vertical layouts). The
 * image is the user icon when one is set, else the one the subclass names.
 */
@SuppressWarnings("serial")
public class ImageCell extends DefaultCell {
	public static final String DEFAULT_IMAGE = "images/dfc/pool_32.png";

	/** The user icon; when set, it replaces the image the subclass names. */
	protected String _iconRes = null;

	public ImageCell() {
		super();
	}

	public ImageCell(Object value) {
		super(value);
	}

	public void setUserIcon(String icon) {
		_iconRes = icon;
	}

	public String getUserIcon() {
		return _iconRes;
	}

	/** The image's resource path (e.g. "images/dfc/pool_32.png"). */
	public String getImagePath(boolean blVertical) {
		return _iconRes != null && !_iconRes.isEmpty() ? _iconRes : DEFAULT_IMAGE;
	}

	public String getToolTipOrg() {
		return super.getToolTip();
	}

	/** The tool tip as the flow-cell plugin gives it (by default {@link #getToolTipOrg()}). */
	@Override
	public String getToolTip() {
		return GuiPluginMgr.newInstance(FlowCellGuiPlugin.class).getToolTip(this);
	}

	/** The label as the flow-cell plugin gives it (by default {@link #getCellLabelOrg()}). */
	@Override
	public String getCellLabel() {
		return GuiPluginMgr.newInstance(FlowCellGuiPlugin.class).getCellLabel(this);
	}

	/** Sizes the cell to its image and sets the image style. */
	@Override
	public void initCellStyle(boolean blVertical) {
		setVertex(true);
		String path = getImagePath(blVertical);
		java.net.URL url = path == null ? null : ImageCell.class.getResource(path.startsWith("/") ? path : "/" + path);
		ImageIcon icon = url == null ? null : new ImageIcon(url);
		if (icon != null && icon.getIconWidth() > 0) {
			geometry().setWidth(icon.getIconWidth());
			geometry().setHeight(icon.getIconHeight());
		}
		setIcon(path, blVertical);
	}

	/**
	 * Sets the style that draws the image at path (a classpath resource), with the label below
	 * the image, or right of it when blVertical.
	 */
	public void setIcon(String path, boolean blVertical) {
		StringBuilder sb = new StringBuilder("shape=image;imageAspect=0");
		if (path != null)
			sb.append(";image=").append(path.startsWith("/") || path.indexOf(':') > 0 ? path : "/" + path);
		if (blVertical)
			sb.append(";labelPosition=right;align=left;verticalAlign=middle");
		else
			sb.append(";verticalLabelPosition=bottom;verticalAlign=top;align=center");
		setStyle(sb.toString());
	}
}
