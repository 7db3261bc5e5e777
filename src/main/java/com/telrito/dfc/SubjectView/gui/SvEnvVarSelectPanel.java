/*
 * Restricts the inherited environment manager to selection only: after the base init it hides the
 * add, delete and import controls on both the environment combo and the variable table, and
 * ignores double-clicks.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.dfc.gui.env.EnvMgrPanel;

import java.rmi.RemoteException;

/**
 * 
 * 仅包含选择环境变量的panel
 *
 */
public class SvEnvVarSelectPanel extends EnvMgrPanel {

	@Override
	public void jbInit() throws RemoteException, Exception {
		super.jbInit();
		jCmb_Env.jBtn_Add.setVisible(false);
		jCmb_Env.jBtn_Delete.setVisible(false);
		jCmb_Env.jBtn_Import.setVisible(false);
		jTbl_vars.jBtn_Add.setVisible(false);
		jTbl_vars.jBtn_Delete.setVisible(false);
		jTbl_vars.jBtn_Modify.setVisible(false);
	}

	@Override
	public void OnDBClickTable() {
	}
}
