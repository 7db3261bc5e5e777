/*
 * Edits a flow-job step by embedding a second JobEditor, beside a component palette, in which the
 * step's sub job is drawn. showData gives that sub editor the parent's runtime-context getter and
 * attribute control, then the job to show, using an empty flow when the cell holds none.
 * getETLFromGui reads the sub job back from the sub editor and flags each of its child processors
 * for saving with the job XML.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.gui.job.Palette_T;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.project.gui.common.ModifyListener;

import java.awt.GridLayout;
import java.rmi.RemoteException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JSplitPane;

public class JETLEditor_FlowJob extends JBasicETLEditor {

	JobEditor _jobEditor = null;
	ETLCell _etlCell = null;
	TJob_Flow _currGuiJob = null;
	Palette_T _palette_t = new Palette_T();

	JobEditor _subJobPanel = new JobEditor() {
	};

		@Override
		public JComponent getETLComponent() {
			this.setLayout(new GridLayout(1, 1));
			JSplitPane jSpl = new JSplitPane();
			_palette_t.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Component Palette")));
			jSpl.setLeftComponent(_palette_t);
			jSpl.setRightComponent(_subJobPanel);
			// Puts the divider 80 pixels from the left, which leaves the palette a narrow column.
			jSpl.setDividerLocation(80);
			jSpl.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("SUB JOB")));
			this.add(jSpl);

			return this;
		}

		@Override
		public DataProcessorIntf getETLFromGui() throws Exception {
			TJob_Flow newJob = null;
			// Without a cell or a DPI, an empty flow is created; otherwise the cell's flow is
			// cloned.
			if (_etlCell == null || _etlCell.getDpi() == null) {
				newJob = TJob_Flow.createEmpty_JobFlow("");
			} else {
				newJob = (TJob_Flow) _etlCell.getDpi().clone();
			}

			// 保存当前编辑的子INNER JOB
			TJob job = _subJobPanel.getDataFromGui();
			// Children are marked only when the sub job has any.
			if (job.hasChildDpi()) {
				for (Map.Entry<String, DataProcessorIntf> entry : job.getAllDpi().entrySet()) {
					DataProcessorIntf etl = entry.getValue();
					etl.setSaved2JobXML(true);// 子节点随JOB XML保存
				}
			}
			return job;
		}

		public void showData(JobEditor jobEditor, ETLCell cell) {
			this._jobEditor = jobEditor;
			_etlCell = cell;
			_currGuiJob = (TJob_Flow) _etlCell.getDpi();
			// A cell without a DPI gets an empty flow instead. If creating it throws, the error is
			// only printed and the field stays null.
			if (_currGuiJob == null) {
				try {
					_currGuiJob = TJob_Flow.createEmpty_JobFlow("");
				} catch (FlowConfigException exp) {
					exp.printStackTrace();
				}
			}

			try {
				// The sub editor shares the parent's runtime-context getter and attribute control.
				// A RemoteException from these calls is only printed.
				_subJobPanel.setExtendRC(jobEditor.getExtendRCGetter());
				_subJobPanel.setMoAttrCtrl(jobEditor.getMoAttrCtrl());
				_subJobPanel.setJob(_currGuiJob);
			} catch (RemoteException exp) {
				exp.printStackTrace();
			}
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
			// Toggles the parent editor stored by showData, so calling this before showData throws
			// a NullPointerException.
			_jobEditor.setEnabled(blEditable);
		}
}
