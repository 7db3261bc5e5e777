/*
 * Lets the user edit an IO configuration as a two-column key/value table. The type combo is filled
 * from the data processor's IO types, and each type change rebuilds the rows from that type's key
 * list, taking values from the last configuration shown (`_orgValue`). For the "db" type a
 * database-type combo and a test button appear, and picking a database type writes the "driver"
 * and "url" rows. `getValue` turns the rows into a new `CmpIOConf`, which both `showEditDialog`
 * and the connection test use.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.dbutil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.component.CmpDataProcessor;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Connection;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class CmpIOConfPanel extends JPanel implements ActionListener {

	/**
	 * Every cell is editable, the key column included, so a user can rename or blank a key and
	 * `getValue` will store it as typed.
	 */
	SortButtonRenderer.SortableModel model = new SortButtonRenderer.SortableModel() {

		public boolean isCellEditable(int row, int col) {
			return true;
		}

	};

	JTable jTable = new JTable(model);

	JComboBox jCmbType = new JComboBox();
	JComboBox jCmb_DBType = new JComboBox();
	JButton jBtn_TestConn = GuiUtil.createButton(dfcutil.getString("Test Connection"), null, this);

	/**
	 * Column indexes into `model`, shared by `setValue` and `getValue`; they must match the order
	 * in which the columns are added in `jbInit`.
	 */
	final int col_key = 0;
	final int col_value = 1;

	public CmpIOConfPanel() {
		jbInit();
	}

	public void jbInit() {

		Box mainBox = Box.createVerticalBox();

		CmpDataProcessor proc = SysPluginMgr.newInstance(CmpDataProcessor.class);
		List<KeyValuePair> allTypes = proc.getAllIOType();
		for (KeyValuePair s : allTypes) {
			jCmbType.addItem(s);
		}

		jCmbType.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// On a type change the database controls are shown only for "db", and the table is
				// rebuilt for the new type's keys. Passing false keeps `showData` from setting the
				// type combo again, which would re-fire this listener.
				String ioType = (String) GuiUtil.getComboValue(jCmbType);
				boolean isDB = ToolUtilities.isStringEqual(ioType, "db");
				jCmb_DBType.setVisible(isDB);
				jBtn_TestConn.setVisible(isDB);
				showData(_orgValue, false);
			}
		});

		for (int i = 0; i < dbutil.s_SupportDBTypes.length; i++) {
			jCmb_DBType.addItem(dbutil.s_SupportDBTypes[i]);
		}
		// An extra "Other" entry follows the supported types. If `dbutil` throws while looking up
		// a chosen type, the catch below blanks "driver" and "url" instead of leaving the previous
		// values.
		jCmb_DBType.addItem("Other");

		jCmb_DBType.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					try {
						String sDBType = (String) e.getItem();
						setValue("driver", dbutil.getDriver(sDBType));
						setValue("url", dbutil.getDefaultUrl(sDBType));

					} catch (Exception exp) {

						setValue("driver", "");
						setValue("url", "");
					}
				}
			}
		});

		mainBox.add(MBox.createHBar(22, new Component[] { new JLabel(dfcutil.getString("Select IO Type") + " : "), jCmbType, MBox.HGlue(), jCmb_DBType, MBox.HStrut(1), jBtn_TestConn }));
		mainBox.add(MBox.VStrut(2));

		model.addColumn(dfcutil.getString("Key"));
		model.addColumn(dfcutil.getString("Value"));

		mainBox.add(new JScrollPane(jTable));

		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}

	/**
	 * Updates the value of the first row whose key matches; if no row matches, a new row is
	 * appended. For example, with rows [driver, url], `setValue("user", "x")` adds a third row.
	 */
	public void setValue(String key, String value) {
		boolean exist = false;
		for (int i = 0; i < model.getRowCount(); i++) {
			String sKey = (String) model.getValueAt(i, col_key);
			if (ToolUtilities.isStringEqual(sKey, key)) {
				model.setValueAt(value, i, col_value);
				exist = true;
				break;
			}
		}

		if (!exist) {
			model.addRow(new Object[] { key, value });
		}
	}

	/**
	 * The configuration last passed to `showData`. A type change reads it again, so values typed
	 * into the table are dropped when the type switches.
	 */
	CmpIOConf _orgValue = null;

	public void showData(CmpIOConf ioConf) {
		showData(ioConf, true);
	}

	public void showData(CmpIOConf ioConf, boolean setType) {
		// This is assigned before the type combo is set, because changing the combo fires the type
		// listener, which refreshes from `_orgValue` and must see the new configuration.
		this._orgValue = ioConf;

		if (setType) {

			if (ioConf != null && !ToolUtilities.isStringEmpty(ioConf.getType())) {
				GuiUtil.setComboSelValue(jCmbType, ioConf.getType());
			}
		}

		// Choosing the database type can fire the item listener, which writes "driver" and "url"
		// rows. The clearing loop below discards those rows, so the stored values win.
		if (ioConf != null) {
			String dbType = dbutil.getDBType(ioConf.getProperty("driver"));
			jCmb_DBType.setSelectedItem(dbType);
		}

		while (model.getRowCount() > 0) {
			model.removeRow(0);
		}

		// The keys come from the processor for whatever type is now selected, not from `ioConf`.
		// Keys held by `ioConf` but not listed for that type are not shown, and listed keys it
		// lacks appear with a null value.
		CmpDataProcessor proc = SysPluginMgr.newInstance(CmpDataProcessor.class);
		String ioType = (String) GuiUtil.getComboValue(jCmbType);
		List<String> items = proc.getIOConfKey(ioType);
		if (items != null) {
			for (String item : items) {
				String v = null;
				if (ioConf != null) {
					v = (String) ioConf.get(item);
				}
				model.addRow(new Object[] { item, v });
			}
		}

		GuiUtil.adjustTableColumnWidth(jTable);
	}

	public CmpIOConf getValue() {
		// An edit still in progress is committed first, or the value being typed would be missed.
		if (jTable.isEditing()) {
			jTable.getCellEditor().stopCellEditing();
		}

		CmpIOConf ioConf = new CmpIOConf();
		ioConf.setType((String) GuiUtil.getComboValue(jCmbType));

		for (int i = 0; i < model.getRowCount(); i++) {
			// Null cells become empty strings, so every row yields a key and value pair even if
			// left blank.
			String key = ToolUtilities.getString(model.getValueAt(i, col_key), "");
			String value = ToolUtilities.getString(model.getValueAt(i, col_value), "");
			ioConf.put(key, value);
		}
		return ioConf;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_TestConn) {
				OnTestConn();
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	/**
	 * Returns null when `mo` is null or the dialog is cancelled. Otherwise it returns a new
	 * configuration built from the table.
	 */
	public static CmpIOConf showEditDialog(DCoreRoot mo) throws Exception {
		if (mo == null) {
			return null;
		}

		Component parent = CNClientUtil.getTopoWindow();

		CmpIOConfPanel panel = new CmpIOConfPanel();
		panel.showData(mo.getFlowIOConfig());

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), false);

		dlg.setTitle(dfcutil.getString("Flow Context"));
		dlg.setPreferredSize(new Dimension(780, 600));
		dlg.pack();
		GuiUtil.centerWindow(dlg);

		// If building the value throws, the error is shown and the dialog opens again. The loop
		// ends only on a result or on cancel.
		while (dlg.showModel()) {
			try {
				return panel.getValue();
			} catch (Exception exp) {
				DetailErrorMsg.showError(parent, dfcutil.getString("Error") + " : " + dfcutil.getString(ToolUtilities.getExceptionMessage(exp, false)), exp);
			}
		}
		return null;
	}

	/**
	 * Tests the table as it stands, including unsaved edits, using its "driver", "url", "user" and
	 * "password" rows. A null connection counts as failure, and every error is reported in a
	 * dialog rather than thrown.
	 */
	public void OnTestConn() {
		try {
			CmpIOConf ioConf = getValue();
			Connection conn = ToolUtilities.connectDB( ioConf.getProperty("driver"), ioConf.getProperty("url"), ioConf.getProperty("user"), ioConf.getProperty("password"));
			if (conn == null) {
				throw new Exception("Retrive connection failed.");
			}
			JOptionPane.showMessageDialog(this, dfcutil.getString("Connection is OK") + "!");
		} catch (Throwable exp) {
			exp.printStackTrace();
			DetailErrorMsg.showError(this, dfcutil.getString("Connection DB failed. Database setting is incorrect."), exp);
		}
	}

}
