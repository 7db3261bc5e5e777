/*
 * Shows a statistics panel above a DCoreTableView in a vertical split with the divider at 230. A
 * click in the statistics panel, when both a core root and a status index of 0 or more are
 * selected, fires an asynchronous SHOW_CVIEW_DCORE_TABLE_WITH_STATUS event carrying the current
 * view, the root and the status. The lower table is not filled directly by this class.
 * Showing-state changes go to both panels, and showFlow goes only to the statistics panel.
 */
package com.telrito.dfc.gui.CustomView;

import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.coreJob.DCoreTableView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.project.gui.common.BasicDockView;
import com.project.gui.common.GuiResource;
import com.vlsolutions.swing.docking.DockableState;

import java.awt.GridLayout;

import javax.swing.JSplitPane;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * 组合统计和列表视图
 */
public class SvFlowStasticCombineView extends BasicDockView {


	private static final long serialVersionUID = 7031570543837695486L;
     
	CViewStasticPanel  jStasticPanel;
	DCoreTableView     jPoolTablePanel;
	
	public SvFlowStasticCombineView(){
		getDockKey().setIcon(GuiResource.getIcon("dfc/stastic_table_16.png"));
		getDockKey().setName(dfcutil.getString("ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC"));
		jbInit();
	}
	
	public void jbInit(){
		jStasticPanel = new CViewStasticPanel(){
			private static final long serialVersionUID = -1667641758081320160L;
			public void OnMouseClick(){
				// The superclass handling runs first. A null root or a negative status index then
				// stops here and fires no event.
				super.OnMouseClick();
				DCoreRoot coreRoot = getSelectCoreRoot();
				int iCmbStatus = getSelectCmbStatus();
				if(coreRoot == null || iCmbStatus < 0)
					return ;
				dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_CVIEW_DCORE_TABLE_WITH_STATUS, getCurrView(), coreRoot, iCmbStatus);
			}
		};
		// The table is created through GuiPluginMgr.newInstance instead of a direct constructor
		// call.
		jPoolTablePanel = GuiPluginMgr.newInstance(DCoreTableView.class);
		JSplitPane jSpl = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jStasticPanel, jPoolTablePanel);
		jSpl.setDividerLocation(230);
		setLayout(new GridLayout(1, 1));
		add(jSpl);
	}
	
	public void OnShowThis(DockableState newState){
		// Both child panels receive every dock-state change.
		jStasticPanel.OnShowThis(newState);
		jPoolTablePanel.OnShowThis(newState);
	}
	
	public void showFlow(DCoreRoot flow){
		// Only the statistics panel is given the flow; the lower table is updated through the
		// event fired on click.
		jStasticPanel.showFlow(flow);
	}
}
