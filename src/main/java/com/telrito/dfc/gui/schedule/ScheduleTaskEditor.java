/*
 * Swing editor for a schedule task. It has a name field and a tab pane with a palette beside a
 * script flow editor, a context tab, and a schedule-rule tab that showData inserts. showEditDialog
 * builds the editor, queues the task's loading through showDataLater and shows a modal dialog. On
 * confirm it writes the name, flow context, IO config, script XML and schedule XML onto a clone of
 * the task. showData has to run before isCreate, because it sets the task that isCreate reads.
 */
package com.telrito.dfc.gui.schedule;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.coreJob.FlowContextPanel;
import com.telrito.dfc.gui.coreJob.JobConditionEditor;
import com.telrito.dfc.gui.coreJob.TimeRulePanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.Palette_T;
import com.telrito.dfc.gui.job.RCStaticGetter;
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

import modeldef.com.telrito.dfc.datacore.ScheduleTaskMo;

public class ScheduleTaskEditor extends DFCBaseDockView {

	private static final long serialVersionUID = 357893772871233100L;
	JTextField jTxt_Name = new JTextField();
	FlowContextPanel jFCPanel = new FlowContextPanel();;
	JobConditionEditor jTaskScriptEditor = new JobConditionEditor();
	JTabbedPane jTab = new JTabbedPane();
	/**
	 * Tab position where showData inserts the schedule-rule tab, ahead of the script and context
	 * tabs; that tab is then selected.
	 */
	final int TIME_PANEL_INDEX = 0;
	TimeRulePanel jTimeRulePanel = new TimeRulePanel();
	/**
	 * Null until showData runs, so calling isCreate earlier throws NullPointerException.
	 */
	ScheduleTaskMo _task = null;

	/**
	 * The script template is offered only when the runtime config has an entry for its class. The
	 * branch template is always added, wrapped in a cell around a default branch node named after
	 * it.
	 */
	Palette_T jPalette_t = new Palette_T() {
		@Override
		public void initPalette() {
			T_LJavaScript t3 = new T_LJavaScript();
			t3.setName(dfcutil.getString("Script"));
			t3.setSaved2JobXML(true);

			T_BranchScript script_Branch = new T_BranchScript();
			script_Branch.setName(dfcutil.getString("Branch"));
			script_Branch.setSaved2JobXML(true);

			if (null != dfcutil.getRTConfig().findConfByEtlClass(t3.getClass())) {
				addTemplate(t3, GuiResource.getIconWithFullPath(dfcutil.getRTConfig().getIconLargeByEtlClass(t3.getClass())));
			}

			FlowBranchNode branchNode = FlowHandlerForT.createDefaultBranchNode(script_Branch.getName());
			palettePanel.addTemplate(script_Branch.getName(), ETLCell.s_Icon_Branch, new ETLCell(branchNode, script_Branch));

		}
	};

	public ScheduleTaskEditor() {
		jbInit();
	}

	/**
	 * Lays out a name row above the tab pane; the schedule-rule tab is absent here and only
	 * appears once showData runs.
	 */
	public void jbInit() {

		Box mainBox = MBox.createVerticalBox();
		mainBox.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 3));

		JPanel hBox = new JPanel(new GridLayout(1, 2));
		hBox.add(MBox.createHBar(22, new Component[] { MBox.HStrut(2), new GuiUtil.LeftLabel(dfcutil.getString("Name") + " : ", 40), jTxt_Name }));
		mainBox.add(hBox);

		mainBox.add(MBox.VStrut(4));

		// Gives the script editor an empty flow before any task is shown; if creating it fails,
		// the error is only printed and the editor is left without a job.
		try {
			jTaskScriptEditor.setJob(TJob_Flow.createEmpty_JobFlow("Task Script"));
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		JSplitPane jMainSpl = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jPalette_t, jTaskScriptEditor);
		jMainSpl.setDividerLocation(80);

		jTab.addTab(dfcutil.getString("Task Script"), GuiResource.getIcon("start_16.png"), jMainSpl);
		jTab.addTab(dfcutil.getString("Task Context"), GuiResource.getIcon("dfc/property_16.png"), jFCPanel);
		mainBox.add(MBox.createHBar(Integer.MAX_VALUE, new Component[] { jTab }));

		setPreferredSize(new Dimension(800, 640));
		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}

	/**
	 * Starts a thread whose only work is to post showData to the event dispatch thread, so this
	 * returns before the task is displayed. Any exception from showData is shown in an error
	 * dialog parented to this editor rather than thrown to the caller.
	 */
	public void showDataLater(final ScheduleTaskMo task) throws TConfigException, FlowConfigException, RemoteException {
		new Thread(new ToolUtilities.USRunnable(new Object[] { task }) {
			public void run() {
				SwingUtilities.invokeLater((new ToolUtilities.USRunnable(new Object[] { getParam(0) }) {
					public void run() {
						try {
							showData((ScheduleTaskMo) getParam(0));
						} catch (Exception exp) {
							exp.printStackTrace();
							DetailErrorMsg.showError(ScheduleTaskEditor.this, exp);
						}
					}
				}));
			}
		}).start();
	}

	/**
	 * An ID of zero or below counts as a new task; showEditDialog applies the same test to choose
	 * its title.
	 */
	public boolean isCreate() {
		return _task.getID() <= 0;
	}

	public void showData(ScheduleTaskMo task) throws Exception {
		this._task = task;

		TJob_Flow startJob = null;
		TJob_Flow endJob = null;

		jTxt_Name.setText(task.getName());

		// Removing before inserting keeps a single schedule tab when showData is called more than
		// once.
		jTab.remove(jTimeRulePanel);
		jTab.insertTab(dfcutil.getString("Schedule Rule"), GuiResource.getIcon("dfc/schedule.png"), jTimeRulePanel, "", TIME_PANEL_INDEX);
		jTab.setSelectedIndex(TIME_PANEL_INDEX);
		jTimeRulePanel.showData(task.getScheduleXML());
		// An empty start script yields a fresh flow named "Start Condition"; otherwise the XML is
		// loaded and cast to TJob_Flow.
		if (ToolUtilities.isStringEmpty(task.getStartScript())) {
			startJob = TJob_Flow.createEmpty_JobFlow("Start Condition");
		} else {
			PureXmlDPILoader loader = new PureXmlDPILoader();
			startJob = (TJob_Flow) loader.loadOneConfig(task.getStartScript());
		}
		jTaskScriptEditor.setJob(startJob);
		// The runtime context the task prepares through the DFC interface is passed to the editor
		// as its extra context.
		jTaskScriptEditor.setExtendRC(new RCStaticGetter(task.prepareRC(new TRuntimeContext(), dfcutil.getDfcIntf())));

		if (ToolUtilities.isStringEmpty(task.getEndScript())) {
			endJob = TJob_Flow.createEmpty_JobFlow("End Condition");
		} else {
			PureXmlDPILoader loader = new PureXmlDPILoader();
			endJob = (TJob_Flow) loader.loadOneConfig(task.getEndScript());
		}

		jFCPanel.showData(task);

		jTxt_Name.setEnabled(true);
	}

	/**
	 * Serializes the flow currently in the script editor; showEditDialog stores this string as the
	 * task's start script.
	 */
	public String getTaskScript() throws IOException, Exception {
		TJob job = jTaskScriptEditor.getDataFromGui();
		return ToolUtilities.xmlElement2String(job.saveXML());
	}

	public String getTimeRule() throws Exception {
		return TimeRuleUtil.saveXML(jTimeRulePanel.getDataFromGui());
	}

	/**
	 * Returns null when mo is null or the dialog is cancelled; the caller's object is not the one
	 * written to, since fields are set on the result of clone().
	 */
	public static ScheduleTaskMo showEditDialog(ScheduleTaskMo mo) throws Exception {
		if (mo == null)
			return null;
		java.awt.Component parent = CNClientUtil.getTopoWindow();
		ScheduleTaskEditor jobEditor = new ScheduleTaskEditor();
		jobEditor.showDataLater(mo);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(jobEditor, parent, dfcutil.getInstance(), false);
		if (mo != null && mo.getID() <= 0) {
			dlg.setTitle(dfcutil.getString("Create Fix Flow"));
		} else {
			dlg.setTitle(dfcutil.getString("Modify Data"));
		}
		dlg.setPreferredSize(new java.awt.Dimension(780, 600));
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		// Each confirm tries to build the result; if any getter or setter throws, an error is
		// shown and the dialog opens again so the user can correct and retry. On a retry mo
		// already refers to the earlier clone.
		while (dlg.showModel()) {
			try {
				mo = (ScheduleTaskMo) mo.clone();
				mo.setName(jobEditor.jTxt_Name.getText());
				mo.setFlowContext(jobEditor.jFCPanel.getValue());
				mo.setFlowIOConfig(jobEditor.jFCPanel.getIOConfig());
				mo.setStartScript(jobEditor.getTaskScript());
				mo.setScheduleXML(jobEditor.getTimeRule());
				return mo;
			} catch (Exception exp) {
				String sMsg = dfcutil.getString("Failed to modify mo");
				DetailErrorMsg.showError(parent, sMsg + "\n" + dfcutil.getString("Error") + " : " +
						dfcutil.getString(ToolUtilities.getExceptionMessage(exp, false)), exp);
			}
		}
		return null;
	}
}
