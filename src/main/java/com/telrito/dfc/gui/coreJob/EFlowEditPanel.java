/*
 * Edits a flow model in a dialog: its name, the hours of history to keep, a start-condition graph
 * and the flow context, plus a schedule rule and an app-optime script when the flow is a
 * ScheduledFlow. showEditDialog builds the panel and queues showData through showDataLater, so the
 * model is loaded on the Swing event thread after the dialog is built. On each OK it reads the
 * widgets back onto a clone of the model. showData must run before the getters, because it sets
 * _coreRoot, which isCreate and the script editor's getFlowMo override read. Start and end
 * conditions are stored as job XML strings: showData parses them into TJob_Flow objects for the
 * editors, and the getters serialise them back.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.Palette_T;
import com.telrito.dfc.gui.job.RCStaticGetter;
import com.telrito.dfc.mgr.DCoreCache;
import com.telrito.dfc.mgr.PureXmlDPILoader;
import com.telrito.dfc.mgr.dataFlow.FlowBranchNode;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.dcore.TimeRuleUtil;
import com.telrito.dfc.mgr.etl.Exception.TConfigException;
import com.telrito.dfc.mgr.etl.FlowHandlerForT;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_BranchScript;
import com.telrito.dfc.mgr.etl.component.T_LJavaSQL;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JTextField_Integer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;

public class EFlowEditPanel extends DFCBaseDockView{

	private static final long serialVersionUID = 357893772871233100L;
	JTextField jTxt_Name = new JTextField();
	JTextField_Integer jTxt_HisHours = new JTextField_Integer();
	
	FlowContextPanel jFCPanel = new FlowContextPanel();
	JobConditionEditor jStartConditionEditor = new JobConditionEditor();//启动条件编辑
	JobConditionEditor jEndConditionEditor = new JobConditionEditor();//结束条件编辑
	/**
	 * The anonymous subclass hands the editor whatever _coreRoot holds at call time, so it sees
	 * null until showData has run.
	 */
	public JOptimeScriptEditor jAppOptimeScriptEditor = new JOptimeScriptEditor() {
		public EFlowMo getFlowMo() {
			return _coreRoot;
		}
	};
	
	
	JTabbedPane jTab = new JTabbedPane();
	/**
	 * Matches the insert position used in showData, which always puts the schedule tab first.
	 */
	final int TIME_PANEL_INDEX = 0;
	TimeRulePanel jTimeRulePanel = new TimeRulePanel(true);
	
	EFlowMo _coreRoot = null;

	/**
	 * 拖拽的输入模板
	 */
	Palette_T jPalette_t = new Palette_T(){
		// The server's default start-condition script is added first; any failure there is only
		// logged, so the other templates still load. The script and SQL templates appear only when
		// the runtime config has an entry for their class. The branch template is always added, as
		// an ETLCell wrapping a default branch node that takes the template's name.
		@Override
		public void initPalette() {
			{
				//默认的启动或结束条件ETL
				try {
					T_LJavaScript tCondition = dfcutil.getDfcIntf().getDefaultStartConditionETL();
					tCondition.setSaved2JobXML(true);
					addTemplate(tCondition,GuiResource.getIconWithFullPath(dfcutil.getRTConfig()
							.getIconLargeByEtlClass(tCondition.getClass())));
				} catch (Throwable err) {
					System.err.println("Failed to load default switch condition");
					err.printStackTrace();
				}
			}	
			T_LJavaScript t3 = new T_LJavaScript();
			t3.setName(dfcutil.getString("Script"));
			t3.setSaved2JobXML(true);
			
			T_LJavaSQL tSql = new T_LJavaSQL();
			tSql.setName(dfcutil.getString("Script SQL"));
			tSql.setSaved2JobXML(true);
			
			T_BranchScript script_Branch = new T_BranchScript();
			script_Branch.setName(dfcutil.getString("Branch"));
			script_Branch.setSaved2JobXML(true);

			
			if(null != dfcutil.getRTConfig().findConfByEtlClass(t3.getClass())) {
				addTemplate(t3, GuiResource.getIconWithFullPath(dfcutil.getRTConfig()
						.getIconLargeByEtlClass(t3.getClass())));
			}
			if(null != dfcutil.getRTConfig().findConfByEtlClass(tSql.getClass())) {
				addTemplate(tSql, GuiResource.getIconWithFullPath(dfcutil.getRTConfig()
						.getIconLargeByEtlClass(tSql.getClass())));
			}
			//添加默认的分支模板
			{
				// Goes straight to palettePanel rather than addTemplate, because the entry is a
				// prepared ETLCell holding both the branch node and its script.
				FlowBranchNode branchNode = FlowHandlerForT.createDefaultBranchNode(script_Branch.getName());
				palettePanel.addTemplate(script_Branch.getName(), ETLCell.s_Icon_Branch,
						new ETLCell(branchNode, script_Branch));
			}
		}
	};
	
	public EFlowEditPanel(){
		jbInit();
	}
	
	public void jbInit(){
		Box mainBox = MBox.createVerticalBox();
		mainBox.setBorder(BorderFactory.createEmptyBorder(3,5,5,3));
		{
			JPanel hBox =new JPanel(new GridLayout(1,2));
			hBox.add(MBox.createHBar(
					22,
					MBox.HStrut(2),
					new GuiUtil.LeftLabel(dfcutil.getString("Name") + " : ", 40),
					jTxt_Name ));	
			
			hBox.add(MBox.createHBar(
					22,
					MBox.HStrut(10),
					new GuiUtil.LeftLabel(dfcutil.getString("Keep History(Hour)") + " : ", 130),
					jTxt_HisHours ));	
			
			jTxt_HisHours.setValidate(false, 0L, Long.MAX_VALUE);
			mainBox.add(hBox);
		}
		
		mainBox.add(MBox.VStrut(4));
		{
			try {
				// Gives both editors an empty job so they hold something valid before showData
				// replaces it; a failure here is only printed.
				jStartConditionEditor.setJob(TJob_Flow.createEmpty_JobFlow("start condition"));
				jEndConditionEditor.setJob(TJob_Flow.createEmpty_JobFlow("end condition"));
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			// The palette sits left of the start editor so templates can be dragged into it; the
			// divider starts 80 pixels in.
			JSplitPane jMainSpl = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jPalette_t,jStartConditionEditor);
			jMainSpl.setDividerLocation(80);
			jTab.addTab(dfcutil.getString("Start Condition"), GuiResource.getIcon("start_16.png"), jMainSpl);
	
			jTab.addTab(dfcutil.getString("Flow Context"), GuiResource.getIcon("dfc/property_16.png"), jFCPanel);
			mainBox.add(MBox.createHBar(Integer.MAX_VALUE,jTab));
		}
		
		this.setPreferredSize(new Dimension(800,640));
		this.setLayout(new GridLayout(1,1));
		this.add(mainBox);
	}
	
	/**
	 * 稍后异步显示数据
	 * @param coreRoot
	 * @throws TConfigException
	 * @throws FlowConfigException
	 * @throws RemoteException
	 */
	public void showDataLater(final EFlowMo coreRoot) throws TConfigException,  FlowConfigException, RemoteException {
		// The worker thread only posts the load to the event thread, passing the model through the
		// runnable's parameters. Any exception from showData is caught there and shown to the
		// user; it does not reach the caller.
		new Thread(new ToolUtilities.USRunnable(new Object[]{coreRoot}){
			public void run() {
				SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[]{getParam(0)}) {
					@Override
					public void run() {
						try {
							EFlowEditPanel.this.showData((EFlowMo)getParam(0));
						} catch (Exception exp) {
							exp.printStackTrace();
							DetailErrorMsg.showError(EFlowEditPanel.this, exp);
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * A flow with an ID of zero or below counts as new; showEditDialog uses the same test to
	 * choose its title.
	 */
	public boolean isCreate() {
		return _coreRoot.getID() <= 0;
	}
	public void showData(EFlowMo coreRoot) throws Exception{
		this._coreRoot = coreRoot;
		TJob_Flow startJob = null;
		TJob_Flow endJob = null;
		jTxt_Name.setText(coreRoot.getName());
		jTxt_HisHours.setText(""+coreRoot.getKeepHistoryHours());
		
		{//加载时间规则
			// The schedule tab is removed first, so a flow that is not a ScheduledFlow ends up
			// with no schedule tab.
			jTab.remove(jTimeRulePanel);
			if(_coreRoot instanceof ScheduledFlow) {
				jTab.insertTab(dfcutil.getString("Schedule Rule"), GuiResource.getIcon("dfc/schedule.png"),
						jTimeRulePanel, "",0); 
				jTab.setSelectedIndex(TIME_PANEL_INDEX);
				
				jTimeRulePanel.showData(((ScheduledFlow)_coreRoot).getScheduleXML());
				
				//应用时间调度
				jTab.addTab(dfcutil.getString("Calculate AppOptime Script"), GuiResource.getIcon("dfc/clock_blue_16.png"), jAppOptimeScriptEditor);
				jAppOptimeScriptEditor.setCode(_coreRoot.getName(), ((ScheduledFlow)_coreRoot).getAppOptimeScript());
			}
		}
		
		// An empty start script gives a fresh empty flow. Otherwise the XML is parsed and cast to
		// TJob_Flow, so XML holding another job type fails with a ClassCastException out of
		// showData.
		if(ToolUtilities.isStringEmpty(_coreRoot.getStartScript())) {
			startJob = TJob_Flow.createEmpty_JobFlow("Start Condition");
		}
		else {
			PureXmlDPILoader loader = new PureXmlDPILoader();
			startJob =  (TJob_Flow)loader.loadOneConfig(_coreRoot.getStartScript());
		}
		jStartConditionEditor.setJob(startJob);
		// Each editor gets its own runtime context, built from a new TRuntimeContext filled by
		// DCoreCache for this flow root.
		jStartConditionEditor.setExtendRC(new RCStaticGetter(DCoreCache.prepareFlowRootRC(new TRuntimeContext(), _coreRoot,dfcutil.getDfcIntf())));
		
		if(ToolUtilities.isStringEmpty(_coreRoot.getEndScript())) {
			endJob = TJob_Flow.createEmpty_JobFlow("End Condition");
		}
		else {
			PureXmlDPILoader loader = new PureXmlDPILoader();
			endJob =  (TJob_Flow)loader.loadOneConfig(_coreRoot.getEndScript());
		}
		jEndConditionEditor.setJob(endJob);
		jEndConditionEditor.setExtendRC(new RCStaticGetter(DCoreCache.prepareFlowRootRC(new TRuntimeContext(), _coreRoot,dfcutil.getDfcIntf())));
		
		jFCPanel.showData(_coreRoot);
		
		
		// The name can be edited only when isEFlow returns true.
		jTxt_Name.setEnabled(false);
		//固定流
		if(_coreRoot.isEFlow()){
			jTxt_Name.setEnabled(true);
		}
	}
	
	/**
	 * Produces the same XML string form that showData parses from getStartScript.
	 */
	public String getStartConditionFrmGui() throws IOException, Exception{
		TJob job = jStartConditionEditor.getDataFromGui();
		return ToolUtilities.xmlElement2String(job.saveXML());
	}

	public String getEndConditionFrmGui() throws IOException, Exception{
		TJob job = jEndConditionEditor.getDataFromGui();
		return ToolUtilities.xmlElement2String(job.saveXML());
	}
	
	/**
	 * Only meaningful for scheduled flows; showEditDialog calls it only in that case.
	 */
	public String getTimeRule() throws Exception {
		return TimeRuleUtil.saveXML(jTimeRulePanel.getDataFromGui());
	}
	
	public String getAppOptimeScript() {
		return jAppOptimeScriptEditor.getCode();
	}
	
	/**
	 * Returns null for a null model or when the user cancels; otherwise returns the edited copy.
	 */
	public static EFlowMo showEditDialog(EFlowMo mo) throws Exception{
		if(mo==null){
			return null;
		}
			
		Component parent = CNClientUtil.getTopoWindow();
		EFlowEditPanel jobEditor = new EFlowEditPanel();
		jobEditor.showDataLater(mo);
		
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(jobEditor,parent,dfcutil.getInstance(), false);
		
		if(mo!=null && mo.getID() <=0)
			dlg.setTitle(dfcutil.getString("Create Fix Flow"));
		else
			dlg.setTitle(dfcutil.getString("Modify Data"));
			
		dlg.setPreferredSize(new Dimension(780, 650));
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		// Each OK tries to build the result. On an exception the error is shown and the loop
		// reopens the dialog, so the user can correct the input. Cancel leaves the loop and
		// returns null. On a retry, mo is the clone from the previous attempt and is cloned again.
		while(dlg.showModel()){
			try{
				mo = (EFlowMo)mo.clone();
				mo.setName((jobEditor.jTxt_Name.getText()));
				// Integer.parseInt throws for empty text or values beyond int range; the catch
				// below reports it and the dialog reopens.
				mo.setKeepHistoryHours(Integer.parseInt((jobEditor.jTxt_HisHours.getText())));
				mo.setFlowContext(jobEditor.jFCPanel.getValue());
				mo.setFlowIOConfig(jobEditor.jFCPanel.getIOConfig());
				mo.setStartScript(jobEditor.getStartConditionFrmGui());
				mo.setEndScript(jobEditor.getEndConditionFrmGui());
				if(mo instanceof ScheduledFlow) {
					((ScheduledFlow)mo).setScheduleXML(jobEditor.getTimeRule());
					((ScheduledFlow)mo).setAppOptimeScript(jobEditor.getAppOptimeScript());
				}
					
				 
				return mo;
			}catch(Exception exp){
				String sMsg = dfcutil.getString("Failed to modify mo");
				DetailErrorMsg.showError(
						parent,
						sMsg
						+"\n"+ dfcutil.getString("Error")+" : "
						+ dfcutil.getString(ToolUtilities
								.getExceptionMessage(exp, false)), exp);
			}
		}
		
		return null;
	}
}
