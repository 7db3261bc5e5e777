/*
 * Builds the panel that edits a flow root: its name, its period, the start and end condition jobs
 * and the flow context, plus a schedule rule tab and an optime script tab for a ScheduledFlow.
 * showEditDialog creates the panel and calls showDataLater, which posts showData to the Swing
 * event thread. It then shows a dialog and, on each confirm, copies the widget values into a clone
 * of the input, which it returns. showData stores the root in _coreRoot, which isCreate and the
 * optime editor read later.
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
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;

public class DFlowEditePanel extends DFCBaseDockView {
	private static final long serialVersionUID = 357893772871233100L;

	JTextField jTxt_Name = new JTextField();
	JPeriodPanel jPeriodPanel = new JPeriodPanel();
	FlowContextPanel jFCPanel = new FlowContextPanel();
	JobConditionEditor jStartConditionEditor = new JobConditionEditor();
	JobConditionEditor jEndConditionEditor = new JobConditionEditor();
	/**
	 * This anonymous subclass hands the editor whatever root showData last stored in _coreRoot, so
	 * it returns null before showData has run.
	 */
	public JOptimeScriptEditor jAppOptimeScriptEditor = new JOptimeScriptEditor() {
		@Override
		public DCoreRoot getFlowMo() {
			return _coreRoot;
		}
	};

	JTabbedPane jTab = new JTabbedPane();
	/**
	 * Index 0 puts the schedule tab ahead of the other tabs when showData inserts it and selects
	 * it.
	 */
	final int TIME_PANEL_INDEX = 0;
	TimeRulePanel jTimeRulePanel = new TimeRulePanel();

	/**
	 * Null until showData runs; isCreate dereferences it, so isCreate must not be called before
	 * then.
	 */
	DCoreRoot _coreRoot = null;
	/**
	 * Palette placed left of the start condition editor; initPalette fills it with the script, SQL
	 * and branch templates.
	 */
	Palette_T jPalette_t = new Palette_T() {
		@Override
		public void initPalette() {
			// Any Throwable from fetching the default start condition is only logged, so the
			// remaining templates are still added.
			try {
				T_LJavaScript tCondition = dfcutil.getDfcIntf().getDefaultStartConditionETL();
				tCondition.setSaved2JobXML(true);
				addTemplate(tCondition, GuiResource.getIconWithFullPath(dfcutil.getRTConfig().getIconLargeByEtlClass(tCondition.getClass())));
			}catch(Throwable err) {
				System.err.println("Failed to load default switch condition");
				err.printStackTrace();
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

			// The script and SQL templates are added only when the runtime config has an entry for
			// their class, while the branch template below is always added.
			if (null != dfcutil.getRTConfig().findConfByEtlClass(t3.getClass())) {
				addTemplate(t3, GuiResource.getIconWithFullPath(dfcutil.getRTConfig().getIconLargeByEtlClass(t3.getClass())));
			}
			if (null != dfcutil.getRTConfig().findConfByEtlClass(tSql.getClass())) {
				addTemplate(tSql, GuiResource.getIconWithFullPath(dfcutil.getRTConfig().getIconLargeByEtlClass(tSql.getClass())));
			}
			// The branch template is wrapped in an ETLCell with a default branch node named after
			// it, and added to palettePanel directly rather than through addTemplate.
			FlowBranchNode branchNode = FlowHandlerForT.createDefaultBranchNode(script_Branch.getName());
			palettePanel.addTemplate(script_Branch.getName(), ETLCell.s_Icon_Branch, new ETLCell(branchNode, script_Branch));

		}
	};

	public DFlowEditePanel() {
		jbInit();
	}

	/**
	 * Both condition editors get empty jobs here, so they hold a job even if showData never runs
	 * or fails.
	 */
	public void jbInit() {
		Box mainBox = MBox.createVerticalBox();
		mainBox.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 3));
		JPanel hBox = new JPanel(new GridLayout(1, 2));
		hBox.add(MBox.createHBar(22, new Component[] { MBox.HStrut(2), new GuiUtil.LeftLabel(dfcutil.getString("Name") + " : ", 40), jTxt_Name }));
		hBox.add(MBox.createHBar(22, new Component[] { MBox.HStrut(10), new GuiUtil.LeftLabel(dfcutil.getString("Periodic") + " : ", 40), jPeriodPanel }));
		mainBox.add(hBox);
		mainBox.add(MBox.VStrut(4));
		// A failure here is only printed, and the editors then keep whatever job they had until
		// showData sets one.
		try {
			jStartConditionEditor.setJob(TJob_Flow.createEmpty_JobFlow("start condition"));
			jEndConditionEditor.setJob(TJob_Flow.createEmpty_JobFlow("end condition"));
		}catch(Exception exp) {
			exp.printStackTrace();
		}
		JSplitPane jMainSpl = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jPalette_t, jStartConditionEditor);
		// An 80 px divider gives the palette a narrow column beside the condition editor.
		jMainSpl.setDividerLocation(80);
		jTab.addTab(dfcutil.getString("Start Condition"), GuiResource.getIcon("start_16.png"), jMainSpl);
		jTab.addTab(dfcutil.getString("Flow Context"), GuiResource.getIcon("dfc/property_16.png"), jFCPanel);
		mainBox.add(MBox.createHBar(Integer.MAX_VALUE, new Component[] { jTab }));

		this.setPreferredSize(new Dimension(800, 640));
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
	}


	/**
	 * The new thread does nothing but post showData through invokeLater, so the caller returns at
	 * once and the load runs later on the event thread. A failure there is printed and shown in an
	 * error dialog; it does not reach the caller.
	 */
	public void showDataLater(final DCoreRoot coreRoot) throws TConfigException, FlowConfigException, RemoteException {
		new Thread(new ToolUtilities.USRunnable(new Object[] { coreRoot }) {
			public void run() {
				SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[] { getParam(0) }) {
					public void run() {
						try {
							showData((DCoreRoot) getParam(0));
						} catch (Exception exp) {
							exp.printStackTrace();
							DetailErrorMsg.showError(DFlowEditePanel.this, exp);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * An ID of zero or below counts as a root not yet stored, e.g. ID 0 returns true and ID 5
	 * returns false.
	 */
	public boolean isCreate() {
		return _coreRoot.getID() <= 0;
	}

	public void showData(DCoreRoot coreRoot) throws Exception {
		this._coreRoot = coreRoot;
		TJob_Flow startJob = null;
		TJob_Flow endJob = null;

		jTxt_Name.setText(coreRoot.getName());
		jPeriodPanel.showValue(coreRoot.getPeriodic());
		jTimeRulePanel.setSupportSecondLevel(false);
		// The time rule tab is removed first, then inserted again at index 0 only for a
		// ScheduledFlow, so an earlier call cannot leave it behind.
		jTab.remove(jTimeRulePanel);
		if (this._coreRoot instanceof ScheduledFlow ) {
			jTab.insertTab(dfcutil.getString("Schedule Rule"), GuiResource.getIcon("dfc/schedule.png"), jTimeRulePanel, "", TIME_PANEL_INDEX);
			jTab.setSelectedIndex(TIME_PANEL_INDEX);
			jTimeRulePanel.showData(((ScheduledFlow)this._coreRoot).getScheduleXML());

			jTab.addTab(dfcutil.getString("Calculate AppOptime Script"), GuiResource.getIcon("dfc/clock_blue_16.png"), jAppOptimeScriptEditor);
			jAppOptimeScriptEditor.setCode(_coreRoot.getName(), ((ScheduledFlow)this._coreRoot).getAppOptimeScript());
		}

		// An empty start script gives a fresh empty job. Otherwise the stored XML is parsed and
		// cast to TJob_Flow, and the cast throws if the config holds another job type.
		if(ToolUtilities.isStringEmpty(_coreRoot.getStartScript())) {
			startJob =  TJob_Flow.createEmpty_JobFlow("Start Condition");
		}else {
			PureXmlDPILoader loader = new PureXmlDPILoader();
			startJob =  (TJob_Flow)loader.loadOneConfig(_coreRoot.getStartScript());
		}
		jStartConditionEditor.setJob(startJob);
		// Each editor gets a runtime context that DCoreCache.prepareFlowRootRC prepares from a new
		// TRuntimeContext for this root.
		jStartConditionEditor.setExtendRC(new RCStaticGetter(DCoreCache.prepareFlowRootRC(new TRuntimeContext(), _coreRoot, dfcutil.getDfcIntf())));

		if(ToolUtilities.isStringEmpty(_coreRoot.getEndScript())) {
			endJob = TJob_Flow.createEmpty_JobFlow("End Condition");
		}else {
			PureXmlDPILoader loader = new PureXmlDPILoader();
			endJob = (TJob_Flow)loader.loadOneConfig(_coreRoot.getEndScript());
		}
		jEndConditionEditor.setJob(endJob);
		jEndConditionEditor.setExtendRC(new RCStaticGetter(DCoreCache.prepareFlowRootRC(new TRuntimeContext(), _coreRoot, dfcutil.getDfcIntf())));
		jFCPanel.showData(_coreRoot);


		// Name and period start disabled. A user-fixed flow loses the schedule choice and gets its
		// name enabled, and its period becomes editable only while creating. A scheduled flow only
		// gets its name enabled, and any other kind stays read-only.
		jTxt_Name.setEnabled(false);
		jPeriodPanel.setEditable(false);
		if (_coreRoot.isUserFixedFlow()) {
			jPeriodPanel.removeScheduleItem();
			jTxt_Name.setEnabled(true);
			if (isCreate()) {
				jPeriodPanel.setEditable(true);
			}
		} else if (_coreRoot.isScheduledFlow()) {
			jTxt_Name.setEnabled(true);
		}
	}

	/**
	 * Serialises the editor's job to an XML string, the same form showData parses back with
	 * PureXmlDPILoader.
	 */
	public String getStartConditionFrmGui() throws IOException, Exception {
		TJob job = jStartConditionEditor.getDataFromGui();
		return ToolUtilities.xmlElement2String(job.saveXML());
	}

	public String getEndConditionFrmGui() throws IOException, Exception {
		TJob job = jEndConditionEditor.getDataFromGui();
		return ToolUtilities.xmlElement2String(job.saveXML());
	}

	/**
	 * showEditDialog calls this only for a ScheduledFlow, the only case in which showData fills
	 * the time rule panel.
	 */
	public String getTimeRule() throws Exception {
		return TimeRuleUtil.saveXML(jTimeRulePanel.getDataFromGui());
	}

	public String getAppOptimeScript() {
		return jAppOptimeScriptEditor.getCode();
	}

	/**
	 * A null root returns null without opening a dialog. Cancelling also returns null; otherwise
	 * the result is a clone carrying the edited values.
	 */
	public static DCoreRoot showEditDialog(DCoreRoot mo) throws Exception {
		if (mo == null) {
			return null;
		}
		Component parent = CNClientUtil.getTopoWindow();
		DFlowEditePanel jobEditor = new DFlowEditePanel();
		jobEditor.showDataLater(mo);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(jobEditor, parent, dfcutil.getInstance(), false);
		// The title uses the same ID <= 0 test as isCreate to tell creation from modification.
		if (mo != null && mo.getID() <= 0) {
			dlg.setTitle(dfcutil.getString("Create Fix Flow"));
		} else {
			dlg.setTitle(dfcutil.getString("Modify Data"));
		}
		dlg.setPreferredSize(new Dimension(780, 650));
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		// Each true result from showModel copies the widgets; if copying throws, the error is
		// shown and the dialog is offered again. A false result ends the loop with null.
		while (dlg.showModel()) {
			try {
				// After a failed pass, mo already refers to the partly updated clone, so the next
				// pass clones that clone.
				mo = (DCoreRoot) mo.clone();
				mo.setName(jobEditor.jTxt_Name.getText());
				// An EFlowMo keeps its own periodic value, and the period panel is ignored for it.
				if(!(mo instanceof EFlowMo) ) {
					mo.setPeriodic(jobEditor.jPeriodPanel.getValue());
				}
				mo.setFlowContext(jobEditor.jFCPanel.getValue());
				mo.setFlowIOConfig(jobEditor.jFCPanel.getIOConfig());
				mo.setStartScript(jobEditor.getStartConditionFrmGui());
				mo.setEndScript(jobEditor.getEndConditionFrmGui());
				// The schedule XML and optime script are copied only for a ScheduledFlow, matching
				// the tabs that showData adds.
				if (mo instanceof ScheduledFlow ) {
					((ScheduledFlow) mo).setScheduleXML(jobEditor.getTimeRule());
					((ScheduledFlow) mo).setAppOptimeScript(jobEditor.getAppOptimeScript());
				}
				return mo;
			} catch (Exception exp) {
				String sMsg = dfcutil.getString("Failed to modify mo");
				DetailErrorMsg.showError(parent, sMsg + "\n" + dfcutil.getString("Error") + " : " + dfcutil.getString(ToolUtilities.getExceptionMessage(exp, false)), exp);
			}
		}
		return null;
	}

}
