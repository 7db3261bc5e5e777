/*
 * Edits the connection, resource and parameter-script settings of a Spark job. showData copies a
 * TSparkJob into six text fields and an embedded code panel, and getDataFromGui writes the edited
 * values back into a job object. Every text edit and every script edit calls the OnModified hook.
 * When the script panel asks for a runtime context, it builds one from the PSM currently held in
 * the owning NewPsmEditorPanel.
 */
package com.telrito.dfc.gui.PsmFlow;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.etlEditor.JPsmCodePanel_LJava;
import com.telrito.dfc.mgr.env.EnvClientMgr;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.SparkCallInfo;
import com.telrito.dfc.spark.SparkJobParam;
import com.telrito.dfc.spark.TSparkJob;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.OpTime;

public class JSparkConfigPanel extends JPanel {

	JTextField jTxt_SparkHost = new JTextField();

	JTextField jTxt_SparkPort = new JTextField(); 

	JTextField jTxt_AppName = new JTextField();

	JTextField jTxt_MaxCores = new JTextField();

	JTextField jTxt_DriverMem = new JTextField();

	JTextField jTxt_ExecutorMem = new JTextField();

	/**
	 * Assigned only after jbInit has run, so jbInit must not use it; getExtendRC reads it later,
	 * when the script panel asks for a context.
	 */
	NewPsmEditorPanel _psmEditor;

	public JSparkConfigPanel(NewPsmEditorPanel psmEditor) {
		// jScriptPanel is built by a field initializer, and all field initializers run before the
		// constructor body, so it already exists when jbInit adds it, even though it is declared
		// further down.
		this.jbInit();
		_psmEditor = psmEditor;
	}

	public void jbInit() {
		final Box mainBox = Box.createVerticalBox();
		// A shared label width makes the six right-aligned labels the same size, so the text
		// fields line up in one column.
		final int iLabeW = 120;
		mainBox.add(MBox.VStrut(5));
		mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Spark Host") + " : ", iLabeW), jTxt_SparkHost }));
		mainBox.add(MBox.VStrut(5));
		mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Port") + " : ", iLabeW), jTxt_SparkPort }));
		mainBox.add(MBox.VStrut(15));
		mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("App Name") + " : ", iLabeW), jTxt_AppName }));
		mainBox.add(MBox.VStrut(5));

		mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Max Cores") + " : ", iLabeW), jTxt_MaxCores }));
		mainBox.add(MBox.VStrut(5));

		mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Driver Memory") + " : ", iLabeW), jTxt_DriverMem }));
		mainBox.add(MBox.VStrut(5));

		mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Executor Memory") + " : ", iLabeW), jTxt_ExecutorMem }));
		mainBox.add(MBox.VStrut(5));
		mainBox.add(this.jScriptPanel);
		mainBox.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 45));

		// One listener instance is shared by all six fields, so an edit in any of them ends in the
		// same OnModified call.
		DocumentListener docLsnr = new GuiUtil.MyDocumentListener() {
			@Override
			public void fireDocumentChanged(DocumentEvent e) {
				JSparkConfigPanel.this.OnModified();
			}
		};
		jTxt_AppName.getDocument().addDocumentListener(docLsnr);
		jTxt_SparkHost.getDocument().addDocumentListener(docLsnr);
		jTxt_SparkPort.getDocument().addDocumentListener(docLsnr);
		jTxt_MaxCores.getDocument().addDocumentListener(docLsnr);
		jTxt_DriverMem.getDocument().addDocumentListener(docLsnr);
		jTxt_ExecutorMem.getDocument().addDocumentListener(docLsnr);

		// A 1x1 grid makes the vertical box fill the whole panel.
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
	}

	/**
	 * Holds the job's parameter script. Its edits go through the same OnModified hook as the text
	 * fields.
	 */
	public JPsmCodePanel_LJava jScriptPanel = new JPsmCodePanel_LJava(dfcutil.getInstance(), true) {
		public void OnCodeModified() {
			JSparkConfigPanel.this.OnModified();
		}

		@Override
		public TRuntimeContext getExtendRC(boolean blReload) {
			try {
				ManagedData psm = JSparkConfigPanel.this._psmEditor.getDataMoFromGui(false);
				TRuntimeContext rc = new TRuntimeContext();
				rc = PIMBase.preparePsmRC(rc, psm, dfcutil.getDfcIntf(), EnvClientMgr.getInstance(), new OpTime(System.currentTimeMillis()), true);
				// Sets $op_time$ from jOpTime, which can differ from the current time that was
				// given to preparePsmRC.
				rc.putGlobalParam("$op_time$", new OpTime(jOpTime.getOpTime()));
				rc.putGlobalParam("$SPARK_JOB_PARAM$", new SparkJobParam(null, null));
				rc.putGlobalParam("$SPARK_CALLER$", new SparkCallInfo());
				return rc;
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			return null;
		}

		@Override
		public TEtl getETLFromGui() throws Exception {
			return null;
		}
	};

	/**
	 * Empty hook that runs on every field or script edit; subclasses may override it to react to
	 * changes.
	 */
	protected void OnModified() {
	}

	TSparkJob _job = null;

	/**
	 * Port and max cores are numbers on the job, so they are turned into text by concatenating
	 * them with an empty string.
	 */
	public void showData(TSparkJob sparkJob) {
		_job = sparkJob;
		jTxt_SparkHost.setText(sparkJob.getSparkHost());
		jTxt_SparkPort.setText(sparkJob.getSparkPort() + "");
		jTxt_AppName.setText(sparkJob.getAppName());
		jTxt_MaxCores.setText(sparkJob.getMaxCores() + "");
		jTxt_DriverMem.setText(sparkJob.getDriverMem());
		jTxt_ExecutorMem.setText(sparkJob.getExeMem());

		jScriptPanel.setCode("Spark Job Param Script", sparkJob.getParamScript());
	}

	/**
	 * Mutates the job passed in and returns that same object. Port and max cores are parsed with
	 * ToolUtilities.getInteger, and every other field is copied as raw text.
	 */
	public TSparkJob getDataFromGui(TSparkJob sparkJob) throws Exception {
		sparkJob.setSparkHost(jTxt_SparkHost.getText());
		sparkJob.setSparkPort(ToolUtilities.getInteger(jTxt_SparkPort.getText()));
		sparkJob.setAppName(jTxt_AppName.getText());
		sparkJob.setMaxCores(ToolUtilities.getInteger(jTxt_MaxCores.getText()));
		sparkJob.setDriverMem(jTxt_DriverMem.getText());
		sparkJob.setExeMem(jTxt_ExecutorMem.getText());
		sparkJob.setParamScript(jScriptPanel.getCode());
		return sparkJob;
	}

}
