/*
 * Edits a JACL script step in a code panel. showData remembers the parent editor and the cell,
 * reads the parent's current job, and loads the cell's script name and text into the panel.
 * getETLFromGui returns a T_JaclScript carrying the panel's code, built on a clone of the cell's
 * object, or on a new one when there is none.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.component.T_JaclScript;
import com.project.gui.JaclEditor.JJaclCodePanel;
import com.project.gui.MvelEditor.ide.JCodeIDEPanel;
import com.project.gui.common.ModifyListener;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class JETLEditor_JaclScript extends JBasicETLEditor {
	JobEditor jobEditor = null;
	ETLCell etlCell = null;

	TJob_Flow currGuiJob = null;

	JJaclCodePanel jCodePanel = new JJaclCodePanel(dfcutil.getInstance());

	@Override
	public JComponent getETLComponent() {
		this.setLayout(new GridLayout(1, 1));

		jCodePanel.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("JACL")));
		this.add(jCodePanel);

		setPreferredSize(new Dimension(800, 600));
		return this;
	}

	@Override
	public TEtl getETLFromGui() throws Exception {
		T_JaclScript jacl = null;
		// A new script object is used when showData has not run or the cell holds no DPI.
		if (etlCell == null || etlCell.getDpi() == null) {
			jacl = new T_JaclScript();
		} else {
			jacl = (T_JaclScript) etlCell.getDpi().clone();
		}

		jacl.setScript(jCodePanel.getCode(), true);

		return jacl;
	}

	public void showData(JobEditor jobEditor, ETLCell cell) {
		this.jobEditor = jobEditor;
		etlCell = cell;

		try {
			currGuiJob = (TJob_Flow) jobEditor.getDataFromGui();
		} catch (FlowConfigException exp) {
			exp.printStackTrace();
		}

		JCodeIDEPanel.getDefaultInputExtend();
		// Assumes the cell's DPI is a T_JaclScript. Another type throws ClassCastException, and a
		// null DPI throws NullPointerException on the next line.
		T_JaclScript t = (T_JaclScript) etlCell.getDpi();
		jCodePanel.setCode(t.getName(), t.getScript());
		jCodePanel.updateGui();
	}

	ModifyListener _lsnr = null;

	public ModifyListener getModifyListener() {
		return _lsnr;
	}

	public void setModifyListener(ModifyListener lsnr) {
		_lsnr = lsnr;
	}

	@Override
	public void setModifyEnable(boolean blEditable) {
		// Only the code text area is toggled; the panel's other controls are left as they are.
		jCodePanel.getCodeTextArea().setEditable(blEditable);
	}
}
