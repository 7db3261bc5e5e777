/*
 * Shows a PSM managed object's component attributes in an attribute panel under a toolbar, tracks
 * unsaved edits and saves the object through the remote interface. showPsm loads an object, limits
 * the visible attributes to its component list, sets which buttons show and clears the modified
 * flag. Edits inside this editor fire a modify event keyed by the object's RDN, which the listener
 * turns into setModified(true) and so enables the save button. OnSave regenerates meta from the UI
 * data, reports verification results, stores the object via doSavePSM inside a wait dialog and
 * then redisplays what was stored. The two mapping dialogs write their results into the original
 * object and only mark the editor modified.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.component.CmpVerifyResult;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.PIMBase;

@SuppressWarnings({ "rawtypes", "serial" })
public class CmpPsmEditor extends JPanel implements ActionListener {
    
    // Each button is created with this editor as its listener, so clicks arrive in
    // actionPerformed; the save button is enabled only while setModified(true) is in effect.
    public JButton   jBtn_SaveAndConfig          = GuiUtil.createButton(dfcutil.getString( "Save & Config Meta" ), "dfp/trialRun.png", this);
    public JButton   jBtn_Reload                 = GuiUtil.createButton(dfcutil.getString( "Reload" ), "refresh.png", this);
    public JButton   jBtn_ResetInstance          = GuiUtil.createButton(dfcutil.getString( "Reset Instance" ), "dfc/clear.png", this);
    public JButton   jBtn_JumpToTemplate         = GuiUtil.createButton(" " + dfcutil.getString( "Jump To Template" ), "redo_16.png", this);
    public JButton   jBtn_CmpMap                 = GuiUtil.createButton(dfcutil.getString( "Component Mapping" ), "dfp/fieldMapping.png", this);
    public JButton   jBtn_SqlCmpMap              = GuiUtil.createButton(dfcutil.getString( "SQL Component Mapping" ), "dfp/sql.png", this);
    
    public
        class MoAttrPanel
        extends MoAttributePanel
    {
        
        /**
         * While null, isAttrVisible returns false for every attribute, so nothing is shown.
         */
        List<String>   attList                  = null;
        
        
        public JComponent createModelBar(ManagedData mo) throws Exception {
            return null;
        }
        
        
        /**
         * An attribute is shown only if the superclass allows it, it is not tmpltID, and it is in
         * attList; for example, with attList holding only "name", "name" is shown and every other
         * attribute is hidden.
         */
        @Override
        protected boolean isAttrVisible(String attrName) {
            boolean isVisible = super.isAttrVisible(attrName);
            if (!isVisible) {
                return false;
            }
            if ("tmpltID".equals(attrName)) {
                return false;
            }
            if ((attList != null) && attList.contains(attrName)) {
                return true;
            }
            return false;
        }
        
        
        /**
         * The listener is removed while getOriginalMO still returns the previous object and
         * re-added after showMo, so the registration moves to the new object's RDN instead of
         * staying on the old one.
         */
        public void showPsm(ManagedData mo,List<String> attList) {
            setAttList(attList);
            clearMoModifyListener();
            super.showMo(mo, false, true, false, true,true);
            initMoModifyListener();
            _attrBox.setBorder(null);
        }
        
        
        public List<String> getAttList() {
            return attList;
        }
        
        
        public void setAttList(List<String> attList) {
            this.attList = attList;
        }
        
        
        @Override
        public int getAttriLabelWidth() {
            return 130;
        }
        
        /**
         * Registrations are keyed by the shown object's RDN; with no object shown this does
         * nothing.
         */
        public void clearMoModifyListener() {
            if (getOriginalMO() != null) {
                dfcutil.removeListener(AllGuiEvents.CMB_PSM_EDITOR_MODIFY, getOriginalMO().getRDN(), _modifyLsnr);
            }
        }
        
        public void initMoModifyListener() {
            if (getOriginalMO() != null) {
                dfcutil.addListener(AllGuiEvents.CMB_PSM_EDITOR_MODIFY, getOriginalMO().getRDN(), _modifyLsnr);
            }
        }
        
    }
    
    public MoAttrPanel jMoAttr = new MoAttrPanel();
    
    
    protected GuiEventListener _modifyLsnr = new GuiEventListener() {
        
        public Component getBindComponent() {
            return CmpPsmEditor.this;
        }
        
        
        // Parameter 0 is the component that changed; only changes from this editor or one of its
        // descendants set the modified flag, so editors of other objects are ignored.
        public boolean handleEvent(GuiEvent evt) {
            Component cmp = (Component) evt.getParam(0);
            if (cmp == null) {
                return false;
            }
            
            if (cmp != CmpPsmEditor.this) {
                if (GuiUtil.isChildOfComponent(cmp, CmpPsmEditor.this) == false) {
                    return false;
                }
            }
            setModified(true);
            return false;
        }
        
    };
    
    public CmpPsmEditor() {
        initGuiEventLsnr();
        jbInit();
    }
    
    public void initGuiEventLsnr() {
        // Drops any listeners already bound to this component before binding Ctrl+S to OnSave.
        dfcutil.removeAllListenerOfComponent(this);
        GuiUtil.setGlobalKeyAction(this, KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OnSave();
            }
        });
    }
    
    public JToolBar createToolBar() {
        return MBox.createToolBar(22, new Component[] { jBtn_SaveAndConfig, jBtn_Reload, MBox.HSeperator(), jBtn_JumpToTemplate,jBtn_ResetInstance, MBox.newSeparator(), jBtn_SqlCmpMap ,jBtn_CmpMap });
    }
    
    public void jbInit() {
        Box mainBox = Box.createVerticalBox();
        mainBox.add(createToolBar());
        mainBox.add(jMoAttr);
        
        jMoAttr.setShowEntity(true);
        jMoAttr.setShowTemplateAtt(false);
        jMoAttr.setDivide2Columns(true);
        // These stay hidden until showPsm decides from the shown object whether it is an instance.
        jBtn_ResetInstance.setVisible(false);
        jBtn_JumpToTemplate.setVisible(false);
        
        // A 1x1 grid makes the vertical box fill the whole panel.
        setLayout(new GridLayout(1, 1));
        add(mainBox);
    }
    
    public void showPsm(ManagedData mo) {
        // A null object gives a null attribute list, which hides every attribute.
        List<String> cmpAttr = mo==null?null:CPIMBase.getComponentAttrs(mo);
        jMoAttr.showPsm(mo,cmpAttr);
        jBtn_ResetInstance.setVisible(PIMBase.isInstanceMo(mo));
        jBtn_JumpToTemplate.setVisible(PIMBase.isInstanceMo(mo));
        jBtn_CmpMap.setVisible(PIMBase.isComponentPIM(mo));
        jBtn_SqlCmpMap.setVisible(PIMBase.isSqlComponent(mo));
        // Runs after display so the save button is disabled right after loading or saving.
        setModified(false);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == this.jBtn_SaveAndConfig) {
                OnSave();
            } else if (e.getSource() == this.jBtn_Reload) {
                reloadData();
            }else if (e.getSource() == this.jBtn_CmpMap) {
                OnEditCmpMap();
            }else if (e.getSource() == this.jBtn_SqlCmpMap) {
                OnEditSqlCmp();
            }else if (e.getSource() == this.jBtn_ResetInstance) {
                OnResetInstance();
            }else if (e.getSource() == this.jBtn_JumpToTemplate) {
                OnJumpTemplate();
            }
        } catch (Exception exp) {
            DetailErrorMsg.showError(this,exp);
        }
    }
    
    
    // ---------------- 存储配置相关 ---------------------
    protected volatile boolean _isSaving = false;
    
    
    // OnSave can be reached from the save button, Ctrl+S and the SQL dialog's Presave button; this
    // flag makes a call return at once while a save is running.
    protected boolean isSaveing() {
        return _isSaving;
    }
    
    
    @SuppressWarnings("unchecked")
    public void OnSave() {
        if (isSaveing()) {
            return;
        }
        _isSaving = true;
        try {
            // Builds the new PSM from the original object combined with the total data currently
            // in the UI.
            ManagedData newPsm = CmpUtil.autoGenerateMeta(getOriginalMO(),jMoAttr.getDataFrmUI_Total(), true);
            List<CmpVerifyResult> lstRs = CPIMBase.getVerifyResult(newPsm);
            String sMsg = "";
            boolean hasError = false;
            // Messages are joined one per line; if any result is an error the error dialog is
            // used, otherwise a warning dialog, and in both cases the save continues, e.g. one
            // error plus one warning gives an error dialog listing both and the object is still
            // stored.
            if (ToolUtilities.isObjectEmpty(lstRs) == false) {
                for (CmpVerifyResult rs : lstRs) {
                    if (rs.isError()) {
                        hasError = true;
                    }
                    sMsg = sMsg + rs.getMsg() + "\n";
                }
                if (hasError) {
                    DetailErrorMsg.showError(this,sMsg, ToolUtilities.logString(lstRs, true));
                } else {
                    DetailErrorMsg.showMessage(this,sMsg, ToolUtilities.logString(lstRs, true),dfcutil.getString("Warning"), JOptionPane.WARNING_MESSAGE, true);
                }
            }
            ManagedData newMo = newPsm;
            // The wait dialog is given doSavePSM by its name as a string, so renaming that method
            // must be matched here.
            newMo = (ManagedData) JWaitDialog.showWaitDialog(dfcutil.getString( "Saving PSM data" ) + " : \"" + PIMBase.getGUID(newMo) + "\"", this, this, "doSavePSM", new Object[] { newMo });
            // Verification results are announced under the RDN of the object returned by the save.
            dfcutil.fireAsyncGuiEvent(AllGuiEvents.CMP_PSM_META_VERIFY, newMo.getRDN(), lstRs);
            
            // Redisplaying re-keys the modify listener to the stored object and clears the
            // modified flag.
            showPsm(newMo);
        } catch (Exception exp) {
            dfcutil.printlnConsoleError(dfcutil.getString("Failed to save SV PSM") + " : " + ToolUtilities.getExceptionMessage(exp, true));
            DetailErrorMsg.showError(this,exp);
            return;
        } finally {
            _isSaving = false;
        }
    }
    
    
    // An ID of zero or less means the object is not stored yet, so it is created and the create
    // notification carries the RDN it had beforehand; otherwise it is updated.
    public ManagedData doSavePSM(ManagedData newMo) throws Exception {
        if (newMo.getID() <= 0) {
            String orgRDN = newMo.getRDN();
            newMo = dfcutil.getDfcIntf().createPSM(newMo);
            dfcutil.fireAsyncGuiEvent(AllGuiEvents.PSM_CREATE_NOTIFICATION, newMo, orgRDN);
        } else {
            newMo = dfcutil.getDfcIntf().updatePSM(newMo);
            dfcutil.fireAsyncGuiEvent(AllGuiEvents.PSM_MODIFY_NOTIFICATION, newMo);
        }
        return newMo;
    }
    
    
    protected boolean _isModified = false;
    
    
    // Keeps the save button's enabled state in step with the flag.
    public void setModified(boolean modified) {
        _isModified = modified;
        jBtn_SaveAndConfig.setEnabled(_isModified);
    }
    
    
    public boolean isModified() {
        return _isModified;
    }
    
    
    // ---------------- 存储配置相关END ---------------------
    
    public ManagedData getOriginalMO() {
        return jMoAttr.getOriginalMO();
    }
    
    
    // Needs an object to be shown, since the reload fetches by its RDN and redisplays the result.
    public void reloadData() throws RemoteException, McValidationException, McException, Exception {
        String rdn = jMoAttr.getOriginalMO().getRDN();
        ManagedData mo = dfcutil.getDfcIntf().getMo(rdn);
        showPsm(mo);
    }
    
    /**
     * 流方式执行
     */
    public static class MyStreamMapEditor extends CmpStreamMapEditor{

        public MyStreamMapEditor(MoAttributePanel psmEditor) {
            super(psmEditor);
        }
        
        /**
         * Left empty so editor changes are not acted on here.
         */
        @Override
        public void _onChange() {
        }
        
        
        
    }
    
    /**
     * SQL方式执行
     */
    public static class MySqlCmpEditor extends SqlCmpMapEditor{
        
        /**
         * Attribute panel that supplies the edited object and receives change notifications.
         */
        MoAttributePanel jPsmEditor;
        
        public MySqlCmpEditor(MoAttributePanel psmEditor) {
            super();
            this.jPsmEditor = psmEditor;
        }

        @Override
        public void _onChange() {
        }
        
        
        /**
         * Change notices are passed on to the attribute panel with this editor as the source.
         */
        @Override
        public void fireChangedNotify() {
            if(jPsmEditor!=null) {
                jPsmEditor.fireChangedNotify(this);
            }
        }
        
        @Override
        public ManagedData getOriginalMO() {
            return jPsmEditor.getOriginalMO();
        }
        
        /**
         * Returns the same object as getOriginalMO, the one held by the attribute panel.
         */
        @Override
        public ManagedData getPsm() {
            return jPsmEditor.getOriginalMO();
        }
    }
    
    
    // The dialog shows the current UI data, but on confirmation its result is written into
    // getOriginalMO() and the editor is only marked modified; storing needs a separate save.
    public void OnEditCmpMap() throws Exception {
        ManagedData guiMo = jMoAttr.getDataFrmUI_Total();
        MyStreamMapEditor panel = new MyStreamMapEditor(jMoAttr);
        panel.showData(guiMo);
        
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, this, dfcutil.getInstance(), false);
        dlg.setPreferredSize(new Dimension(1280, 360));
        dlg.pack();
        GuiUtil.centerWindow(dlg);
        if (dlg.showModel(true)) {
            panel.setDataFromGui(getOriginalMO());
            setModified(true);//只设置为true。并不现在save
        }
    }
    
    
    public void OnEditSqlCmp() throws Exception {
        ManagedData guiMo = jMoAttr.getDataFrmUI_Total();
        MySqlCmpEditor panel = new MySqlCmpEditor(jMoAttr);
        panel.showData(guiMo);
        
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, this, dfcutil.getInstance(), false);
        dlg.setPreferredSize(new Dimension(1280, 760));
        dlg.pack();
        GuiUtil.centerWindow(dlg);
        // Presave writes the dialog's data into the original object and runs a full OnSave while
        // the dialog stays open.
        JButton jBtnSave = new JButton(dfcutil.getString("Presave"),GuiResource.getIcon("save_16.png"));
        jBtnSave.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    panel.setDataFromGui(getOriginalMO(), true, false);
                    CmpPsmEditor.this.OnSave();
                } catch (Exception exp) {
                    DetailErrorMsg.showError(exp);
                }
            }
        });
        jBtnSave.setPreferredSize(new Dimension(70, 22));
        dlg.getButtonBox().add(MBox.HStrut(15),1);
        dlg.getButtonBox().add(jBtnSave,1);
        if (dlg.showModel(true)) {
            try {
                panel.setDataFromGui(getOriginalMO(), true, false);
            }finally {
                setModified(true);//只设置为true。并不现在save
            }
            
        }
        
    }
    
    
    public void OnResetInstance() throws Exception {
        // Two confirmations are required; any answer other than YES_OPTION (0), including closing
        // the dialog, cancels.
        if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Clear all instance data"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
            return;
        }
        if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("This operation is dangerous! Are you sure to continue?"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
            return;
        }
        // Instance data is reset on the server by RDN, then the object is fetched again so the
        // editor shows the result.
        dfcutil.getDfcIntf().resetPsmInstance(getOriginalMO().getRDN());
        reloadData();
    }
    
    public void OnJumpTemplate() {
        String srcMo = PIMBase.getTemplateRDN(getOriginalMO());
        // An object without a template RDN has nothing to open, so nothing happens.
        if(ToolUtilities.isStringEmpty(srcMo)) {
            return;
        }
        try {
            SvGuiUtil.openPSM(dfcutil.getDfcIntf().getMo(srcMo));
        }catch(Exception exp) {
            DetailErrorMsg.showError(this, exp);
        }
    }
    
}
