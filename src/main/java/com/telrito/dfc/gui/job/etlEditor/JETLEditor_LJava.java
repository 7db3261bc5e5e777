/*
 * Edits a T_LJavaScript ETL component in a JPsmCodePanel_LJava code panel. The constructor
 * subclasses the panel so that code edits reach this editor's modify listener and its runtime
 * context comes from the job editor with a "$op_time$" global added. The subclass also routes
 * getETLFromGui back here and wraps debug launch and stop with the beforeDebug and AfterStopDebug
 * hooks. showData takes a snapshot of the job flow and builds the name-to-type map the panel
 * receives: defaults, then visible input result sets, then the job editor's global parameters.
 * getETLFromGui clones or creates the component, copies the script, and derives name and
 * description from its source key.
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
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.project.gui.MvelEditor.ide.JCodeIDEPanel;
import com.project.gui.common.ModifyListener;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.mvel2.OpTime;

public class JETLEditor_LJava extends JBasicETLEditor{
	protected JobEditor _jobEditor = null;
	protected ETLCell etlCell = null;
	
	protected TJob_Flow currGuiJob = null;
	
	public JPsmCodePanel_LJava jCodePanel;
	public JETLEditor_LJava(){
		this(false);
	}
	public JETLEditor_LJava(boolean isOutputInternal){
		jCodePanel = new JPsmCodePanel_LJava(dfcutil.getInstance(), isOutputInternal){
			public void OnCodeModified(){
				if(JETLEditor_LJava.this.getModifyListener() != null){
					JETLEditor_LJava.this.getModifyListener().OnListenerModified();
				}
			}
			@Override
			public TRuntimeContext getExtendRC(boolean blReload) {
				// Without a job editor or context a new empty TRuntimeContext is used, so the
				// op-time parameter can always be put.
				TRuntimeContext rc =  _jobEditor==null?null:_jobEditor.getExtendRC(blReload);
				if(rc==null) rc=new TRuntimeContext();
				rc.putGlobalParam("$op_time$", new OpTime(jOpTime.getOpTime()));
				return rc;
			}
			@Override
			public TEtl getETLFromGui() throws Exception {
				return JETLEditor_LJava.this.getETLFromGui();
			};
			@Override
			public void OnBtnRemoteLaunchPoller() throws Throwable {
				// The hook runs before the panel's remote launch starts.
				beforeDebug();
				super.OnBtnRemoteLaunchPoller();
			}
			@Override
			public void OnStop() {
				super.OnStop();
				// The hook runs after the panel has stopped.
				AfterStopDebug();
			}
		};
		
		
		
	}
	/**
	 * Both hooks are empty here and are called only from the panel's debug launch and stop.
	 */
	public void AfterStopDebug(){
		
	}
	public void beforeDebug(){
		
	}
	@Override
	public JComponent getETLComponent() {
		this.setLayout(new GridLayout(1,1));
		this.add(jCodePanel);
		this.setPreferredSize(new Dimension(800,600));
		return this;
	}

	@Override
	public TEtl getETLFromGui() throws Exception {
		T_LJavaScript script = null;
		if(etlCell != null && etlCell.getDpi() != null){
			script = (T_LJavaScript) etlCell.getDpi().clone();
		}else{
			script = new T_LJavaScript();
		}
		script.setScript(jCodePanel.getCode(), false);
		// Name and description are reset from the source key only when it is non-empty; otherwise
		// the cloned values stay.
		if(!ToolUtilities.isStringEmpty(script.getSourceKey())){
			script.setName(SourceKeyUtil.getAttrName(script.getSourceKey()));
			script.setDesc(SourceKeyUtil.getAttrDesc(script.getSourceKey()));
		}
		return script;
	}

	@Override
	public void showData(JobEditor jobEditor, ETLCell cell) {
		_jobEditor = jobEditor;
		etlCell = cell;
		try {
			// If building the flow throws FlowConfigException, currGuiJob keeps its earlier value,
			// null on the first call.
			this.currGuiJob = (TJob_Flow) jobEditor.getDataFromGui();
		} catch (FlowConfigException exp) {
			exp.printStackTrace();
		}
		Map<String,Class> mapInputs=JCodeIDEPanel.getDefaultInputExtend();
		T_LJavaScript t = (T_LJavaScript) etlCell.getDpi();
		List<RSNamePaire> allInputs = EtlUtil.getVisibleInputRS(this.currGuiJob, ""+etlCell.getKey());
		Iterator<RSNamePaire> itrs = allInputs.iterator();
		while(itrs.hasNext()){
			RSNamePaire rsName = itrs.next();
			// Each visible input result set is declared as a DataProviderIntf under its provider
			// name.
			mapInputs.put(rsName.getDPName(), DataProviderIntf.class);
		}
		jCodePanel.setCode(t.getSourceKey(), t.getScript());
		
		//处理job编辑期全局参数
		final TRuntimeContext jobEditorRC = _jobEditor==null?null:_jobEditor.getExtendRC();
		if(jobEditorRC!=null && jobEditorRC.hasGlobalParams()){
			for(Map.Entry<String,Object> entry:jobEditorRC.getGlobalParams().entrySet()){
				String sAttName=entry.getKey();
				Object objValue=entry.getValue();
				if(objValue==null)continue;
				// Global parameters are put after the inputs, so one with the same name replaces
				// the input's type; null values are skipped because they have no class.
				mapInputs.put(sAttName, objValue.getClass());
			}
			
		}
		jCodePanel.setInputExtend(mapInputs);
		if(jobEditorRC!=null){
			// Extension classes are passed only when the job editor supplied a context.
			jCodePanel.setExtendClassBin(jobEditorRC.getMapExtClass());
		}
	}

	ModifyListener _lsnr = null;
	
	@Override
	public ModifyListener getModifyListener() {
		return _lsnr;
	}

	@Override
	public void setModifyListener(ModifyListener lsnr) {
		// The listener is not forwarded; the panel's OnCodeModified reads it through
		// getModifyListener at each edit.
		_lsnr = lsnr;
	}
	
	
	public void setModifyEnable(boolean blEditable){
		try{
			// Errors are printed, not rethrown.
			jCodePanel.getCodePanel().getCodePanel().setEditable(blEditable);
		}catch(Throwable err){
			err.printStackTrace();
		}
	}

}
