/*
 * Dock view for running jobs whose GUI event listener hook registers nothing.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.dfc.gui.DFCBaseDockView;

/**
 * view for monitoring running jobs
 */
public class RuningMonitorView extends DFCBaseDockView implements GuiEventIniter {

	@Override
	public void initGuiEventLsnr() {

	}

	public RuningMonitorView() {
		super();
	}
}
