/*
 * Holds colour constants for the pattern graph. The static block also overwrites the global
 * mxGraph selection colours when the class first loads.
 */
package com.telrito.dfc.gui.DflowPattern;

import com.mxgraph.swing.util.mxSwingConstants;
import com.mxgraph.util.mxConstants;

import java.awt.Color;

public class DFPConst {
	public static final Color COLOR_GRAPH_BACKGROUD;
	
	public static final String COLOR_COMPONENT_BORDER="#004F9D";
	
	public static final String COLOR_CELL_BACKGROUND="#144664";
	public static final String COLOR_CELL_BORDER="#1E5A78";

	public static final Color COLOR_CELL_TITLE;
	public static final Color COLOR_CELL_CONTEXT;
	static {
		// The arithmetic gives RGB (255, 100, 0). It applies to edge and vertex selection in every
		// graph.
		mxSwingConstants.EDGE_SELECTION_COLOR=new Color(0xFF*255/255,0xFF*100/255,0XFF*0/255);
		mxSwingConstants.VERTEX_SELECTION_COLOR=new Color(0xFF*255/255,0xFF*100/255,0XFF*0/255);

		COLOR_GRAPH_BACKGROUD=new Color(0,40,80);
		
		COLOR_CELL_TITLE=Color.white;
		COLOR_CELL_CONTEXT=new Color(200, 200, 230);
		
	}
	
	
}
