/*
 * Default per-cell GUI hooks: label, tooltip, image path and overlay each forward to the cell's
 * matching ...Org method, and getUserParam returns null. The methods are public and non-final, so
 * a subclass can replace any of them.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.mxgraph.swing.mxGraphComponent;

import java.awt.Component;
import java.io.Serializable;

public class FlowCellGuiPlugin {
	public String getCellLabel(ImageCell cell) { return cell.getCellLabelOrg() ;} 
	
	@SuppressWarnings("rawtypes")
	public Serializable getUserParam(Component flowPanel){ return null;} 

	public String getToolTip(ImageCell cell){return cell.getToolTipOrg();} ; 
	
	public String getImagePath(PoolCell cell,boolean blVertical){return cell.getImagePathOrg(blVertical);} 
	
	@SuppressWarnings("rawtypes")
	public void initOverlay(mxGraphComponent graphCmp, DCoreCell coreCell, boolean isLayoutVertical){coreCell.initOverlayOrg(graphCmp, isLayoutVertical);};
}
