/*
 * Limits which links may be drawn in the flow graph: a link may not end on a read-only pool cell
 * or join two pump cells, and every other pair is accepted.
 */
package com.telrito.dfc.gui.eflow;

import com.telrito.dfc.gui.DataCoreLayer.BaseDataFlowPanel;
import com.telrito.dfc.gui.DataCoreLayer.LinkCreater;
import com.telrito.dfc.gui.DataCoreLayer.PoolCell;
import com.telrito.dfc.gui.DataCoreLayer.PumpCell;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;

import javax.swing.JToggleButton;

class EFlowLinkCreater extends LinkCreater{
	final EFlowPanel panel ;
	EFlowLinkCreater(final EFlowPanel panel,mxGraph graph, mxGraphComponent graphCmp, JToggleButton jButton, BaseDataFlowPanel basePanel) {
		super(graph, graphCmp, jButton, basePanel);
		this.panel=panel;
	}
	@Override
	public boolean canBeLinkTarget(Object src, Object dst) {
		// A null destination passes both checks, so it is accepted.
		if (dst!=null&&dst instanceof PoolCell&&((PoolCell)dst).isReadOnly()) 
			return false;

		if (src!=null&&src instanceof PumpCell&&dst!=null&&dst instanceof PumpCell)
			return false;	
		return true;
	}
	
}
