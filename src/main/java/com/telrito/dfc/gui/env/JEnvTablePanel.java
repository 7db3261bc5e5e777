/*
 * Lists environments as a one-column table of EnvMO objects under a toolbar with create and delete
 * buttons. refreshData clears the table and reloads the children of the environment root through
 * dfcutil.getDfcIntf(). Both button handlers call it after their server call, whether that call
 * succeeded or failed.
 */
package com.telrito.dfc.gui.env;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.env.EnvMO;

public class JEnvTablePanel extends DFCBaseDockView implements ActionListener {

	SortButtonRenderer.SortableModel tmodel = new SortButtonRenderer.SortableModel();
	public JTable jTbl_MO = new JTable(tmodel);

	public JToolBar jBox_Toolbar;
	public JButton jBtn_Add = GuiUtil.createToolButton(
			"add.gif",
			dfcutil.getString("New Environment"), this);
	public JButton jBtn_Delete = GuiUtil.createToolButton(
			"remove.png", dfcutil.getString("Delete"),
			this);

	/**
	 * Cells hold the EnvMO itself, so the text comes from getName; any other value keeps the
	 * default rendering.
	 */
	class MyRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			if (value == null || !(value instanceof EnvMO)) {
				return this;
			}
			setText(((EnvMO) value).getName());
			return this;
		}
	}

	public JEnvTablePanel() {
		jbInit();
		refreshData();
	}

	public void jbInit() {
		Box mainBox = MBox.createVerticalBox();
		jBox_Toolbar = MBox.createToolBar(22, jBtn_Add, MBox.HStrut(1),
				jBtn_Delete, MBox.HGlue());
		mainBox.add(jBox_Toolbar);

		// A single unnamed column with the header removed below, so only names are shown.
		tmodel.addColumn("");

		jTbl_MO.setTableHeader(null);
		jTbl_MO.getColumnModel().getColumn(0).setCellRenderer(new MyRenderer());

		mainBox.add(new JScrollPane(jTbl_MO));

		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}

	public ManagedData getEnvRoot() throws Exception {
		return dfcutil.getDfcIntf().getEnvRoot();
	}

	public void refreshData() {
		// Clearing first means a failed load leaves an empty list or only the rows added before
		// the failure; each child is cast to EnvMO, and errors are only printed.
		while (tmodel.getRowCount() > 0) {
			tmodel.removeRow(0);
		}
		try {
			ManagedData rootMo = getEnvRoot();
			List<ManagedData> lstMos = dfcutil.getDfcIntf()
					.getChildMos(rootMo.getRDN());
			for (ManagedData mo : lstMos) {
				EnvMO envMo = (EnvMO) mo;
				tmodel.addRow(new Object[] { envMo });
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public EnvMO getSelectEnv() {
		int iRow = jTbl_MO.getSelectedRow();
		if (iRow < 0) {
			return null;
		}
		return (EnvMO) jTbl_MO.getValueAt(iRow, 0);
	}

	public void OnBtnCreate() {
		// The dialog starts with "env" filled in; cancelling returns null, which counts as empty
		// and ends here.
		String sNewName = JOptionPane.showInputDialog(JEnvTablePanel.this,
				dfcutil.getString("Input name of environment"), "env");
		if (ToolUtilities.isStringEmpty(sNewName)) {
			return;
		}
		try {
			// The entered name is passed as both arguments.
			dfcutil.getDfcIntf().createEnv(sNewName, sNewName);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
			return;
		} finally {
			// Runs on success and after the error dialog alike, so the list reflects the server
			// state either way.
			refreshData();
		}
	}

	public void OnBtnDelete() {
		ManagedData oldsel = getSelectEnv();
		if (oldsel == null) {
			return;
		}
		// 0 is the yes answer; no, or closing the dialog, cancels the delete.
		if (0 != JOptionPane
				.showConfirmDialog(
						this,
						dfcutil.getString("Are you sure want to delete all selected items") + "?\n"
								+ dfcutil.getString("This is a dangerous operation")
								+ " ! ! !",
						dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE)) {
			return;
		}
		try {
			// Only the row given by getSelectedRow is deleted, by name.
			dfcutil.getDfcIntf().removeEnv(oldsel.getName());
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
			return;
		} finally {
			refreshData();
		}
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Add) {
				OnBtnCreate();
			} else if (e.getSource() == jBtn_Delete) {
				OnBtnDelete();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

}
