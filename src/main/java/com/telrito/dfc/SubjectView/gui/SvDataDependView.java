/*
 * Shows data dependencies under a fixed dock key, with a title that includes the current root's
 * name, and builds a right-click menu whose items depend on how many cells are selected.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DataCoreLayer.DataDependPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.project.gui.common.GuiResource;

import java.util.List;

import javax.swing.JPopupMenu;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class SvDataDependView extends DataDependPanel{
	
	
	@Override
	public void setFlowRoot(DCoreRoot flowRoot) {
		super.setFlowRoot(flowRoot);
		// A null root leaves only the plain localized title.
		if(flowRoot==null) getDockKey().setName(dfcutil.getString("Data Depend View"));
		else getDockKey().setName(dfcutil.getString("Data Depend View")+" : "+flowRoot.getNameText());
		
	}
	
	public SvDataDependView() {
		getDockKey().setKey("_SV_DATA_DEPEND_VIEW_");
		getDockKey().setIcon(GuiResource.getIcon("dev/flow.png"));
	}


	@Override
	public void createRightClickMenu(JPopupMenu jPop,DCoreCacheNode selNode) {

		try {
			List lstSel = getSelectCells();
			// A null or empty selection counts as zero, and the menu gets no items.
			int iSize = ToolUtilities.isObjectEmpty(lstSel)?0:lstSel.size();
			if(iSize <= 0 ) return;
			if(iSize == 1) {
				//修改程序副本  .
				createRMenu_EditPSM(jPop,selNode);
				//打开数据流报告.
				createRMenu_OpenDFP(jPop,selNode);
				//查询历史
				createRMenu_QueryHistory(jPop,selNode);
			}
			
			// Dependence, reset, ignore-error, queue and priority items apply to any non-empty
			// selection. The other items need exactly one selected cell.
			createRMenu_ShowDependence(jPop,selNode);
			jPop.addSeparator();
			createRMenu_ResetRunStatus(jPop,selNode);
			createRMenu_IgnoreErrorNodes(jPop,selNode);
			
			if(iSize == 1) {
				//挂起，活动.
				createRMenu_SuspendActive(jPop,selNode);
					
				createRMenu_ResetDependAndRun(jPop, selNode);
				
				createRMenu_ShowDirectDependView(jPop, selNode);
				// Delete and rename are added only when the client is writable.
				if(dfcutil.isNormalWritable()) { //非只读状态，才加入这两个条目. 
					createRMenu_DeleteNodes(jPop, selNode);
					createRMenu_RenameJob(jPop);						
				}
			}
			jPop.addSeparator();
			createRMenu_ChangeQueue(jPop);
			createRMenu_ChangePriority(jPop);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	
	@Override
	public void initGuiEventLsnr() {
		super.initGuiEventLsnr();
	}
	
}
