/*
 * Dock view base that asks dfcutil to drop the listeners registered for this component whenever
 * the view is shown, hidden or closed, and then hands on to the parent's handling.
 */
package com.telrito.dfc.gui;

import com.project.gui.common.BasicDockView;
import com.vlsolutions.swing.docking.DockableState;

public class DFCBaseDockView extends BasicDockView {

	private static final long serialVersionUID = 8187221291977328041L;

	@SuppressWarnings("deprecation")
	@Override
	public void OnShowThis(DockableState newState) {
		// Listeners are cleared before the parent's show logic runs, so only listeners added after
		// this point survive.
		dfcutil.removeAllListenerOfComponent(this);
		super.OnShowThis(newState);
	}
	
	@Override
	public void OnHideOrClose(DockableState newState) {
		dfcutil.removeAllListenerOfComponent(this);
		super.OnHideOrClose(newState);
	}
	
}
