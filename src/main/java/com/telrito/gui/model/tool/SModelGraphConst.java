/*
 * Colour constants for the model graph. The static block runs when the class is first loaded and
 * sets the library-wide edge and vertex selection colour to orange.
 */
package com.telrito.gui.model.tool;

import com.mxgraph.swing.util.mxSwingConstants;
import com.mxgraph.util.mxConstants;

import java.awt.Color;

public class SModelGraphConst {

	/**
	 * 设置连线和图元的选中颜色
	 */
	static {
		mxSwingConstants.EDGE_SELECTION_COLOR = new Color(255, 100, 0);
		mxSwingConstants.VERTEX_SELECTION_COLOR = new Color(255, 100, 0);
	}

	public static final Color COLOR_GRAPH_BACKGROUD = new Color(0, 40, 80);

	/**
	 * Kept as a hex string because SModelCell puts it into a style string rather than using it as
	 * a Color.
	 */
	public static final String COLOR_SWING_COMPONENT_BORDER = "#002850";
	public static final Color COLOR_CELL_BORDER = new Color(30, 90, 120);
	public static final Color COLOR_CELL_BACKGROUND = new Color(20, 70, 100);
	public static final Color COLOR_CELL_TITLE = Color.white;
	public static final Color COLOR_CELL_CONTEXT = new Color(200, 200, 230);

}
