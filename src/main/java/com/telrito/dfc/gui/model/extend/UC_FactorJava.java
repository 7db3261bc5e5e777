/*
 * Edits an attribute whose value is Java source text, shown as a label with the attribute name and
 * an edit button. OnBtnEdit opens a PsmJavaPanel in a modal dialog; on OK it stores the panel's
 * code as the value and notifies the attribute panel. The dialog size is remembered in statics
 * shared by all instances.
 */
package com.telrito.dfc.gui.model.extend;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.gui.PsmFlow.PsmJavaPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class UC_FactorJava extends UC_BasePanel {
	static boolean blShowChangeRTTypeWarning = true;

	public JTextField jTxt_Desc = new JTextField();

	public JLabel jLab_ClassName = new JLabel(GuiResource.getIcon("dev/java.png"));

	public JButton jBtn_Edit = new JButton("  " + dfcutil.getString("Edit") + "...", GuiResource.getIcon("modify.png"));

	public UC_FactorJava() {
		jbInit();
	}

	@Override
	public JComponent getComponent() {
		// Throws for attributes that are not customer extensions; OnBtnEdit also calls this to get
		// the dialog owner, so the check runs each time the editor opens.
		if (!_attr.isCustomerExtension())
			throw new RuntimeException("This attribute is not a customized type");
		jTxt_Desc.setText(dfcutil.getString(PIMBase.getExtTypeDesc(_attr.getCustomerExtension())));
		return hBox;
	}

	String _currValue = null;

	@Override
	public Object getValue() {
		return _currValue;
	}

	/***
	 * 设置是否为只读模式
	 */
	@Override
	public void setModifyEnable(boolean blEditable) {// 设置是否可修改
		jBtn_Edit.setEnabled(blEditable);
	}

	/***
	 * 显示值的前端界面
	 */
	@Override
	public void showValue(Object value) {// 显示值的前端界面
		// The label shows the attribute name, not anything taken from the code; the value is kept
		// only as a string.
		_currValue = (String) value;
		jLab_ClassName.setText(getMoAttribute().getName());
	}

	JToolBar hBox = null;

	public void jbInit() {
		// The glue pushes the edit button to the right end of the toolbar.
		hBox = MBox.createToolBar(22, jLab_ClassName, MBox.HGlue(), jBtn_Edit);

		jTxt_Desc.setEditable(false);
		jTxt_Desc.setMaximumSize(new Dimension(80, 22));
		jTxt_Desc.setPreferredSize(new Dimension(80, 22));

		jBtn_Edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnEdit();
			}
		});
	}

	static int iWidth = 860, iHeight = 600;

	// 底部编辑框按钮点击事件
	public boolean OnBtnEdit() {
		try {
			// The panel is created through GuiPluginMgr with the attribute panel as its argument,
			// then loaded with the attribute and the current code.
			PsmJavaPanel panel = GuiPluginMgr.newInstance(com.telrito.dfc.gui.PsmFlow.PsmJavaPanel.class, getMoAttrPanel());
			panel.showData(getMoAttribute(), (String) getValue());
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, getComponent(), dfcutil.getInstance(), false);
			dlg.setTitle(dfcutil.getString("Edit Factor") + " : " + _attr.getNameText());
			dlg.setPreferredSize(new Dimension(iWidth, iHeight));
			dlg.getOkButton().setVisible(dfcutil.isNormalWritable());
			// If reading the code fails, the error is shown and the dialog reopens; only a cancel
			// leaves the loop, returning false.
			for (;;) {
				boolean blOK = dlg.showModel();
				// A positive size is stored for the next dialog; a zero or negative size keeps the
				// earlier values, starting at 860 by 600.
				if (dlg.getWidth() > 0 && dlg.getHeight() > 0) {
					iWidth = dlg.getWidth();
					iHeight = dlg.getHeight();
				}
				if (!blOK)
					break;
				try {
					String code = panel.getCode();
					_currValue = code;
					// Notification follows the update, so getValue already returns the new code.
					getMoAttrPanel().fireChangedNotify((MoBaseUserCtrl) this);
					return true;
				} catch (Exception exp) {
					DetailErrorMsg.showError(GuiUtil.getWindowForComponent(UC_FactorJava.this), exp);
				}
			}
			return false;
		} catch (Exception exp) {
			exp.printStackTrace();
			return false;
		}
	}

	@Override
	public void startEdit() {
		OnBtnEdit();
	}
}
