/*
 * Adds a system-level override to the environment-variable editor and lets the user show and edit
 * it beside the base variable. jbInit builds the parent form, puts a checkbox bar above it and
 * wraps both in a new box; the checkbox shows or hides that form. showVariable stores the
 * override, loads the base variable, fills the value widgets from the override and locks the name,
 * description and type. showEditDialog reopens a modal dialog until the user cancels or a save
 * succeeds.
 */
package com.telrito.dfc.gui.env;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.DBDataSourceIntf;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;

import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;
import modeldef.com.telrito.env.SysEnvVariable;

/**
 * 配置编辑面板
 */
@SuppressWarnings("serial")
public class JSysEnvVarModifyPanel extends JEnvVarModifyPanel {

	JCheckBox jChk_HasSysVar;

	public JSysEnvVarModifyPanel(boolean isOutputInternal) {
		super(isOutputInternal);
	}

	public void jbInit() {

		//是否有系统环境变量
		jChk_HasSysVar = new JCheckBox(dfcutil.getString("Enable system fixed environment variable setting") + " ! ");

		jChk_HasSysVar.setFont(new Font("Dialog", Font.BOLD, 14));
		jChk_HasSysVar.setForeground(new Color(230, 150, 80));
		jChk_HasSysVar.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// Clicks go through setEnableSysVar, so the form's visibility always follows the checkbox.
		jChk_HasSysVar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setEnableSysVar(jChk_HasSysVar.isSelected());
			}
		});
		
		super.jbInit();
		Box bar = MBox.createHBar(new Component[]{MBox.HStrut(2), jChk_HasSysVar, MBox.HGlue()}, 22);

		mainBox.add(MBox.VStrut(3), 0);
		mainBox.add(bar, 1);
		mainBox.add(MBox.VStrut(3), 2);
		
		Box totalBox = Box.createVerticalBox();
		totalBox.add(MBox.VStrut(3));
		totalBox.add(bar, 1);
		totalBox.add(MBox.VStrut(3), 2);
		totalBox.add(mainBox);

		// Clears what the parent placed on this panel, so totalBox is the only child and fills it
		// through the 1x1 grid.
		removeAll();
		this.setLayout(new GridLayout(1, 1));
		this.add(totalBox);
	}

	
	
	@Deprecated
	public void showVariable(EnvMO env, EnvVariable var) {
		super.showVariable(env, var);
	}
	
	/**
	 * The selection is only set when it differs, and setSelected fires no ActionEvent, so calling
	 * this from the listener does not loop.
	 */
	public void setEnableSysVar(boolean isEnable) {
		if(jChk_HasSysVar.isSelected() != isEnable){
			jChk_HasSysVar.setSelected(isEnable);
		}
		final boolean isSysVar = jChk_HasSysVar.isSelected();
		mainBox.setVisible(isSysVar);
	}

	SysEnvVariable _sysVar = null;
	public void showVariable(EnvMO env, EnvVariable var,SysEnvVariable sysVar) {

		// Stored before the super call because showValue reads _sysVar and the _var set by the
		// parent.
		_sysVar = sysVar;
		
		super.showVariable(env, var);
		
		// A null override leaves the checkbox off and the form hidden.
		setEnableSysVar(sysVar!=null);
		showValue();
		
		jTxt_Name.setEditable(false);
		jTxt_Name.setBackground(new Color(240, 240, 240));
		jTxt_Desc.setEditable(false);
		jTxt_Desc.setBackground(new Color(240, 240, 240));
		jCmb_Type.setEnabled(false);
	}
	
	
	public void showValue(){
		
		// With no override, the widgets keep the values the parent loaded from the base variable.
		if(_sysVar==null) return ; 
 
		// The base variable's type picks the widget that gets the override, e.g. a password
		// variable fills only jTxt_Pwd.
		if (_var.isDatasource()) {
 
			DBDataSourceIntf ds = _sysVar.getDBDatasource();
			jDbConnPanel.showDBConnData(ds);
			jDsPropPanel.showData(ds);

		} else if (_var.isFunction()) {

			jCodePanel.setCode("Global Function : " + _var.getName(), _sysVar.getValue());

		} else if (_var.isExpression()) {

			jCodePanel.setCode("Env Expression : " + _var.getName(), _sysVar.getValue());

		} else if (_var.isPassword()) {

			jTxt_Pwd.setText(_sysVar.getValue());

		} else if (_var.isServerInfo()) {

			jEnvServerPanel.showData(_sysVar.getServerInfo());

		} else if (_var.isProperty()) {

			jEnvPropPanel.showData(_sysVar.getEnvProperty());

		} else {

			jTxt_Value.setText(_sysVar.getValue());
		}
	}
	
 
	
	/**
	 * Returns the saved override, or null when the dialog is cancelled.
	 */
	public static SysEnvVariable showEditDialog(Component parent, final EnvMO env, final EnvVariable var,SysEnvVariable sysVar) {
		final JSysEnvVarModifyPanel varPanel = new JSysEnvVarModifyPanel(true);

		varPanel.showVariable(env, var, sysVar);
		final GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(varPanel, parent, dfcutil.getInstance(), false);
		dlg.setPreferredSize(new Dimension(iDftWidth, iDftHeight));

		for (;;) {
			boolean blOK = dlg.showModel(true);
			/** 记忆窗口大小 **/
			iDftWidth = dlg.getWidth();
			iDftHeight = dlg.getHeight();
			if (!blOK) {
				return null;
			}
			try {
				SysEnvVariable newSysVar = varPanel.getSysVarFromGui();
				
				// Saved under the base variable's RDN; newSysVar is null when the checkbox is off.
				SysEnvVariable retVar = dfcutil.getDfcIntf().saveSysEnvVar(varPanel._var.getRDN(),newSysVar);
				return retVar;

			} catch (Exception exp) {
				// After an error the loop reopens the same dialog, and the user's entries are
				// kept.
				DetailErrorMsg.showError(dlg, exp);
			}
		}
	}
	
	
	
	public SysEnvVariable  getSysVarFromGui() throws Exception{
		if(!jChk_HasSysVar.isSelected()) {
			return null;
		}

		SysEnvVariable sysVar = null;
		// An existing override is cloned to keep its other fields; only the value is taken from
		// the form.
		if(_sysVar==null) {
			sysVar = new SysEnvVariable();
		}else {
			sysVar = (SysEnvVariable)_sysVar.clone();
		}
		EnvVariable var = getDataFromGui();
		sysVar.setValue(var.getValue());   
		return sysVar;  
		
	}

}
