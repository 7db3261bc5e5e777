/*
 * Dockable view that holds a DataDependPanel and keeps its dock title in line with the panel's
 * flow root. GUI event listener setup is passed on to the panel.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiResource;

import java.awt.GridLayout;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class DataDependView extends DFCBaseDockView implements GuiEventIniter {
	/**
	 * After each setFlowRoot, the dock title gets the root's name added, or goes back to the plain
	 * title when the root is null.
	 */
	DataDependPanel jDependPanel = new DataDependPanel() {
		@Override
		public void setFlowRoot(DCoreRoot flowRoot) {
			super.setFlowRoot(flowRoot);
			if ( flowRoot == null )
				getDockKey().setName(dfcutil.getString("Data Depend View"));
			else
				getDockKey().setName(dfcutil.getString("Data Depend View") + " : " + flowRoot.getName());
		}
	};

	public DataDependView() {
		getDockKey().setName(dfcutil.getString("Data Depend View"));
		getDockKey().setIcon(GuiResource.getIcon("etl/sequence_16.png"));
		setLayout(new GridLayout(1, 1));
		add(jDependPanel);
	}

	@Override
	public void initGuiEventLsnr() {
		jDependPanel.initGuiEventLsnr();
	}
}
