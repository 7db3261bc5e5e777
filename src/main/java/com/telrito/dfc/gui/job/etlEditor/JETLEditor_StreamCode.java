/*
 * Provides a two-tab Swing editor for a T_StreamCode step. The first tab holds plain source text
 * and the second holds a JPsmCodePanel_LJava script panel that prepares parameters. showData loads
 * a cell's step into both tabs and tells the script panel which input names and classes are known.
 * getETLFromGui copies the cell's step and writes both texts back into the copy. Edits in either
 * tab reach the single registered ModifyListener, and the script panel's runtime context stays
 * null until showData has stored the job editor.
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
import com.telrito.dfc.mgr.etl.component.SparkCallInfo;
import com.telrito.dfc.mgr.etl.component.T_StreamCode;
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

@SuppressWarnings("rawtypes")
public class JETLEditor_StreamCode extends JBasicETLEditor
{
	/**
	 * Stored by showData; while null, the script panel's getExtendRC returns null.
	 */
	JobEditor _jobEditor = null;

	ETLCell etlCell = null;

	/**
	 * Refreshed in showData; if getDataFromGui throws FlowConfigException, it keeps its earlier
	 * value, which is null on first use.
	 */
	TJob_Flow currGuiJob = null;

	public JPsmCodePanel_LJava jScriptPanel ;


	public JTabbedPane jTab_Main ;

	public JExtendTextEditor jTxt_Code ;

	public JETLEditor_StreamCode() {
		this(false);
	}

	public JETLEditor_StreamCode(boolean isOutputInternal) {
		// Anonymous subclass that routes the script panel's runtime context, its step and its edit
		// notices back to this outer editor.
		jScriptPanel = new JPsmCodePanel_LJava(dfcutil.getInstance(),isOutputInternal)
		{
			@Override
			public TRuntimeContext getExtendRC(boolean blReload) {
				// Each call takes the job editor's context and adds three globals to it, so every
				// debug or compile run sees current values.
				TRuntimeContext rc = JETLEditor_StreamCode.this._jobEditor==null ? null : JETLEditor_StreamCode.this._jobEditor.getExtendRC(blReload);
				if (rc != null)
				{
					// A new OpTime is built from the panel's jOpTime value on every call.
					rc.putGlobalParam("$op_time$", new OpTime(jOpTime.getOpTime()));
					// $SOURCE_CODE$ holds the Source Code tab text.
					rc.putGlobalParam("$SOURCE_CODE$", JETLEditor_StreamCode.this.jTxt_Code.getCode());
					// A fresh SparkCallInfo is put in on each call, so no caller object is reused
					// between runs.
					rc.putGlobalParam("$SPARK_CALLER$", new SparkCallInfo());
				}


				return rc;
			}

			@Override
			public TEtl getETLFromGui() throws Exception
			{
				return JETLEditor_StreamCode.this.getETLFromGui();
			}

			public void OnCodeModified()
			{
				if (JETLEditor_StreamCode.this.getModifyListener() != null)
					JETLEditor_StreamCode.this.getModifyListener().OnListenerModified();
			}
		};
		jTab_Main = new JTabbedPane();
		jTxt_Code = new JExtendTextEditor()
		{
		
			// Answers true for every selection range, whatever selStart and selEnd are.
			protected boolean shouldIndent(int selStart, int selEnd)
			{
				return true;
			}

		};

		// Typing in the source tab notifies the same listener as script edits do.
		jTxt_Code.getDocument().addDocumentListener(new GuiUtil.MyDocumentListener()
		{
			public void fireDocumentChanged(DocumentEvent e)
			{
				if (JETLEditor_StreamCode.this.getModifyListener() != null)
					JETLEditor_StreamCode.this.getModifyListener().OnListenerModified();
			}
		});

		// Source Code is tab index 0 and Prepare Parameters is index 1.
		jTab_Main.addTab(dfcutil.getString("Source Code"), GuiResource.getIcon("RT/code_16.png"), new JScrollPane(jTxt_Code));
		jTab_Main.addTab(dfcutil.getString("Prepare Parameters"), GuiResource.getIcon("RT/LJavaScript_16.png"), jScriptPanel);
	}

	@Override
	public JComponent getETLComponent()
	{
		setLayout(new GridLayout(1, 1));
		add(jTab_Main);
		this.setPreferredSize(new Dimension(800, 600));
		return this;
	}

	@Override
	public TEtl getETLFromGui() throws Exception
	{
		T_StreamCode etl = null;
		// Cloning keeps the cell's other settings while leaving the stored step untouched until
		// the caller saves the copy. With no cell or no step, a blank T_StreamCode is used
		// instead.
		if (null != etlCell && null != etlCell.getDpi())
		{
			etl = (T_StreamCode)etlCell.getDpi().clone();
		}
		else
		{

			etl = new T_StreamCode();
		}
		etl.setScript(jScriptPanel.getCode(), false);
		// Name and description come from the source key only when the key is non-empty; otherwise
		// the cloned values stay.
		if (!ToolUtilities.isStringEmpty(etl.getSourceKey()))
		{
			etl.setName(SourceKeyUtil.getAttrName(etl.getSourceKey()));
			etl.setDesc(SourceKeyUtil.getAttrDesc(etl.getSourceKey()));
		}

		etl.setCode(jTxt_Code.getCode());

		return etl;
	}

	@Override
	public void showData(JobEditor jobEditor, ETLCell cell)
	{
		_jobEditor = jobEditor;
		etlCell = cell;
		try
		{
			currGuiJob = (TJob_Flow)jobEditor.getDataFromGui();
		}
		catch (FlowConfigException e)
		{
			e.printStackTrace();
		}
		// Inputs are collected in order: the defaults first, then each visible input result set as
		// a DataProviderIntf, then each non-null global parameter by its runtime class. A later
		// put replaces an earlier one with the same name, so a global "x" holding an Integer ends
		// up as x to Integer.class.
		Map<String, Class> mapInputs = JCodeIDEPanel.getDefaultInputExtend();

		T_StreamCode t = (T_StreamCode)etlCell.getDpi();

		// The cell key is turned into a String by concatenating it with an empty string.
		List<RSNamePaire> allInputs = EtlUtil.getVisibleInputRS(currGuiJob, etlCell.getKey() + "");
		Iterator<RSNamePaire> itrs = allInputs.iterator();
		while (itrs.hasNext())
		{
			RSNamePaire rsName = itrs.next();
			mapInputs.put(rsName.getDPName(), DataProviderIntf.class);
		}

		jTxt_Code.setText(t.getCode());
		jScriptPanel.setCode(t.getSourceKey(), t.getScript());
		TRuntimeContext jobEditorRC = _jobEditor==null ? null : _jobEditor.getExtendRC();
		if (null != jobEditorRC && jobEditorRC.hasGlobalParams())
		{
			for (Map.Entry<String, Object> entry : jobEditorRC.getGlobalParams().entrySet())
			{
				String sAttName = entry.getKey();
				Object objValue = entry.getValue();
				if (objValue == null)
					continue;
				mapInputs.put(sAttName, objValue.getClass());
			}
		}
		jScriptPanel.setInputExtend(mapInputs);
		if (null != jobEditorRC)
		{
			// Extended class binaries are handed over only when a context exists; otherwise the
			// panel keeps what it had.
			jScriptPanel.setExtendClassBin(jobEditorRC.getMapExtClass());
		}
	}

	ModifyListener _lsnr = null;

	@Override
	public ModifyListener getModifyListener()
	{
		return _lsnr;
	}

	@Override
	public void setModifyListener(ModifyListener lsnr)
	{
		_lsnr = lsnr;
	}

	@Override
	public void setModifyEnable(boolean blEditable)
	{
		try
		{
			// If the first call throws, the source tab's editable state is not changed; the error
			// is only printed.
			jScriptPanel.getCodePanel().getCodePanel().setEditable(blEditable);
			jTxt_Code.setEditable(blEditable);
		}
		catch (Throwable err)
		{
			err.printStackTrace();
		}
	}
}
