/*
 * Shows, in a read-only text field, the GUID of a source MO whose RDN is the control's value, next
 * to a button that opens that MO. showValue stores the value as a string, resolves the GUID and
 * enables the button only when that lookup succeeds. getValue hands back the stored string
 * unchanged, and the jump action looks the MO up again from it.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiResource;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class UC_TemplateMO extends UC_BasePanel implements ActionListener{

	JTextField jTxt_SourceGUID = new JTextField();
	JButton jBtn_Jump = new JButton("  "+dfcutil.getString("Jump To Template"), GuiResource.getIcon("redo_16.png"));
	
	public UC_TemplateMO(){
		jTxt_SourceGUID.setEditable(false);
		
		jBtn_Jump.addActionListener(this);
		
		setLayout(new GridLayout(1, 1));
		add(MBox.createHBar(22, new Component[]{jTxt_SourceGUID,jBtn_Jump}));
	}
	@Override
	public JComponent getComponent() {
		return this;
	}

	/**
	 * Left empty, so the field stays read-only whatever editability is requested.
	 */
	@Override
	public void setModifyEnable(boolean blEditable) {
	}
	
	String _value = null;
	@Override
	public void showValue(Object value) {
		try {
			_value = ToolUtilities.getString(value,null);
		} catch (Throwable err) {
			_value = null;
		}
		
		// Field and button are reset before the lookup so an empty RDN or a failed lookup leaves
		// them blank and disabled.
		jTxt_SourceGUID.setText("");
		jBtn_Jump.setEnabled(false);
		
		String srcMoRdn = getSrcMoRDN();
		if(!ToolUtilities.isStringEmpty(srcMoRdn)){
			try {
				String srcGUID = dfcutil.getDfcIntf().getGUID(srcMoRdn);
				jTxt_SourceGUID.setText(srcGUID);
				jBtn_Jump.setEnabled(true);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		
		
	}
	
	public String getSrcMoRDN(){
		try {
			return _value;
		} catch (Throwable err) {
		}
		return null;
	}

	@Override
	public Object getValue() {
		return _value;
	}

	@Override
	public void startEdit() {
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==jBtn_Jump){
			OnBtnJump();
		}
	}
	
	public void OnBtnJump(){
		String srcMo =getSrcMoRDN();
		if(ToolUtilities.isStringEmpty(srcMo)){return;}
		// Lookup or open failures are shown in an error dialog over this panel rather than only
		// printed.
		try {
			SvGuiUtil.openPSM(dfcutil.getDfcIntf().getMo(srcMo));
		} catch (Exception exp) {
			DetailErrorMsg.showError(UC_TemplateMO.this, exp);
		}
	}
	
	
}
