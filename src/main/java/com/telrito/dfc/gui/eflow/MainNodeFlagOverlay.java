/*
 * Graph cell overlay that passes an icon and its warning text straight to mxCellOverlay.
 */
package com.telrito.dfc.gui.eflow;

import com.mxgraph.swing.util.mxCellOverlay;

import javax.swing.ImageIcon;

public class MainNodeFlagOverlay extends mxCellOverlay {
	public MainNodeFlagOverlay(ImageIcon icon, String warning) {
		super(icon, warning);
	}
}
