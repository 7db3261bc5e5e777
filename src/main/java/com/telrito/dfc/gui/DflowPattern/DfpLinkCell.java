/*
 * Graph edge between two cells that can be flagged virtual. A virtual link is drawn dashed, in the
 * fixed colour VLinkColor, with a translated tooltip, and clone carries the flag over to the copy.
 */
package com.telrito.dfc.gui.DflowPattern;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.mxgraph.util.mxConstants;

public class DfpLinkCell extends DefaultLink {
	boolean isVirtual=false;
	public static final String VLinkColor="9060FF";
	
	public DfpLinkCell(){
	}
	public DfpLinkCell(DefaultCell source, DefaultCell target) {
		super(source, target);
	}
	
	@Override
	public void initCellStyle(boolean blVertical) {
		super.initCellStyle(blVertical);
		// Clearing first means a link that is no longer virtual loses the old tooltip when
		// initCellStyle runs again.
		setToolTip(null);
		if(isVirtual()) {
			// The dash setting is appended to whatever style the superclass built, so it adds to
			// the base line style instead of replacing it.
			setStyle(getStyle()+";"+mxConstants.STYLE_DASHED+"=true");
			setToolTip(dfcutil.getString("Virutal Link"));
		}
	}
	@Override
	public String getLineColor() {
		if(isVirtual()) return VLinkColor;
		return super.getLineColor();
	}
	
	public boolean isVirtual() {
		return isVirtual;
	}
	public void setVirtual(boolean isVirtual) {
		this.isVirtual = isVirtual;
	}
	
	@Override
	public Object clone() {
		DfpLinkCell o=(DfpLinkCell)super.clone();
		o.setVirtual(isVirtual());
		return o;
	}
}
