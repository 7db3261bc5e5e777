/*
 * Shows one PSM managed object in a dockable editor view, with a toolbar to save, reload, reset
 * data and jump to the related PIM, DFP or template. showPsm chooses the editor panel from
 * SvGuiUtil.getSvMoType, rebuilds the layout through jbInit, decides whether editing is allowed
 * and which buttons appear, then hands the object to the panel. The panel's setModified calls flow
 * back into OnModified, which keeps _modified, the Save button's enabled state and a trailing "*"
 * on the dock name in step. Save and reload both end by calling showPsm again with the current
 * function and GuiRestorer, so the user stays where they were. Listeners registered in
 * initGuiEventLsnr reload or close the view when the shown PSM, its PIM, an enum, an entity class
 * or an import touches it.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.PsmFlow.GuiRestorer;
import com.telrito.dfc.gui.PsmFlow.NewPsmEditorPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelEditorView;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.project.gui.MvelEditor.ide.JCodeIDEPanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.DockableState;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.PsmMirror;

public class SvPsmEditView extends DFCBaseDockView implements ActionListener {
	
	/**
	 * The object last passed to showPsm; all event handlers match against its RDN, parent DN or
	 * model RDN. For type 2 objects the editor shows the dependent PSM instead, but this field
	 * keeps the object that was passed in.
	 */
	protected ManagedData _orgMo = null;

	/**
	 * Replaced by a new panel on every full showPsm and null before the first one, so methods that
	 * use it need showPsm to have run.
	 */
	public NewPsmEditorPanel jEditorPanel = null;

	

	/**
	 * Every button is created with this view as its listener; actionPerformed tells them apart by
	 * source identity.
	 */
	public JButton jBtn_Save    = GuiUtil.createButton(dfcutil.getString("Save") , "save_16.png", this);
	public JButton jBtn_Reload  = GuiUtil.createButton(dfcutil.getString("Reload"), "refresh.png", this);
	public JButton jBtn_ResetInstance = GuiUtil.createButton(dfcutil.getString("Reset Instance"), "dfc/clear.png", this);
	public JButton jBtn_ResetSelNode  = GuiUtil.createButton(dfcutil.getString("Reset Selected Data"), "close_16.png", this);
	public JButton jBtn_JumpToTemplate= GuiUtil.createButton(" " + dfcutil.getString("Jump To Template"), "redo_16.png", this);
	

	public JButton jBtn_SelectPIMOnTree = GuiUtil.createToolButton("dfc/syncPIM.png",dfcutil.getString("Select PIM") ,  this);
	public JButton jBtn_OpenPIM = GuiUtil.createToolButton("dev/pim_edit.png", dfcutil.getString("Modify PIM"), this);
	public JButton jBtn_SelectDFPOnTree = GuiUtil.createToolButton("dfp/syncDFP.png",dfcutil.getString("Select DFP"),  this);

	protected boolean _modified = false;

	
	
	
	/**
	 * removeAll comes first because showPsm calls this again on every save and reload, and the old
	 * box would otherwise stay beside the new one. The one-cell GridLayout makes the box fill the
	 * view.
	 */
	public Box jbInit() {
		removeAll();
		
		Box mainBox = MBox.createVerticalBox();
		JToolBar toolBar = createToolBar();
		mainBox.add(MBox.VStrut(2));
		mainBox.add(toolBar);
		mainBox.add(MBox.VStrut(2));
		mainBox.add(jEditorPanel);
		
		setLayout(new GridLayout(1,1));
		add(mainBox);
		
		// These two start hidden; showPsm shows them again only for instance objects.
		jBtn_ResetInstance.setVisible(false);
		jBtn_JumpToTemplate.setVisible(false);
		
		return mainBox;
	}

	public JToolBar createToolBar() {
		// Hidden until showPsm finds a parent DFP for the shown object.
		jBtn_SelectDFPOnTree.setVisible(false);
		return MBox.createToolBar(22, new Component[] {jBtn_SelectPIMOnTree, jBtn_OpenPIM, jBtn_SelectDFPOnTree, 
									  MBox.HSeperator(), jBtn_Save,   MBox.HSeperator(), jBtn_Reload, 
									  MBox.HSeperator(), jBtn_JumpToTemplate, jBtn_ResetInstance, 
									  MBox.HSeperator(), jBtn_ResetSelNode, MBox.HGlue()});
	}
	

	/**
	 * Always does a full rebuild, because onlyUpdateData is false.
	 */
	public void showPsm(ManagedData psm, String sFuncKey, GuiRestorer guiRestorer) throws Exception {
		showPsm(psm,sFuncKey,guiRestorer, false);
	}
	
	public  void showPsm(ManagedData psm, String sFuncKey, GuiRestorer guiRestorer, boolean onlyUpdateData) throws Exception{

		// A null object, for example one the server no longer returns on reload, closes the tab
		// instead of showing an empty editor.
		if(psm == null) {
			SvGuiUtil.closeMainTabView(this);
			return ;
		}

		

		_orgMo = psm;

		getDockKey().setIcon(GuiResource.getIcon(SvGuiUtil.getPsmIcon(psm)));
		getDockKey().setKey(psm.getRDN());
		// Resetting the name drops any "*" marker, so the OnModified(false) at the end starts from
		// a clean name.
		getDockKey().setName(PIMBase.getGUID(psm));
		getDockKey().setTooltip(PIMBase.getGUID(psm) + (ToolUtilities.isDebug() ? "("+psm.getRDN()+")" : ""));

		// With onlyUpdateData true, only the dock key is refreshed and the modified flag is
		// cleared; the editor keeps its content.
		if(!onlyUpdateData) {

			ManagedData _realOpenMo = _orgMo;
			int iType = SvGuiUtil.getSvMoType(_orgMo);
			// Types 2 and 3 use the SV editor and need their parent subject, looked up from the
			// parent DN; a missing subject closes the tab. Type 1 uses the normal editor and any
			// other type throws.
			if(iType == 2 || iType == 3) {	
				SVSubject subject = (SVSubject)dfcutil.getDfcIntf().getMo(_realOpenMo.getPDN());
				if(subject == null) {
					SvGuiUtil.closeMainTabView(this);
					return ;
				}

				getDockKey().setTooltip(subject.getName() + "/" + PIMBase.getGUID(psm) + (ToolUtilities.isDebug() ? "("+psm.getRDN()+")" : ""));

				jEditorPanel = createSvPsmEditor();

				if(iType == 2) {
					// A type 2 object is edited through its dependent PSM, while _orgMo stays on
					// the original object for event matching.
					ManagedData depPsm = dfcutil.getDfcIntf().getMo(SVPSM.getDependPSM(psm));
					_realOpenMo = depPsm;
				}

			}else if(iType == 1) {
				jEditorPanel = createNormalPsmEditor();
			}else {
				throw new RuntimeException("Can not open unknown type mo : " + _orgMo);
			}

			// Must run after jEditorPanel is assigned, since the new panel is added to the layout
			// here.
			jbInit();
			// Debug mode or a normal system allows editing and a production system never does. A
			// develop system allows it only for type 3 objects whose subject user equals the
			// client user, e.g. both "u1" makes it editable. A missing PSM_CREATE_UPDATE privilege
			// then overrides all of these to false.
			boolean isEditable = false;
			if(ToolUtilities.isDebug() || dfcutil.isNormalSystem()) {
				isEditable = true;
			}else if(dfcutil.isProductionSystem()) {
				isEditable = false;
			}else if(dfcutil.isDevelopSystem() ){
				isEditable = false;
				if(iType == 3) {
					SVSubject subject = (SVSubject)dfcutil.getDfcIntf().getMo(_realOpenMo.getPDN());
					if(subject == null) {
						SvGuiUtil.closeMainTabView(this);
						return ;
					}
					if(ToolUtilities.isStringEqual(subject.getUser(), CNClientUtil.getUser())) {
						isEditable = true;
					}
				}
			}

			if(!smGuiUtil.hasPrivilege("PSM_CREATE_UPDATE", psm)) {
				isEditable = false;
			}

			
			// This line alone decides read-only mode, because isReadOnly is defined as the Save
			// button being hidden.
			jBtn_Save.setVisible(isEditable);
			if(!isEditable) {
				jEditorPanel.disableEdit();
			}
			if(isEditable) {
				jBtn_ResetInstance.setVisible( PIMBase.isInstanceMo(psm) );//只有实例数据才可以重置
			}
			jBtn_SelectDFPOnTree.setVisible(!ToolUtilities.isStringEmpty(PIMBase.getParentDFP(psm)));
			jBtn_JumpToTemplate .setVisible( PIMBase.isInstanceMo(psm) );
			// Reload is offered only when the edited object has a positive ID.
			jBtn_Reload.setVisible(_realOpenMo.getID() > 0);
			
			jEditorPanel.showPsm((MDBase)_realOpenMo, sFuncKey, guiRestorer);

			
			// Mirrors and DFPs hide Modify PIM.
			if(_realOpenMo instanceof PsmMirror || _realOpenMo instanceof DFP){
				jBtn_OpenPIM.setVisible(false);
			}


		}
		// Clears the flag, disables Save and strips any "*", so a freshly shown object starts
		// unmodified.
		OnModified(false);

	}
	
	protected NewPsmEditorPanel createNormalPsmEditor() {
		// Forwards every modified change from the editor to this view, keeping the Save button and
		// dock name in step.
		return new NewPsmEditorPanel() {
			public void setModified(boolean modified) {
				super.setModified(modified);
				SvPsmEditView.this.OnModified(modified);
			}
		};
	}

	protected SVPsmEditorPanel createSvPsmEditor() {
		return new SVPsmEditorPanel() {
			public void setModified(boolean modified) {
				super.setModified(modified);
				SvPsmEditView.this.OnModified(modified);
			}
		};
	}
	
	
	/**
	 * Set while a save runs. It blocks a second save and makes OnNotifyPsmUpdated ignore the
	 * server notice caused by the save itself.
	 */
	protected boolean _isSaving = false;
	protected boolean isSaveing() {
		return _isSaving;
	}

	/**
	 * Skips the save when the view is read-only, a save is running, or the user refuses to close
	 * debug consoles. On failure showPsm is not reached, so _modified stays true and
	 * isCloseAccepted refuses the close.
	 */
	public void OnBtnSave() {
		if(isReadOnly() || isSaveing())return;
		if(checkIsDebuging())return;
		
		_isSaving = true;
		try {
			ManagedData savedMo = jEditorPanel.savePSM();
			dfcutil.printlnConsoleDebug(dfcutil.getString("Succeed to save SV PSM") + " : " + PIMBase.getGUID(savedMo));
			JComponent cmp = (JComponent)jEditorPanel.getCurrentFunctionCmp();
			GuiRestorer restorer = null;
			// The current function's component is reused as restorer only when it implements
			// GuiRestorer; otherwise null is passed.
			if(cmp != null && cmp instanceof GuiRestorer) {
				restorer = (GuiRestorer)cmp;
			}
			showPsm(savedMo, jEditorPanel.getCurrentFunction(), restorer);
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(dfcutil.getString("Failed to save SV PSM") + " : " + ToolUtilities.getExceptionMessage(exp,true));
			DetailErrorMsg.showError(this, exp);
			return ;
		}finally{
			_isSaving = false;
		}
	}

	public void OnBtnReload() {
		reloadData("");
	}

	/**
	 * Returns true when the caller must stop. Each round lists the debugging actions and asks the
	 * user; any answer but Yes returns true. Yes hides each IDE panel and asks the editor again,
	 * so the loop ends only when no debugging action is left.
	 */
	public boolean checkIsDebuging() {
		
		Map<String, JCodeIDEPanel> dbgAction = jEditorPanel.getDebugingAction();
		while(!ToolUtilities.isObjectEmpty(dbgAction)) {//关闭调试控制台
			String sMsg = dfcutil.getString("Warning_Close_Debuging_Action") + " : " + ToolUtilities.logString(dbgAction.keySet(), false);
			if(0 != JOptionPane.showConfirmDialog(this, sMsg, dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)) {
				return true;
			}

			for(JCodeIDEPanel editor : dbgAction.values()) {
				editor.OnHideThis();
			}

			dbgAction = jEditorPanel.getDebugingAction();
		}
		return false;
	}

	/**
	 * Does nothing while the editor is creating a new object or debug consoles stay open. A
	 * non-empty cause becomes a localized "Because" line shown before the warning. The user is
	 * asked to confirm only when the view is editable and has unsaved changes.
	 */
	public void reloadData(String causeMsg) {
		if(jEditorPanel.isCreateMo())return;
		if(checkIsDebuging())return;
		if(!ToolUtilities.isStringEmpty(causeMsg)) {
			causeMsg = dfcutil.getString("Because") + " : " + causeMsg + "\n";
		}else {
			causeMsg = "";
		}
		if(!isReadOnly() && isModified()) {
			if(0 != JOptionPane.showConfirmDialog(this, 
							 causeMsg + dfcutil.getString("Warning_Reload_Without_Save"),
							 dfcutil.getString("Warning_Reload_PSM") + " (" + PIMBase.getGUID(_orgMo) + ")",
							 JOptionPane.YES_NO_OPTION)) {
				return;
			}
		}

		try {
			ManagedData savedMo = jEditorPanel.getOrignalMo();
			// Fetches a fresh server copy by the editor's original object's RDN and rebuilds the
			// view from it, keeping the current function and restorer.
			ManagedData srvMo = dfcutil.getDfcIntf().getMo(savedMo.getRDN());
			JComponent cmp = (JComponent)jEditorPanel.getCurrentFunctionCmp();
			GuiRestorer restorer = null;
			if(cmp != null && cmp instanceof GuiRestorer) {
				restorer = (GuiRestorer)cmp;
			}
			showPsm(srvMo, jEditorPanel.getCurrentFunction(), restorer);
		}catch(Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}




	@Override
	public void initGuiEventLsnr() {
		// Drops every listener already bound to this view first, so calling this again does not
		// register duplicates.
		dfcutil.removeAllListenerOfComponent(this);


		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PSM_MODIFIED, new GuiEventListener() {
			@Override
			public Component getBindComponent() {
				return SvPsmEditView.this;
			}

			@Override
			public boolean handleEvent(GuiEvent evt) {
				// Parameter 0 carries the RDN. The local PSM_DELETED notification below carries
				// the object itself, and both end in OnNotifyPsmDeleted.
				String rdn = (String)evt.getString(0);
				OnNotifyPsmUpdated(rdn);
				return false;
			}
		});
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PSM_DELETED, new GuiEventListener() {
			@Override
			public Component getBindComponent() {
				return SvPsmEditView.this;
			}

			@Override
			public boolean handleEvent(GuiEvent evt) {
				String rdn = (String)evt.getString(0);
				OnNotifyPsmDeleted(rdn);
				return false;
			}
		});
		dfcutil.addListener(AllGuiEvents.PSM_DELETED_NOTIFICATION, new GuiEventListener() {
			@Override
			public Component getBindComponent() {
				return SvPsmEditView.this;
			}

			@Override
			public boolean handleEvent(GuiEvent evt) {
				ManagedData psm = (ManagedData)evt.getParam(0);
				OnNotifyPsmDeleted(psm.getRDN());
				return false;
			}
		});

		
		// These handlers are named by string, so renaming one of the methods below means changing
		// its string here too.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PIM_MODEL_DELETED, this, "OnNotifyPIMDeleted");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.PIM_DELETED, this, "OnNotifyPIMDeleted");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.PIM_MODIFIED, this, "OnNotifyPIMUpdated");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENTITY_CLASS_UPDATE, this, "OnEntityClassChanged");
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENUM_UPDATE, this, "OnEnumChanged");
		dfcutil.addListener(AllGuiEvents.BATCH_IMPORT_PSM , this, "OnBatchImportPSM");
		dfcutil.addListener(AllGuiEvents.GLOBAL_KEY_EVENT_CTRL_S , this, "OnGlobalKeyCtrlS");
		dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT, this, "OnEvtRefresh");
		dfcutil.addListener(AllGuiEvents.ASK_IS_SUBJECT_CAN_BE_CHECKIN, this, "OnAskCheckinSubject");
	}

	/**
	 * Reload failures triggered by a refresh after import are only logged, not shown to the user.
	 */
	public void OnEvtRefresh(GuiEvent evt) {
		try {
			OnBtnReload();
		}catch(Exception exp) {
			dfcutil.printlnConsoleError(exp);
			exp.printStackTrace();
		}
	}
	
	
	/**
	 * Ignores notices for other RDNs and those that arrive while this view is saving.
	 */
	public void OnNotifyPsmUpdated(String rdn) {
		if(rdn == null || _orgMo == null)return;
		if(!ToolUtilities.isStringEqual(_orgMo.getRDN(), rdn)) {
			return;
		}
		if(isSaveing())return;
		
		//如果是保存之前就由服务器端产生新的MO,那么不再提示
		try {
			ManagedData newMo = dfcutil.getDfcIntf().getMo(rdn);
			// Skips the reload when the server copy equals the shown object. A failed fetch is
			// printed and the reload still happens.
			if(_orgMo.equals(newMo)) return;
		}catch(Exception exp) {
			exp.printStackTrace();
		}
		
		// The reload is deferred through GuiUtil.invokeLater instead of running inside the
		// notification handler.
		GuiUtil.invokeLater(this, "OnBtnReload", null);
	}

	public void OnNotifyPsmDeleted(String rdn) {
		if(rdn == null || _orgMo == null)return;
		if(!ToolUtilities.isStringEqual(_orgMo.getRDN(), rdn)) {
			return;
		}
		SvGuiUtil.closeMainTabView(this);
	}

	/**
	 * Parameter 0 is either an RDN string or a Model; any other type is ignored. The match is
	 * against the model RDN of the shown object, so the view closes when its PIM goes away.
	 */
	public void OnNotifyPIMDeleted(GuiEvent evt) {
		String sRDN = null;
		if(evt.getParam(0) instanceof String) {
			sRDN = (String)evt.getString(0);
		}else if(evt.getParam(0) instanceof Model){
			sRDN = ((Model)evt.getParam(0)).getRDN();
		}else {
			return ;
		}

		if(sRDN == null || _orgMo == null)return;
		if(!ToolUtilities.isStringEqual(((MDBase)_orgMo).getModelRDN(), sRDN)) {
			return;
		}
		SvGuiUtil.closeMainTabView(this);
	}

	/**
	 * Same matching as OnNotifyPIMDeleted, but reloads with a cause message instead of closing.
	 */
	public void OnNotifyPIMUpdated(GuiEvent evt) {
		String sRDN = null;
		if(evt.getParam(0) instanceof String) {
			sRDN = (String)evt.getString(0);
		}else if(evt.getParam(0) instanceof Model){
			sRDN = ((Model)evt.getParam(0)).getRDN();
		}else {
			return ;
		}

		if(sRDN == null || _orgMo == null)return;
		if(!ToolUtilities.isStringEqual(((MDBase)_orgMo).getModelRDN(), sRDN)) {
			return;
		}
		reloadData(dfcutil.getString("PIM was changed"));
	}

	public void OnEnumChanged(GuiEvent evt) {
		// Parameter 1 holds the RDNs of the models that use the enum, and parameter 0 the enum
		// itself.
		Set<String> modelSet = (Set)evt.getParam(1);
		
		if(_orgMo == null || !modelSet.contains(((MDBase)_orgMo).getModelRDN())) return;

		MDEnum enum1 = (MDEnum)evt.getParam(0);
		reloadData(dfcutil.getString("Enum was changed") + " : " + enum1.getNameText());

	}
	

	public boolean isReadOnly() {
		return !jBtn_Save.isVisible();
	}

	public boolean isModified() {
		return _modified;
	}

	/**
	 * In a read-only view a true flag is stored but stops here, so Save and the name stay
	 * untouched. Otherwise the name changes only when the flag differs from the marker, e.g. "P1"
	 * becomes "P1*" and back to "P1".
	 */
	public void OnModified(boolean isModified) {
		_modified = isModified;
		if(isModified && isReadOnly())return;
		jBtn_Save.setEnabled(isModified);
		
		boolean isNameModify = getDockName().endsWith("*");
		if(isModified == isNameModify) return;
		
		String sOldName = getDockName();
		if(isModified) {
			getDockKey().setName(sOldName + "*");
		}else {
			getDockKey().setName(sOldName.substring(0,sOldName.length() - 1));
		}
	}

	/**
	 * Yes saves and accepts the close only when the save succeeded, No discards the changes, and
	 * Cancel or closing the dialog keeps the view open. Active debugging blocks closing.
	 */
	public boolean isCloseAccepted() {
		if(checkIsDebuging()) return false;
		if(!isReadOnly() && isModified()) {
			int iOption = JOptionPane.showConfirmDialog(this, dfcutil.getStringWithParam("Warning_Close_Before_Savae", getDockName()));

			switch (iOption) {
			case JOptionPane.YES_OPTION: {
				OnBtnSave();
				// A successful save reruns showPsm, which clears the flag, so this is true only
				// when the save worked.
				return !isModified();
			}
			case JOptionPane.NO_OPTION:{
				return true;
			}
			default:{
				return false;
			}
			}
		}
		return true;
	}


	public void OnHideOrClose(DockableState newState) {
		super.OnHideOrClose(newState);
		// Each debug console key gets an asynchronous CLOSE_DEBUG_CONSOLE event, so the consoles
		// close along with the view.
		List<String> lstConsole = jEditorPanel.getAllConsoleKey();
		for(String key : lstConsole) {
			dfcutil.fireAsyncGuiEvent("CLOSE_DEBUG_CONSOLE", key);
		}
	}

	public boolean OnGlobalKeyCtrlS(GuiEvent event) {
		// Parameter 0 is the target component, so only the focused view acts, and only when it is
		// editable and modified. The save is deferred and the method always returns false.
		if(event.getParam(0) != this) return false;
		if(isReadOnly() || !isModified()) return false;
		GuiUtil.invokeLater(this, "OnBtnSave", null);
		
		return false;
	}
	public void OnEntityClassChanged(GuiEvent evt) {
		Model entityClass = (Model)evt.getParam(0);
		
		// Only rows the tree currently shows are checked. The first entity node whose attribute's
		// DB entity class matches the changed class name triggers one reload.
		for(int iRow = 0; iRow < jEditorPanel.jFuncTree.getRowCount(); iRow++) {
			Object node = jEditorPanel.jFuncTree.getPathForRow(iRow).getLastPathComponent();
			if(node == null || !(node instanceof NewPsmEditorPanel.EntityNode)) {
				continue;
			}
			
			NewPsmEditorPanel.EntityNode entNode = (NewPsmEditorPanel.EntityNode)node;
			String entClass =  PIMBase.getDBEntityClass(entNode._attr.getCustomerExtension());
			if( ToolUtilities.isStringEqual(entityClass.getName(), entClass)) {
				reloadData(dfcutil.getString("Entity Class was changed") + " : " + entClass);
				return ;
			}
		}
	}
	
	public void OnBatchImportPSM(GuiEvent evt) {
		// Parameter 0 is the set of imported PSM RDNs.
		Set<String> setPSM = (Set<String>)evt.getParam(0);
		if(setPSM.contains(_orgMo.getRDN())) {
			reloadData(dfcutil.getString("PSM was imported"));
		}
	}
	/**
	 * Answers the check-in question by throwing: check-in is refused when the shown object's
	 * parent DN has the subject's RDN and unsaved changes exist.
	 */
	public void OnAskCheckinSubject(GuiEvent evt) throws Exception{
		SVSubject subject = (SVSubject)evt.getParam(0);

		if(_orgMo != null
		   && ToolUtilities.isStringEqual(DNParser.getRDN(_orgMo.getPDN()), subject.getRDN())
		   && isModified()) {
			throw new Exception(dfcutil.getString("Refused to checkin subject because something was not saved") + " : " + PIMBase.getGUID(_orgMo));
		}
	}
	
	public void actionPerformed(ActionEvent e) {

		// Any exception from a button handler ends in an error dialog.
		try {
			if (e.getSource() == jBtn_Save) {
				OnBtnSave();
			}else if (e.getSource() == jBtn_Reload) {
				OnBtnReload();
			}else if (e.getSource() == jBtn_SelectPIMOnTree) {
				OnSelectOnTree();
			}else if (e.getSource() == jBtn_OpenPIM) {
				OnOpenPIM();
			}else if (e.getSource() == jBtn_SelectDFPOnTree) {
				OnSelectDFP();
			}else if (e.getSource() == jBtn_ResetInstance) {
				OnResetInstance();
			}else if (e.getSource() == jBtn_ResetSelNode) {
				OnResetSelectNode();
			}else if (e.getSource() == jBtn_JumpToTemplate) {
				OnJumpTemplate();
			}
		}catch(Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}
	
	
	public void OnSelectOnTree() throws Exception {
		if(_orgMo == null) return;
		String pimRDN = ((MDBase)_orgMo).getModelRDN();
		SvGuiUtil.selectPIMOnTree(pimRDN);
	}
	/**
	 * The view reloads only when the dialog returns a model and nothing is unsaved, so pending
	 * edits are never overwritten.
	 */
	public void OnOpenPIM() throws Exception {
		String pimRDN = ((MDBase)_orgMo).getModelRDN();
		Model pimModel = (Model)dfcutil.getDfcIntf().getMo(pimRDN);
		Model newModel = (Model)ModelEditorView.showEditDialog(this,pimModel, null);
		if(newModel == null) return;
		if(!isModified()) {
			OnBtnReload();
		}
	}
	
	public void OnSelectDFP() throws Exception {
		if(_orgMo == null) return;
		
		String dfpRdn = PIMBase.getParentDFP(_orgMo);
		if(dfpRdn != null) {
			SvGuiUtil.selectDfpOnTree(dfpRdn);
		}
	}
	
	/**
	 * Two confirmations are needed before the server clears the instance data; the view then
	 * reloads.
	 */
	public void OnResetInstance() throws Exception {
		if(0!= JOptionPane.showConfirmDialog(this, dfcutil.getString("Clear all instance data"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
			return ;
		}
		if(0!= JOptionPane.showConfirmDialog(this, dfcutil.getString("This operation is dangerous! Are you sure to continue?"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)){
			return ;
		}
			
		dfcutil.getDfcIntf().resetPsmInstance(_orgMo.getRDN());
		OnBtnReload();
	}
	public void OnJumpTemplate() {
		// Nothing happens when no template RDN is found. Otherwise the template PSM opens in its
		// own view.
		String  srcMo = _orgMo == null ? null : PIMBase.getTemplateRDN(_orgMo);
		if(ToolUtilities.isStringEmpty(srcMo) ) {
			return ;
		}
		try {
			SvGuiUtil.openPSM(dfcutil.getDfcIntf().getMo(srcMo));
		}catch(Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}
	
	/**
	 * When edits are pending, the user first agrees to lose them, then passes two more
	 * confirmations.
	 */
	public void OnResetSelectNode() throws Exception {
		if(isModified() && 0!= JOptionPane.showConfirmDialog(this, dfcutil.getString("Warning_Reload_Without_Save"), dfcutil.getString("Warning_Reload_PSM"), JOptionPane.YES_NO_OPTION)){
			return ;
		}

		if(0!= JOptionPane.showConfirmDialog(this, dfcutil.getString("Clear selected attribute data") + "!", dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
			return ;
		}
		if(0!= JOptionPane.showConfirmDialog(this, dfcutil.getString("This operation is dangerous! Are you sure to continue?"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)){
			return ;
		}
		
		// The TreeSet removes duplicate names. Selected attribute nodes add their attribute name
		// and the job node adds "AllPeriodicFlowDef"; other nodes are ignored. The server resets
		// these attributes, then the view reloads.
		Set<String> setAttr = new TreeSet<String>(); 
		List<NewPsmEditorPanel.FuncTreeNode> selNodes = jEditorPanel.getSelectedNodes();
		for(NewPsmEditorPanel.FuncTreeNode node: selNodes) {
			if(node instanceof NewPsmEditorPanel.AttributeNode) {
				setAttr.add(((NewPsmEditorPanel.AttributeNode)node).getAttribute().getName());
			}else if(node == jEditorPanel.NODE_Job) {
				setAttr.add("AllPeriodicFlowDef");
			}
		}
		dfcutil.getDfcIntf().resetPsmAttribute(_orgMo.getRDN(), setAttr);
		
		OnBtnReload();
	}

}
