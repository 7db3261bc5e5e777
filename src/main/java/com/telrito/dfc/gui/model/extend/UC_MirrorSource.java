/*
 * A read-only control that shows the GUID of the source model a mirror model's value points to,
 * with a button that opens that source. showValue treats the value as the source RDN and resolves
 * it to a GUID, enabling the jump button only when that succeeds. OnBtnJump loads the model by the
 * same RDN and opens it.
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

/***
 * 用于显示镜像模型的指向的源模型的GUOID，并跳转到源模型
 */
public class UC_MirrorSource extends UC_BasePanel implements ActionListener {
	JTextField jTxt_SourceGUID = new JTextField();
	JButton jBtn_Jump = new JButton("  " + dfcutil.getString("Jump To Source"), GuiResource.getIcon("redo_16.png"));

	public UC_MirrorSource() {
		jTxt_SourceGUID.setEditable(false);
		jBtn_Jump.addActionListener(this);
		setLayout(new GridLayout(1, 1));
		add(MBox.createHBar(22, jTxt_SourceGUID, jBtn_Jump));
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void setModifyEnable(boolean blEditable) {
		// Value MUST be readonly.
	}

	String _value = null;

	@Override
	public void showValue(Object value) {
		try {
			// A value that cannot be read as a string leaves _value null, which is treated like an
			// empty value below.
			_value = ToolUtilities.getString(value, null);
		} catch (Throwable err) {
			_value = null;
		}
		// The field is cleared and the button disabled first, so an empty value or a failed lookup
		// never leaves the previous GUID showing.
		jTxt_SourceGUID.setText("");
		jBtn_Jump.setEnabled(false);
		String srcMoRdn = getSrcMoRDN();
		if (!ToolUtilities.isStringEmpty(srcMoRdn)) {
			try {
				String srcGUID = dfcutil.getDfcIntf().getGUID(srcMoRdn);

				jTxt_SourceGUID.setText(srcGUID);
				jBtn_Jump.setEnabled(true);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	public String getSrcMoRDN() {
		try {
			return _value;
		} catch (Throwable err) {
			return null;
		}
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
		if (e.getSource() == jBtn_Jump) {// open source mo.
			OnBtnJump();
		}
	}

	public void OnBtnJump() {
		String srcMo = getSrcMoRDN();
		// With no source RDN there is nothing to open, so nothing happens.
		if(ToolUtilities.isStringEmpty(srcMo))
			return;
		try {
			SvGuiUtil.openPSM(dfcutil.getDfcIntf().getMo(srcMo));
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

}
