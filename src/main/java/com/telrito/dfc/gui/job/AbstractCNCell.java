/*
 * Declares a cell that has a key and a settable, readable tooltip.
 */
package com.telrito.dfc.gui.job;

public interface AbstractCNCell {
	
	public Object getKey();

	public void setToolTip(String toolTip);
	
	public String getToolTip();

}
