/*
 * Creates dashed "virtual" links in place of normal ones. A link is built only when at least one
 * end is a DFPCell holding a DFP key, instead of the base rule that refuses links between two
 * reference nodes.
 */
package com.telrito.dfc.gui.DflowPattern;

import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.mgr.DFlowPattern.DfpKey;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.util.mxConstants;
import com.mxgraph.view.mxGraph;

import javax.swing.JToggleButton;

public class DFPVLinkCreater extends DFPLinkCreater {

	public DFPVLinkCreater(mxGraph graph, mxGraphComponent graphCmp, JToggleButton jButton, DFPatternPanel basePanel) {
		super(graph, graphCmp, jButton, basePanel);
	}

	public static boolean isEndDfp(DefaultCell cell){
		return  cell!=null&&cell instanceof DFPCell &&((DFPCell)cell).getValue() instanceof DfpKey ;
	}

	@Override
	public DfpLinkCell createNewLink(DefaultCell src, DefaultCell dst) {
		if (!isEndDfp(src)&&!isEndDfp(dst)) {
			return null;
		}
		DfpLinkCell link = new DfpLinkCell(src,dst);
		// Marks the link virtual before styling, so initCellStyle sees the flag.
		link.setVirtual(true);
		link.initCellStyle();
		return link;
	}

	@Override
	public void initDragLinkStyle(boolean isV) {
		String mainStyle = getMainStyle(isV);
		tmpLinkForAddLink.setStyle(mxConstants.STYLE_ROUNDED + "=1;"+mxConstants.STYLE_DASHED+"=true;shape=" + "connector" + ";endArrow=classic;"+mxConstants.STYLE_STROKECOLOR+"=" + "9060FF"+";" + mainStyle);
	}
}
