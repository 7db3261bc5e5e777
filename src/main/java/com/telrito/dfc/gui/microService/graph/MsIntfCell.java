/*
 * Graph cell for an interface node, keyed like its MsSrvCell parent. Its icon depends only on
 * whether the key is the null key, not on orientation.
 */
package com.telrito.dfc.gui.microService.graph;

import com.telrito.dfc.microService.MsType;

public class MsIntfCell extends MsSrvCell {
	private static final long serialVersionUID = 6995914511524721063L;

	public MsIntfCell(String interfaceKey) {
		super(interfaceKey);
	}

	@Override
	public String getImagePath(boolean blVertical) {
		if (MsType.isNullKey(getKey())) {
			return "images/dfc/start.png";
		}
		return "images/dfc/i.png";
	}

}
