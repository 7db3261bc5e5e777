/*
 * Adds a fifth column showing each variable's system value, the only editable column. Editing it
 * shows a button from MyEditor that opens JSysEnvVarModifyPanel for that row's variable and then
 * reloads the table. showEnvData fetches system values for all listed variables in one call keyed
 * by RDN and adds one row per variable through insertRow.
 */
package com.telrito.dfc.gui.env;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

import modeldef.com.telrito.env.EnvVariable;
import modeldef.com.telrito.env.SysEnvVariable;

public class JEnvVarTablePanel_WithSys extends JEnvVarsTablePanel {
	/**
	 * Model index of the system value column, the fifth header entry.
	 */
	final static int i_sysValue = 4;
	public String[] getHeader() {
		String[] _header = { "", dfcutil.getString("Var Name"), dfcutil.getString("Description"), dfcutil.getString("Value"),
				dfcutil.getString("System Env") + "(" + dfcutil.getString("Click to edit") + ")" };
		return _header;
	}

	public boolean isTableCellEditable(int row, int column) {
		// Every other column is read-only; editing this one starts MyEditor.
		if (column == i_sysValue) {
			return true;
		}
		return false;
	}

	class MyEditor extends DefaultCellEditor {
		JButton jbtn_ShowMessage = new JButton(dfcutil.getString("Edit System Variable"),
				GuiResource.getIcon("modify.png"));
		EnvVariable _var = null;

		public MyEditor() {
			// The check box given to the superclass is never returned; getTableCellEditorComponent
			// hands back the button.
			super(new JCheckBox());

			jbtn_ShowMessage.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Ends editing first so the table leaves edit mode before the dialog opens; no
					// cell value is written.
					cancelCellEditing();
					SysEnvVariable sysVar = null;
					// If the lookup fails the error is printed and the dialog opens with a null
					// system variable.
					try {
						sysVar = dfcutil.getDfcIntf().getSysEnvVar(_var.getRDN());
					} catch (Exception exp) {
						exp.printStackTrace();
					}
					JSysEnvVarModifyPanel.showEditDialog(JEnvVarTablePanel_WithSys.this, _env, _var, sysVar);
					refreshData();
				}
			});

		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {

			// Column 0 holds the EnvVariable, stored for the button's action.
			_var = ((EnvVariable) _model.getValueAt(row, 0));
			return jbtn_ShowMessage;
		}
	}

	@Override
	public void jbInit() {
		super.jbInit();
		jTbl_Vars.getColumnModel().getColumn(4).setCellEditor(new MyEditor());
		jTbl_Vars.addMouseMotionListener(new MouseMotionAdapter() {

			public void mouseMoved(MouseEvent e) {
				// rowAtPoint returns -1 below the last row, so the hand cursor shows only over
				// real cells of the system column.
				if (i_sysValue == jTbl_Vars.columnAtPoint(e.getPoint()) && jTbl_Vars.rowAtPoint(e.getPoint()) >= 0) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				} else {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		});
	}

	public void showEnvData(List<EnvVariable> lstVars) {
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}
		// With no environment all controls are disabled and the table is left empty.
		if (_env == null) {
			jBtn_Add.setEnabled(false);
			jBtn_Delete.setEnabled(false);
			jBtn_Modify.setEnabled(false);
			jTxt_Filter.setEnabled(false);
			jTbl_Vars.setEnabled(false);
			return;
		} else {
			jBtn_Add.setEnabled(true);
			jBtn_Delete.setEnabled(true);
			jBtn_Modify.setEnabled(true);
			jTxt_Filter.setEnabled(true);
			jTbl_Vars.setEnabled(true);
		}
		if (ToolUtilities.isCollectionEmpty(lstVars)) {
			return;
		}
		try {

			// The TreeSet drops duplicate RDNs so each is requested once; a variable missing from
			// the returned map gets null and shows " - ".
			Set<String> varRDNs = new TreeSet<String>();
			for (EnvVariable var : lstVars) {
				varRDNs.add(var.getRDN());
			}
			Map<String, SysEnvVariable> mapSysVars = dfcutil.getDfcIntf().getSysEnvVar(varRDNs);

			for (EnvVariable var : lstVars) {
				insertRow(var, mapSysVars.get(var.getRDN()));
			}
			GuiUtil.adjustTableColumnWidth(jTbl_Vars, 150);
			_model.sortColumn(0, 1);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public void insertRow(EnvVariable var, SysEnvVariable sysVar) {
		String sValue = "";
		if (var != null) {
			sValue = var.getValueText();
		}
		// " - " also stays when getValueText throws.
		String sSysVar = " - ";
		try {
			if (sysVar != null) {
				sSysVar = sysVar.getValueText(var);
			}

		} catch (Exception exp) {
			exp.printStackTrace();
		}
		// Functions get "( ... )" after the name, e.g. a function f shows as "f( ... )".
		_model.addRow(
				new Object[] { var, var.getName() + (var.isFunction() ? "( ... )" : ""), var.getDesc(), sValue,
						sSysVar });
	}
}
