/*
 * Shows one subject's data-flow graph in a closable docked panel, with tools to add pumps, rules
 * for which links may be drawn, and a dialog for editing a pump's job and agent. showSubject
 * stores the subject's RDN and names the dock tab. OnCellsAdded later compares each added pool's
 * main subject with that stored RDN, so showSubject needs to run first for that check to see the
 * current subject. Toolbar commands reach actionPerformed, which hands them to the inherited
 * handler before checking its own two commands.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DataCoreLayer.BaseDataFlowPanel;
import com.telrito.dfc.gui.DataCoreLayer.LinkCreater;
import com.telrito.dfc.gui.DataCoreLayer.PoolCell;
import com.telrito.dfc.gui.DataCoreLayer.PumpCell;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.gui.job.Palette_T;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.model.exception.McValidationException;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.datacore.DCorePump;
import modeldef.com.telrito.dfc.physical.AgentMO;

public class SubjectPanel extends BaseDataFlowPanel{
	
	final static String ACT_CMD_SUBJECT_SAVE="ACT_CMD_SUBJECT_SAVE";
	final static String ACT_CMD_SUBJECT_ADD_PUMP="ACT_CMD_SUBJECT_ADD_PUMP";

		

	public SubjectPanel() {
		initListener();
				
		getDockKey().setCloseEnabled(true); //支持从关闭 .
	}
	
	public void initListener() {
		
	}
	
	@Override
	public JComponent createToolBar() {
		JComponent toolBar = super.createToolBar();
		
		// The Add Pump button is appended after the inherited toolbar's own buttons.
		toolBar.add(createToolButton(ACT_CMD_SUBJECT_ADD_PUMP, "etl/add_arrow_two_in_onedown_16.png", dfcutil.getString("Add Pump"), true));
		//3.最后显示工具条
		Box newTool=MBox.createHBar(22, new Component[]{
			createToolButton(ACT_CMD_SUBJECT_SAVE, "save_16.png", dfcutil.getString("Save"), true),
			toolBar,
		});
		// The returned bar puts Save first, followed by the whole inherited toolbar as a single
		// component.
		return newTool;
	}
	
	@Override
	public void initLinkCreater() {		
		// Any previous link creator is unmounted before it is replaced, so only one creator stays
		// attached to the graph.
		if (linkCreater != null) linkCreater.unmount();
		linkCreater = new LinkCreater(graph,graphCmp, jBtn_AddLink,this) {
			// A read-only pool is never a valid target, and a pump may not link directly to
			// another pump; all other pairs are allowed, including null ones. For example, pool to
			// pump passes, but pump to pump is refused.
			@Override
			public boolean canBeLinkTarget (Object src,Object dst) {
				//1.按照一定的规则，查找允许创建连接的源对象-目标对象。
				if( (dst != null) && (dst instanceof PoolCell) && (((PoolCell)dst).isReadOnly() == true)  ) {
					return false; //目标不允许是只读的。
				}
				if( (src != null && src instanceof PumpCell) && dst != null && dst instanceof PumpCell) {
					return false; //Pump之间不允许直接连接。
				}
				return true; //其他对象无限制。
			}
		};
	}

	/**
	 * 核心函数：显示数据流层关系。
	 * @param subject
	 * @throws RemoteException
	 * @throws Exception
	 */
	public void showSubject(SVSubject subject) throws RemoteException, Exception {
		_SubjectRDN = subject.getRDN();
		// The dock key includes the RDN, so each subject gets its own distinct key.
		getDockKey().setKey("SUBJECTPANLE:"+subject.getRDN());
		getDockKey().setName(subject.getName());
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The inherited commands are handled first; the panel's own two commands are then matched
		// by name.
		super.actionPerformed(e);
		if(ToolUtilities.compareString(e.getActionCommand(), ACT_CMD_SUBJECT_ADD_PUMP,true)==0){
			OnBtnAddPump();
		} 
		else if(ToolUtilities.compareString(e.getActionCommand(),ACT_CMD_SUBJECT_SAVE,true)==0) {
			 OnBtnSaveSubject();
		}
	}

	String _SubjectRDN=null;
	
	public void OnBtnAddPump() {
		try {
			// The new pump gets a temporary ID and is wrapped in a cache node and a cell, then
			// selected and scrolled into view. On a validation error the stack trace is printed
			// and nothing is added.
			DCorePump pump=new DCorePump();
			pump.setID(dfcutil.allocateTmpID());
			DCoreCacheNode newNode = new DCoreCacheNode(pump);

			PumpCell newCell = new PumpCell(getOpTimeMill(), newNode);
			//加入图内。
			graph.addCell(newCell);
			graph.setSelectionCell(newCell);
			//接下来显示这个cell在图中。
			graphCmp.scrollCellToVisible(newCell, true);
		} catch (McValidationException exp) {
			exp.printStackTrace();
		}
	}
	public void OnBtnSaveSubject() {

	}

	@Override
	public long getOpTimeMill(){
		// Always zero; OnBtnAddPump passes this value to each new PumpCell.
		return 0l;
	}

	@Override
	public void OnCellsAdded(Object[] cells, Object parent, Integer index, Object source, Object target,
			boolean absolute) {
		// A null or empty array is ignored, and non-pool cells are skipped.
		if( (cells == null) || (cells.length <= 0)) return;
		for (int i = 0; i < cells.length; i++) {
			Object cellObj = cells[i];
			if( (cellObj == null) || !(cellObj instanceof PoolCell)) continue;
			PoolCell poolCell = (PoolCell) cellObj;
			try {
				//Pool属于其他主题时，在当前主题中只读。
				String sMainSubject = dfcutil.getDfcIntf().getMainSVSubjectsOfPool(poolCell.getKey());
				// A pool whose main subject is non-empty and differs from this subject becomes
				// read-only, is restyled for the current layout and replaced in place. A pool with
				// no main subject stays editable. If a lookup fails, the trace is printed and the
				// loop moves on to the next cell.
				if(!ToolUtilities.isStringEmpty(sMainSubject) && ToolUtilities.compareString(_SubjectRDN, sMainSubject) != 0) {
					poolCell.setReadOnly(true);
					poolCell.initCellStyle(isLayoutVertical());
					replaceCell(poolCell, poolCell);
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean OnDoubleClickedCell(DefaultCell cell) {
		// Returns false only for non-pump cells; a pump cell always returns true, even after an
		// error.
		if(!(cell instanceof PumpCell)) return false;
		PumpCell pumpCell = (PumpCell) cell;

		JobEditor jobEditor = new JobEditor(false);
		TJob job = pumpCell.getJob();
		try {
			// A pump without a job starts from an empty job flow named "New"; if that fails, the
			// error is shown and no dialog opens.
			if(job == null)
				job = TJob_Flow.createEmpty_JobFlow("New");
			jobEditor.setJob(job);
		} catch (Exception exp) {
			DetailErrorMsg.showError(exp);
			return true;
		}

		Palette_T palette = new Palette_T();
		JSplitPane jSpl = new JSplitPane();
		jSpl.setLeftComponent(palette);
		jSpl.setRightComponent(jobEditor);
		jSpl.setPreferredSize(new Dimension(800, 600));
		jSpl.setDividerLocation(80);  
		
		JComboBox jCmbAgent = new JComboBox<>();
		
		try {
			List<AgentMO> lstAgents = dfcutil.getDfcIntf().getAllAgents();
			// The first entry has an empty key and means local run. A null agent RDN on the node
			// is mapped to "" so that entry gets selected.
			jCmbAgent.addItem(new KeyValuePair("", dfcutil.getString("Local Run") ));
			for (int i = 0; i < lstAgents.size(); i++) {
				AgentMO agent = lstAgents.get(i);
				jCmbAgent.addItem(new KeyValuePair(agent.getRDN(), agent.getName() ));
			}
			
			GuiUtil.setComboSelValue(jCmbAgent, ToolUtilities.getString(pumpCell.getNode().getAgentRDN(), ""));
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		
		Box mainBox=MBox.createVerticalBox();
		mainBox.add(MBox.createHBar(22, 
			new Component[] {new JLabel(dfcutil.getString("Select Agent") + "  :  "), jCmbAgent }));
		mainBox.add(MBox.VStrut(3));
		mainBox.add(MBox.createHBar( new Component[]{  jSpl }));
		
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(mainBox, this, dfcutil.getInstance(),false);
		dlg.pack();

		//保存失败时重新显示对话框。
		while (dlg.showModel()) {
			try {
				TJob newJob = jobEditor.getDataFromGui();
				
				pumpCell.setJob(newJob);
				
				String selAgent  = (String) GuiUtil.getComboValue(jCmbAgent);
				DCoreCacheNode coreNode = pumpCell.getNode();
				coreNode.setAgentRDN(selAgent);
				
				replaceCell(cell, pumpCell);
				return true;
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}

		return true;
	}

}
