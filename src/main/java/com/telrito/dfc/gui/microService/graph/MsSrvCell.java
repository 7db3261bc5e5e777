package com.telrito.dfc.gui.microService.graph;

import com.telrito.dfc.gui.DataCoreLayer.ImageCell;

/**
 * A micro-service in a service graph, keyed by its service (or interface) key.
 */
public class MsSrvCell extends ImageCell {
	private static final long serialVersionUID = 1L;

	public MsSrvCell(String srvKey) {
		super(srvKey);
		setVertex(true);
		setId(srvKey);
	}

	@Override
	public String getKey() {
		return getValue() == null ? null : String.valueOf(getValue());
	}

	@Override
	public String getImagePath(boolean blVertical) {
		return "images/dfc/server.png";
	}
}
