/*
 * Edits one customized view: showCView loads its name, description and current PSM set into the
 * form, and saveCViewByGui writes the form back into that same CView object and saves it. Because
 * the view is remembered in _view, showCView has to run before saveCViewByGui. The save runs on a
 * worker thread while a progress dialog is shown, with server progress polled into that dialog.
 * System views are refused when they are loaded.
 */
package com.telrito.dfc.gui.CustomView;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.rmi.RemoteException;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modeldef.com.telrito.dfc.customizePsmView.CView;

public class CViewFilterSettingPanel extends JPanel {
	
	JTextField  jTxt_ViewName        = new JTextField();
	JTextField  jTxt_ViewDescription = new JTextField();
	PsmFilterSettingPanel jFilterPanel       = new PsmFilterSettingPanel();
    public CViewFilterSettingPanel() {
        jbInit();
    }
    public void jbInit () {
        Box mainBox = MBox.createVerticalBox();
        // One label width for both rows keeps the two text fields aligned.
        int labelWidth = 120;

        mainBox.add(MBox.createHBar(22, new Component[]{
            new GuiUtil.RightLabel(dfcutil.getString("View Name") + " : ",labelWidth),
            jTxt_ViewName,
            MBox.HStrut(5)
        }));
        mainBox.add(MBox.createHBar(22, new Component[]{
            new GuiUtil.RightLabel(dfcutil.getString("View Description") + " : ",labelWidth),
            jTxt_ViewDescription,
            MBox.HStrut(5)
        }));
        jFilterPanel.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Filter Setting")));
        mainBox.add(jFilterPanel);
        
        // A 1x1 grid makes the single vertical box fill the whole panel.
        setLayout(new GridLayout(1,1));
        add(mainBox);
    }
    /**
     * Set by showCView and read by saveCViewByGui, so it stays null until a view has been shown.
     */
    CView       _view      = null;
    
    public void showCView(CView view) throws RemoteException, McValidationException, McException, Exception {
        _view  = view;
        // System views throw here, so the caller reports an error instead of showing an editable
        // form.
        if(_view.isSystem()) {
            throw new Exception(dfcutil.getString("Can not modify system view"));
        }
        jTxt_ViewName.setText(_view.getName());
        jTxt_ViewDescription.setText(_view.getDescription());
        jFilterPanel.showData(dfcutil.getDfcIntf().getViewPsms(_view.getRDN()));     
    }
     
    public void saveCViewByGui() throws RemoteException, McException, Exception {
        // The CView passed to showCView is changed in place before the save, so the caller's
        // object already holds the new name even if the server save fails.
        _view.setName(jTxt_ViewName.getText());
        _view.setDescription(jTxt_ViewDescription.getText());
        Set<PsmSimpleObject> setPsms = jFilterPanel.getDataFromUI();
        final ProgressControllerFEImpl progCtrl =  ProgressCtrlUtil.getInstance().createProgress(this, dfcutil.getString("Save customized view"), true);
        GuiUtil.centerWindow(progCtrl.getProgressDialog());
        (new Thread(new ToolUtilities.USRunnable(new Object[]{progCtrl,_view,setPsms}) {
			@SuppressWarnings("unchecked")
            public void run() {
				ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl)getParam(0);
				CView            view = (CView)getParam(1);
				Set<PsmSimpleObject> setPsms = (Set<PsmSimpleObject>)getParam(2);
					try {
			            // The server returns a progress handle, and polling it drives the progress
			            // dialog opened below.
			            SrvProgressIntf srvProg = dfcutil.getDfcIntf().saveCViewFilter(view,setPsms);
		                ProgressCtrlUtil.startPollingServerProgress(srvProg, progCtrl);	
					} catch (Exception exp) {
			            // Failures are reported here on the worker thread and are never rethrown,
			            // so saveCViewByGui's caller only sees exceptions raised before the thread
			            // starts.
			            DetailErrorMsg.showError(CViewFilterSettingPanel.this, exp);
						return;
					}finally {
		                // The stop signal is sent on both success and failure, so the progress
		                // that the dialog tracks always ends.
		                ProgressCtrlUtil.sendStopProcess(progCtrl);	
					}
            }
        })).start();
        // The dialog is shown only after the worker has started, and the worker's finally block is
        // what stops the progress.
        progCtrl.getProgressDialog().setVisible(true);
    }
	
    
}
