/*
 * Edits a third-party-code ETL step in two tabs, one holding the plain source text and one holding
 * a driver script run in a code IDE panel. showData loads a cell's component, the job's visible
 * inputs and its global parameters into both tabs, and getETLFromGui assembles a T_3rdCode back
 * from them. Edits in either tab are reported to the shared modify listener. The driver panel's
 * runtime context additionally exposes the current source text and op time to the script.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.mgr.SourceKeyUtil;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.etl.DataProviderIntf;
import com.telrito.dfc.mgr.etl.EtlUtil;
import com.telrito.dfc.mgr.etl.RSNamePaire;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_3rdCode;
import com.project.gui.MvelEditor.ide.JCodeIDEPanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.ModifyListener;
import com.project.gui.common.component.JExtendTextEditor;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.DocumentEvent;

import org.mvel2.OpTime;

public class JETLEditor_3rdCode extends JBasicETLEditor {
	/**
	 * Set by showData; until then _jobEditor is null and the script panel's runtime context is
	 * null.
	 */
	JobEditor _jobEditor = null;
	ETLCell etlCell = null;
	TJob_Flow currGuiJob = null;

	public JPsmCodePanel_LJava jScriptPanel;

	public JTabbedPane jTab_Main;
	public JExtendTextEditor jTxt_Code;

	public JETLEditor_3rdCode() {
		this(false);
	}

	public JETLEditor_3rdCode(boolean isOutputInternal) {
		// An anonymous subclass binds the script panel to this editor's job, source text and
		// modify listener.
		jScriptPanel = new JPsmCodePanel_LJava(dfcutil.getInstance(), isOutputInternal) {
			@Override
			public TRuntimeContext getExtendRC(boolean blReload) {
				// With no job editor, or no context from it, null is returned and no extra
				// parameters are added.
				TRuntimeContext rc = _jobEditor == null ? null : _jobEditor.getExtendRC(blReload);
				if (rc != null) {
					rc.putGlobalParam("$SOURCE_CODE$", jTxt_Code.getCode());// 此处额外进行扩展，增加SOURCE_CODE
					rc.putGlobalParam("$op_time$", new OpTime(jOpTime.getOpTime()));
				}
				return rc;
			}

			@Override
			public TEtl getETLFromGui() throws Exception {
				// Delegates so the script panel builds the same ETL object the editor would save.
				return JETLEditor_3rdCode.this.getETLFromGui();
			}

			public void OnCodeModified() {
				if (JETLEditor_3rdCode.this.getModifyListener() != null) {
					JETLEditor_3rdCode.this.getModifyListener().OnListenerModified();
				}
			};
		};

		jTab_Main = new JTabbedPane();
		jTxt_Code = new JExtendTextEditor() {
			// Indentation is requested for any selection range.
			protected boolean shouldIndent(int selStart, int selEnd) {
				return true;
			}
		};
		jTxt_Code.getDocument().addDocumentListener(new GuiUtil.MyDocumentListener() {
			public void fireDocumentChanged(DocumentEvent e) {
				if (JETLEditor_3rdCode.this.getModifyListener() != null) {
					JETLEditor_3rdCode.this.getModifyListener().OnListenerModified();
				}
			}
		});

		jTab_Main.addTab(dfcutil.getString("Source Code"), GuiResource.getIcon("RT/code_16.png"),
				new JScrollPane(jTxt_Code));
		jTab_Main.addTab(dfcutil.getString("Driver Script"), GuiResource.getIcon("RT/LJavaScript_16.png"),
				jScriptPanel);

	}

	@Override
	public JComponent getETLComponent() {
		// Each call sets a one-cell grid layout so the tab pane fills the panel, and adds the tab
		// pane again.
		this.setLayout(new GridLayout(1, 1));
		this.add(jTab_Main);
		this.setPreferredSize(new Dimension(800, 600));
		return this;
	}

	@Override
	public TEtl getETLFromGui() throws Exception {
		// Cloning the cell's component keeps its other settings; a new T_3rdCode is used only when
		// there is no cell or component.
		T_3rdCode etl = null;
		if (etlCell != null && etlCell.getDpi() != null) {
			etl = (T_3rdCode) etlCell.getDpi().clone();
		} else {
			etl = new T_3rdCode();
		}

		etl.setScript(jScriptPanel.getCode(), false);

		// Name and description come from the source key only when it is non-empty; otherwise the
		// cloned values remain.
		if (!ToolUtilities.isStringEmpty(etl.getSourceKey())) {
			etl.setName(SourceKeyUtil.getAttrName(etl.getSourceKey()));
			etl.setDesc(SourceKeyUtil.getAttrDesc(etl.getSourceKey()));
		}
		etl.setCode(jTxt_Code.getCode());
		return etl;
	}

	@Override
	public void showData(JobEditor jobEditor, ETLCell cell) {
		this._jobEditor = jobEditor;
		this.etlCell = cell;

		try {
			// On a configuration error the stack trace is printed and currGuiJob keeps its
			// previous value.
			currGuiJob = (TJob_Flow) jobEditor.getDataFromGui();
		} catch (FlowConfigException exp) {
			exp.printStackTrace();
		}

		Map<String,Class> mapInputs = JCodeIDEPanel.getDefaultInputExtend();

		// Requires a non-null cell whose component is a T_3rdCode.
		T_3rdCode t = (T_3rdCode) etlCell.getDpi();
		// Each visible input result set is exposed to the script under its provider name as a
		// DataProviderIntf.
		List<RSNamePaire> allInputs = EtlUtil.getVisibleInputRS(currGuiJob, etlCell.getKey() + "");
		for (Iterator<RSNamePaire> itrs = allInputs.iterator(); itrs.hasNext();) {
			RSNamePaire rsName = itrs.next();
			mapInputs.put(rsName.getDPName(), DataProviderIntf.class);
		}

		jScriptPanel.setCode(t.getSourceKey(), t.getScript());
		TRuntimeContext jobEditorRC = _jobEditor == null ? null : _jobEditor.getExtendRC();

		if (jobEditorRC != null && jobEditorRC.hasGlobalParams()) {
			// Global parameters are added after the inputs, so one with the same name replaces
			// that input's type with the value's runtime class; null values are skipped because
			// they have no class.
			for (Map.Entry<String, Object> entry : jobEditorRC.getGlobalParams().entrySet()) {
				String sAttName = entry.getKey();
				Object objValue = entry.getValue();
				if(objValue == null){
					continue;
				}
				mapInputs.put(sAttName, objValue.getClass());
			}
		}

		jScriptPanel.setInputExtend(mapInputs);
		// Extension class bytes are passed on only when the job editor supplied a runtime context.
		if(jobEditorRC != null)
			jScriptPanel.setExtendClassBin(jobEditorRC.getMapExtClass());
		jTxt_Code.setText(t.getCode());
	}

	ModifyListener _lsnr = null;

	@Override
	public ModifyListener getModifyListener() {
		return _lsnr;
	}

	@Override
	public void setModifyListener(ModifyListener lsnr) {
		this._lsnr = lsnr;
	}

	@Override
	public void setModifyEnable(boolean blEditable) {
		// Both tabs are switched together; any error is printed and editability may then be left
		// partly changed.
		try {
			jScriptPanel.getCodePanel().getCodePanel().setEditable(blEditable);
			jTxt_Code.setEditable(blEditable);
		} catch (Throwable err) {
			err.printStackTrace();
		}
	}
}
