/*
 * A form edits a resource pool's name and size and is used through two modal dialogs. showData
 * fills the fields from a ResourceMo, or from a new server-created one when given null. It then
 * focuses the name field for a new pool or the size field for an existing one. getDataFrmGui
 * copies the shown object and writes the field values into the copy. The dialogs call it on each
 * confirmation and show the dialog again after errors.
 */
package com.telrito.dfc.gui.eflow;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import modeldef.com.telrito.dfc.mda.ResourceMo;

public class JResPoolPanel extends JPanel {
	public JTextField jTxt_Name;
	public JTextField jTxt_Size;

	public JResPoolPanel() {
		jbInit();
	}

	public void jbInit() {
		int labelSize = 80;
		int txtSize = 160;
		jTxt_Name = new JTextField();
		jTxt_Size = new JTextField();

		jTxt_Name.setPreferredSize(new Dimension(txtSize, 22));
		jTxt_Size.setPreferredSize(new Dimension(txtSize, 22));

		Box mainBox = Box.createVerticalBox();

		mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Name") + " : ", labelSize), MBox.HStrut(5), jTxt_Name, MBox.HStrut(10) }));
		mainBox.add(MBox.VStrut(3));
		mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Pool Size") + " : ", labelSize), MBox.HStrut(5), jTxt_Size, MBox.HStrut(10) }));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}

	ResourceMo _orgMo;
	boolean _isCreate;

	public void showData(ResourceMo rsMo) throws Exception {
		showData(rsMo, 1);
	}

	/**
	 * A null rsMo means create mode: a new object is obtained from the server by class name and
	 * given defaultNewRunSize as its size, and _isCreate records which mode applies.
	 */
	public void showData(ResourceMo rsMo, int defaultNewRunSize) throws Exception {
		if (rsMo == null) {
			rsMo = (ResourceMo) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(ResourceMo.class));
			rsMo.setSize(defaultNewRunSize);
			this._isCreate = true;
		} else {
			this._isCreate = false;
		}
		this._orgMo = rsMo;

		jTxt_Name.setText(rsMo.getName());
		jTxt_Size.setText("" + rsMo.getSize());

		if (_isCreate) {
			// Focusing is deferred and looked up by method name, so selectAndFocusTextCmp must
			// stay public with this name and parameter type.
			GuiUtil.invokeLater(this, "selectAndFocusTextCmp", new Object[] { jTxt_Name });
		} else {
			GuiUtil.invokeLater(this, "selectAndFocusTextCmp", new Object[] { jTxt_Size });
		}
	}

	public void selectAndFocusTextCmp(JTextComponent cmp) {
		// JTextComponent.select clamps the end to the text length, so this selects all the text.
		cmp.select(0, Integer.MAX_VALUE);
		cmp.grabFocus();
	}

	public ResourceMo getDataFrmGui() throws Exception {
		// Works on a clone so _orgMo stays unchanged; showData must run first, otherwise _orgMo is
		// null.
		ResourceMo newQueue = (ResourceMo) _orgMo.clone();
		newQueue.setName(jTxt_Name.getText());
		newQueue.setSize(ToolUtilities.getInteger(jTxt_Size.getText()));
		return newQueue;
	}

	/** 显示新增对话 */
	public static ResourceMo showCreateDialog(Component parent, int concurrence) throws Exception {
		JResPoolPanel panel = new JResPoolPanel();
		panel.showData(null, concurrence);

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), true);
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		// Each time showModel returns true, the field values are read. If that throws, the error
		// is shown and the loop shows the dialog again. Null is returned once showModel returns
		// false.
		while (dlg.showModel(true)) {
			try {
				return panel.getDataFrmGui();
			} catch (Exception exp) {
				DetailErrorMsg.showError(dlg, exp);
			}
		}
		return null;
	}

	/** 显示编辑对话框 */
	public static ResourceMo showDialog(Component parent, ResourceMo rsMo) throws Exception {
		JResPoolPanel panel = new JResPoolPanel();
		panel.showData(rsMo);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), true);
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		while (dlg.showModel(true)) {
			try {
				return panel.getDataFrmGui();
			} catch (Exception exp) {
				DetailErrorMsg.showError(dlg, exp);
			}
		}
		return null;
	}

}
