/*
 * A dockable Swing view for editing an FBom's Java code in an embedded JavaEditorEx, saving it
 * through the dfc interface and running it on a chosen SSH agent via JavaDebugClient. showData
 * loads a bom, keys the dock to its RDN, fills and compiles the editor, and queues a title
 * refresh. Editor changes mark the view dirty through fireModified, except while showData runs.
 * Saving clones the bom with the current text, creates or updates it, redisplays the result and
 * asks the home tree to reload. Registered GUI events are filtered by RDN or debug key before they
 * move run-line markers or select code ranges.
 */
package com.telrito.dfc.gui.DflowPattern;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.IntRange;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.LvJavad;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.coreJob.JAgentSelectPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.javaDev.JavaEditorEx;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.dfc.mgr.javaDev.JavaDebugClient;
import com.telrito.sshAgent.SshAgentStatus;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;

import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class FBomEditView extends DFCBaseDockView implements ActionListener {
	
	/**
	 * Builds the UI at once, so jEditor exists before any showData call.
	 */
	public FBomEditView()  {
		jbInit();
	}


	@Override
	public void initGuiEventLsnr() {
		// Handlers are named by string, so these names must stay in step with the OnEvt methods
		// below.
		dfcutil.addListener(AllGuiEvents.SHOW_JAVA_DECLARATION, this, "OnEvtShowDeclaration"); 
		dfcutil.addListener(AllGuiEvents.SELECT_JAVA_CODE, this, "OnEvtSelectCode");		 
		dfcutil.addListener(AllGuiEvents.SHOW_JAVA_LINE, this, "OnEvtShowLine");	
		dfcutil.addListener(AllGuiEvents.SHOW_JAVA_RUN_LINE, this, "OnEvtShowRunLine");	
		dfcutil.addListener(AllGuiEvents.CLEAR_JAVA_RUN_LINE, this, "OnEvtClearRunLine");	
		dfcutil.addListener(AllGuiEvents.CLEAR_ALL_JAVA_RUN_LINE, this, "OnEvtClearAllRunLine");	
	}
	
	/**
	 * The bom currently shown. It is replaced by showData and OnEditMeta, and the editor overrides
	 * below read it, so they assume showData has already run.
	 */
	volatile FBom _fbom=null;
	
	public JavaEditorEx jEditor=null;
	JMenuItem jMItem_EditMeta= GuiUtil.createMenuItem(dfcutil.getString("Edit Meta"), GuiResource.getIcon("modify.png"), this);
	JMenuItem jMItem_ShowInTree= GuiUtil.createMenuItem(dfcutil.getString("Select On Tree"), GuiResource.getIcon("dfc/synchronize.png"), this);
	JMenuItem jMItem_Debug= GuiUtil.createMenuItem(dfcutil.getString("Execute"), GuiResource.getIcon("dev/run.png"), this);
	JMenuItem jMItem_DebugInLast= GuiUtil.createMenuItem(dfcutil.getString("Execute(Last Agent)"), GuiResource.getIcon("dev/run.png"), this);
	JMenuItem jMItem_Stop= GuiUtil.createMenuItem(dfcutil.getString("Terminate"), GuiResource.getIcon("stop_16.png"), this);

	
	public void jbInit() {
		this.setLayout(new java.awt.GridLayout(1, 1));
 
		// The anonymous subclass ties the editor's callbacks back to this view and its current
		// bom.
		jEditor=new JavaEditorEx(dfcutil.getInstance()) {
			@Override
			public String[][] getJavaHelpMap() {
				String[][] s=super.getJavaHelpMap();
				List<String[]> rows=new ArrayList<String[]>(Arrays.asList(s));
				try {
					// Inserts the F10 row at position 25 of the base help table. If that table has
					// fewer than 25 rows, add throws and the catch returns the unmodified table.
					rows.add(25, new String[]{"F10",dfcutil.getString("Execute")});
					return (String[][]) ToolUtilities.list2Array(rows,new String[rows.size()][2]);
				} catch (Throwable err) {
					err.printStackTrace();
					return s;
				}
			}

			public void OnKeyF10(KeyEvent e) {
				try {
					// Passing true reuses the last agent when it is still connected, and otherwise
					// opens the agent dialog.
					OnDebug(true);
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}

			@Override
			public void OnCodeModified() {
				// Marks this view dirty before the base class handles the change.
				fireModified();
				super.OnCodeModified();
			}

			@Override
			public String getSourceKey() {
				// The source key and main class come from the current bom, so the editor's compile
				// identity follows whichever bom showData set last.
				return _fbom.getRDN();
			}
 
 
			@Override
			public String getMainClass() {
				return _fbom.getMainClassName();
			}

			@Override
			public String getProjectRdn() {
				try {
					return dfcutil.getDfcIntf().getTempJavaProject().getRDN();
				} catch (Exception exp) {
					exp.printStackTrace();
					return null;
				}
			}

		};//JavaEditorEx
		this.add(jEditor);

		// Ctrl+S saves. Errors are shown with this view as their parent.
		GuiUtil.setGlobalKeyAction( jEditor, KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_DOWN_MASK ,new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnSave();
				} catch (Exception exp) {
					DetailErrorMsg.showError(FBomEditView.this, exp);
				}
			}
		} );
	}
	
	/**
	 * True only while showData runs, so code changes caused by setCode do not mark the view as
	 * edited.
	 */
	volatile boolean _isShowing=false;
	public void showData(FBom fbom) throws Exception {
		showData(fbom,true);
	}
	
	/**
	 * Pass false for updateCodeText to keep the editor text. OnBtnSave does this, because the text
	 * already matches the saved code. Either way the dirty flag is reset.
	 */
	public void showData(FBom fbom,boolean updateCodeText) throws Exception {
		_isShowing=true;
		try {
			_fbom=fbom;
			_isEdited=false;
			getDockKey().setKey(fbom.getRDN());
			jEditor.setMainClass(fbom.getName());
			if(updateCodeText){
				jEditor.setCode(fbom.getName(), fbom.getCode());
			}
			// Recompiles so the error and warning state read by updateTitleIcon is current.
			jEditor.getCompiler().forceCompile();
			updateTitleLater();
		} finally {
			_isShowing=false;
		}
	}
	
	public void updateTitleLater() {
		// Queues updateTitle by method name instead of running it on the calling thread.
		GuiUtil.invokeLater(this, "updateTitle", null);
	}
	
	public void updateTitle() {
		// A bom named Calc with unsaved edits shows as "Calc*".
		getDockKey().setName(_fbom.getName()+ (_isEdited? "*":""));
		updateTitleIcon();
	}
	
	public void updateTitleIcon(){
		// Errors take precedence over warnings, and the plain icon appears only when neither is
		// present.
		if(jEditor.hasError() ){
			getDockKey().setIcon(GuiResource.getIcon("dfc/fbom_error.png"));			
		}else if(jEditor.hasWarn()){
			getDockKey().setIcon(GuiResource.getIcon("dfc/fbom_warn.png"));			
		}else{
			getDockKey().setIcon(GuiResource.getIcon("dfc/fbom.png"));			
		}
	}
	
 
	
	volatile boolean _isEdited=false;
	public void fireModified() {
		// Changes fired while showData is filling the editor are ignored.
		if(_isShowing) return ;
		_isEdited=true;
		updateTitleLater();
	}
	
	public void OnBtnSave() throws Exception {
		String code=jEditor.getCode();

		// Works on a clone, so _fbom is unchanged if createMo or updateMo throws.
		FBom bom=(FBom)_fbom.clone();
		bom.setCode(code);
		// An invalid ID means the bom was never stored, so it is created; otherwise it is updated.
		// In both cases the returned bom becomes the shown one.
		boolean isNew=!DNParser.isIDValid(bom.getID());

		if(isNew) {
			bom=(FBom)dfcutil.getDfcIntf().createMo(bom);
		}else{
			bom=(FBom)dfcutil.getDfcIntf().updateMo(bom);
		}
		
		// Keeps the editor text but clears the dirty flag and takes the server's bom.
		showData(bom,false);
		// Reloads the parent node, then selects the saved node beneath it.
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.SV_HOME_RELOAD_NODE, DNParser.getRDN(bom.getPDN()),true );
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_NODE, bom.getRDN(),true );
	}
 
	/**
	 * On an empty menu the items are appended. Otherwise each is inserted at count-1, just before
	 * the last existing component, so a menu holding only X becomes EditMeta, sep, ShowInTree,
	 * sep, Execute, [last agent], [Terminate], sep, X. Terminate is offered only in that branch,
	 * and only while this bom's RDN is being debugged.
	 */
	public boolean preparePopupMenu( javax.swing.JPopupMenu popMenu){
		if( popMenu.getComponentCount()<=0){
			popMenu.add(jMItem_EditMeta);
			popMenu.addSeparator();
			popMenu.add(jMItem_ShowInTree);
			popMenu.addSeparator();
			popMenu.add(jMItem_Debug);
			if(lastSelAgentName!=null) {
				jMItem_DebugInLast.setText(dfcutil.getString("Execute On")+"("+lastSelAgentName+")");
				popMenu.add(jMItem_DebugInLast);
			}
		}else{
			popMenu.add(jMItem_EditMeta,popMenu.getComponentCount()-1);
			popMenu.add(new javax.swing.JPopupMenu.Separator(),popMenu.getComponentCount()-1);
			
			popMenu.add(jMItem_ShowInTree,popMenu.getComponentCount()-1);
			popMenu.add(new javax.swing.JPopupMenu.Separator(),popMenu.getComponentCount()-1);
			
			popMenu.add(jMItem_Debug,popMenu.getComponentCount()-1);	
			if(lastSelAgentName!=null) {
				jMItem_DebugInLast.setText(dfcutil.getString("Execute On")+"("+lastSelAgentName+")");
				popMenu.add(jMItem_DebugInLast,popMenu.getComponentCount()-1);
			}
			if(_fbom!=null) {
				if(JavaDebugClient.getInstance().isDebugging(_fbom.getRDN())){
					popMenu.add(jMItem_Stop,popMenu.getComponentCount()-1);	
				}
			}
			popMenu.add(new javax.swing.JPopupMenu.Separator(),popMenu.getComponentCount()-1);
		}
		return true;
	}
	
	public void OnShowInTree() {
		if(_fbom==null) return ;
		// Selects the parent synchronously first so it is expanded, then asynchronously selects
		// the bom's own node.
		dfcutil.fireSyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_NODE,DNParser.getRDN(_fbom.getPDN()),true);
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_NODE,_fbom.getRDN(),false);		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try{
			if(e.getSource()==jMItem_ShowInTree){
				OnShowInTree();
			}else if(e.getSource()==jMItem_Debug){
				OnDebug(false);
			}else if(e.getSource()==jMItem_DebugInLast){
				OnDebug(true);
			}else if(e.getSource()==jMItem_Stop){
				OnTerminate();
			}else if(e.getSource()==jMItem_EditMeta){
				OnEditMeta();
			}
		}catch(Throwable err){
			DetailErrorMsg.showError(this,err);
		}
	}
	
	public void grabFocus() {
		super.grabFocus();
		// Passes focus on to the editor.
		jEditor.grabFocus();
	}
	
	/**
	 * An unedited view closes without asking. Yes saves then closes, No discards, and Cancel or
	 * dismissing keeps the view open. Any error is shown; after a failed save the view stays open.
	 */
	public boolean isCloseAccepted() {
		try {
			if(!_isEdited) return true;
			int iOption=JOptionPane.showConfirmDialog(this, dfcutil.getStringWithParam("Warning_Close_Before_Savae",getDockName()));
			switch(iOption) {
			case JOptionPane.YES_OPTION : 
				OnBtnSave();
				return true; 
			case JOptionPane.NO_OPTION : 
				return true;
			default : 
				return false;
			}
			
		} catch(Throwable err) {
			DetailErrorMsg.showError(this,err);
			return !_isEdited;
		}
	}
	
	/**
	 * Returns without running when no agent is chosen. Runs the current editor text, saved or not,
	 * as JavaCode placed under the temporary Java project. Debugging starts asynchronously.
	 */
	public void OnDebug(boolean useLast) throws Exception {
		String dstAgent=selectAgent(useLast); 
		if(dstAgent==null) return;

		FBom newBom=(FBom)_fbom.clone();
		newBom.setCode(jEditor.getCode());
		JavaCode code=newBom.toJavaCode();
		code.setPDN(dfcutil.getDfcIntf().getTempJavaProject().getRDN());

		
		ToolUtilities.asynCallFunction(JavaDebugClient.getInstance(), "startDebugJava", new Object[]{code,dstAgent,true});
		
	}

	/**
	 * Set only after an agent is picked in the dialog. Also used as the label of the last-agent
	 * menu item.
	 */
	public volatile String lastSelAgentName=null;

	protected void setLastSelectAgent(String dstAgent) {
		lastSelAgentName=dstAgent;
	}	
	
	
	/**
	 * Returns the last name without a dialog only when useLast is true, the name is non-empty, the
	 * agent is found and its status is connected. Lookup errors fall through to the dialog.
	 * Cancelling or selecting nothing returns null.
	 */
	public String selectAgent(boolean useLast) throws Exception {
		
		if(useLast && !ToolUtilities.isStringEmpty(lastSelAgentName)){
			try {
				SshAgentMO agtMo=dfcutil.getDfcIntf().getSshAgentByName(lastSelAgentName);
				if(agtMo!=null){
					SshAgentStatus as=dfcutil.getDfcIntf().getSshAgentStatus(agtMo.getRDN());
					if(as!=null && as.isConnected()) {
						return lastSelAgentName;
					}
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		 
		JAgentSelectPanel selAgent=new JAgentSelectPanel("Traditional",null) {
			public boolean isAgentVisible(SshAgentStatus worker) {
				if(worker.getAgent().isServerProcess()){
					return true;
				}
				return true;
			}
		};
		
		String sel=lastSelAgentName;
		
		selAgent.jTbl_Agent.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if(sel==null) sel="Server Internal Process";
		// Preselects the last chosen agent in the table.
		selAgent.setSelectAgentNamesLater(Arrays.asList(new String[]{lastSelAgentName}));

		GuiUtil.JSimpleDialog dlg=GuiUtil.createSimpleDialog( selAgent, this, dfcutil.getInstance(),  false);
		dlg.setTitle(dfcutil.getString("Select Destination Agent"));
		dlg.pack();
		// Opens the dialog at this view's screen position.
		dlg.setLocation( this.getLocationOnScreen() );
		if(!dlg.showModel(true)) return null;
	

		SshAgentStatus as=selAgent.getSelectAgent();
		if(as==null) return null;
		
		String firstAgt=as.getAgent().getName() ;

		setLastSelectAgent(firstAgt);
		 
		return firstAgt ;
	}
	
	public void OnTerminate() throws Exception {
		// Runs terminateForce for this bom's RDN while a modeless wait dialog is shown.
		JWaitDialog.showWaitDialogModeless(null, dfcutil.getString("Terminating debug")+" ... ", this, JavaDebugClient.getInstance(), "terminateForce", new Object[]{_fbom.getRDN(),5000,10000});
	}
	
	public void OnEditMeta() throws Exception {
		// The meta editor gets a clone, so cancelling leaves _fbom untouched. An accepted result
		// replaces _fbom and marks the view dirty, and it reaches the server only on the next
		// save.
		FBom newBom=FBomMetaEditor.showDialog((FBom)_fbom.clone());
		if(newBom!=null) {
			_fbom=newBom;
			fireModified();
		}
	}
	
	public void OnEvtShowRunLine(GuiEvent evt) {
		// Event parameters are: 0 debug key, 1 bom RDN, 2 line, 3 frame ID. When no bom is shown,
		// the event is not filtered out.
		String sRDN=evt.getString(1);
		if(_fbom!=null &&  !ToolUtilities.isStringEqual(_fbom.getRDN(), sRDN)) return ;
		int line=evt.getInt(2);		
		showRunLine(evt.getString(0),line,evt.getInt(3),true);
	}
	 
	
	public void showRunLine(String dbgKey,int line,int frameID,boolean grabFocus) {
		// A negative line clears the run marker instead of moving it.
		if(line<0) {
			jEditor.clearRunLine();	
		}else{
			jEditor.showRunLine(dbgKey,line,frameID);
		}
		
		if(grabFocus) jEditor.grabFocus();
	}
	
	public void showRunLineLater(String dbgKey,int line,int frameID,boolean grabFocus) {
		// Queues showRunLine by name with the same arguments.
		GuiUtil.invokeLater(this, "showRunLine", new Object[]{dbgKey,line,frameID,grabFocus});
	}
	
	public void OnEvtClearRunLine(GuiEvent evt) {
		String currKey=jEditor.getDebugKey();
		// Nothing to clear when the editor holds no debug key. Otherwise the marker is cleared
		// only if the event's key equals the editor's key.
		if(currKey==null) return;
		
		String debugKey=evt.getString(0);
		if(ToolUtilities.isStringEqual(debugKey, currKey)){				
			jEditor.clearRunLine();
		}
	}
	
	public void OnEvtClearAllRunLine(GuiEvent evt) {
		String currKey=jEditor.getDebugKey();
		if(currKey==null) return;
		// Compares only the debugger part of the key, so one event clears markers for every run of
		// that debugger.
		String currDebugger=LvJavad.getKeyOfDebugger(currKey);
		
		String debuggerKey=evt.getString(0);
		if(ToolUtilities.isStringEqual( debuggerKey,currDebugger)){				
			jEditor.clearRunLine();
		}
	}
	
	
	public void OnEvtSelectCode(GuiEvent evt) {
		String sRDN=evt.getString(0);
		if(_fbom!=null &&  !ToolUtilities.isStringEqual(_fbom.getRDN(), sRDN)) return ;
		
		IntRange range=(IntRange)evt.getParam(1);
		if(range==null) return ;
		
		// Selection is deferred to the editor through invokeLater.
		GuiUtil.invokeLater(jEditor, "selectRange", new Object[]{range});
	}
	
	public void OnEvtShowDeclaration(GuiEvent evt) {
		String sRDN=evt.getString(0);
		if(_fbom!=null &&  !ToolUtilities.isStringEqual(_fbom.getRDN(), sRDN)) return ;
		
		CodeDeclareInfo info=(CodeDeclareInfo)evt.getParam(1);
		if(info==null) return ;
		
		// Looks the declaration up in the compiler's view of the current code. A null result
		// leaves the selection unchanged.
		IntRange iRange=jEditor.getCompiler().locateDeclaration(info);	
		if(iRange==null) return ;
		
		// Extends the end by one before selecting; for example, 10..14 becomes 10..15.
		iRange.setEnd(iRange.getEnd()+1);
		
		GuiUtil.invokeLater(jEditor, "selectRange", new Object[]{iRange});
	}
}
