/*
 * Edits the key/value pairs of an EnvProperty in a two-column editable table with add and delete
 * buttons. showData copies the property's map into the table, skipping keys that isRowVisible
 * rejects. getValue builds a new property from the hidden entries of the property last shown plus
 * every table row. Table edits reach fireChanged through a listener that showData detaches while
 * reloading rows. showEditDialog puts the panel in a modal dialog and returns the edited property
 * or null.
 */
package com.telrito.dfc.gui.env;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.env.EnvProperty;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class JEnvPropertyPanel extends JPanel implements ActionListener {

	/**
	 * Every cell is editable, the key column included, so a user can rename keys as well as change
	 * values.
	 */
	SortButtonRenderer.SortableModel model = new SortButtonRenderer.SortableModel() {
		public boolean isCellEditable(int row, int column) {
			return true;
		}
	};
	JTable jTable = new JTable(model);
	public JButton jBtn_Add = GuiUtil.createToolButton(
			"add.gif", dfcutil.getString("New"), this);
	public JButton jBtn_Delete = GuiUtil.createToolButton(
			"remove.png", dfcutil.getString("Delete"),
			this);

	public JEnvPropertyPanel() {
		jbInit();
	}

	public void jbInit() {

		Box mainBox = Box.createVerticalBox();

		Box boxCtx = Box.createVerticalBox();
		boxCtx.add(MBox.createHBar(22, jBtn_Add, jBtn_Delete, MBox.HGlue()));

		model.addColumn(dfcutil.getString("Key"));
		model.addColumn(dfcutil.getString("Value"));
		try {
			SortButtonRenderer.setHeader(jTable);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		JScrollPane jScrTable = new JScrollPane(jTable);
		boxCtx.add(jScrTable);

		mainBox.add(boxCtx);

		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}

	/**
	 * Passes every model change to fireChanged, which does nothing here and is overridden by
	 * embedding panels to learn of edits.
	 */
	TableModelListener tableChangeLsnr = new TableModelListener() {
		public void tableChanged(TableModelEvent e) {
			fireChanged();
		}
	};

	public void fireChanged() {
	}

	/**
	 * Kept so that getValue can copy back the entries hidden from the table.
	 */
	EnvProperty _orgProp = null;

	public void showData(EnvProperty prop) {
		_orgProp = prop;
		// Detached so that clearing and refilling rows does not call fireChanged once per row.
		model.removeTableModelListener(tableChangeLsnr);

		JsonMap usrProp = prop == null ? null : prop.getProperty();
		while (model.getRowCount() > 0) {
			model.removeRow(0);
		}
		// With a null property or map the table stays empty and this early return leaves the
		// listener detached.
		if (usrProp == null) {
			return;
		}
		for (Map.Entry<String, String> ent : usrProp.entrySet()) {
			// Rows skipped here are not in the model; getValue copies them back from the
			// original property.
			if (!isRowVisible(ent.getKey())) {
				continue;
			}
			model.addRow(new Object[] { ent.getKey(), ent.getValue() });
		}
		GuiUtil.adjustTableColumnWidth(jTable);
		model.addTableModelListener(tableChangeLsnr);
	}

	/**
	 * Outside debug mode only KEY_THIS_CLASS is hidden; overrides hide more keys and fall back to
	 * this check.
	 */
	public boolean isRowVisible(String key) {
		if (!ToolUtilities.isDebug()) {
			if (ToolUtilities.isStringEqual(key,
					"KEY_THIS_CLASS")) {
				return false;
			}

		}
		return true;
	}

	public EnvProperty getValue() throws Exception {
		// Commits a cell still being typed into, so its text is in the model before the rows are
		// read.
		if (jTable.isEditing()) {
			jTable.getCellEditor().stopCellEditing();
		}
		JsonMap map = new JsonMap();
		JsonMap orgMap = _orgProp == null ? null : _orgProp.getProperty();
		// Hidden entries go in first and table rows after, so a row with the same key overwrites
		// them; among rows the last wins, e.g. rows (a,1) and (a,2) give a=2.
		if (orgMap != null) {
			for (Map.Entry<String, String> ent : orgMap.entrySet()) {
				if (!isRowVisible(ent.getKey())) {
					map.put(ent.getKey(), ent.getValue());
				}
			}
		}
		for (int i = 0; i < model.getRowCount(); i++) {
			String key = ToolUtilities.getString(model.getValueAt(i, 0), "");
			String value = ToolUtilities.getString(model.getValueAt(i, 1), "");
			map.put(key, value);
		}
		return EnvProperty.loadJson(map);
	}

	public void OnBtnAdd() {
		// The new row has null cells, which getValue saves as an empty key with an empty value.
		model.addRow((Object[]) null);
	}

	public void OnBtnDelete() {
		int[] iRows = jTable.getSelectedRows();
		if (iRows == null || iRows.length <= 0) {
			return;
		}
		// Removes from the highest index down so earlier removals do not shift later ones; for
		// selected rows 1 and 3, removing 1 first would move the old row 3 to index 2.
		for (int i = iRows.length - 1; i >= 0; i--) {
			model.removeRow(iRows[i]);
		}
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Add) {
				OnBtnAdd();
			} else if (e.getSource() == jBtn_Delete) {
				OnBtnDelete();
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	public static EnvProperty showEditDialog(EnvProperty prop) throws Exception {
		// A null property returns null without showing a dialog.
		if (prop == null) {
			return null;
		}
		Component parent = CNClientUtil.getTopoWindow();
		JEnvPropertyPanel panel = new JEnvPropertyPanel();
		panel.showData(prop);

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent,
				dfcutil.getInstance(), false);
		dlg.setTitle(dfcutil.getString("Property"));
		dlg.setPreferredSize(new Dimension(780, 600));
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		// Each time showModel returns true the values are read; if getValue throws, the error is
		// shown and the dialog opens again so the input can be corrected.
		while (dlg.showModel()) {
			try {
				return panel.getValue();
			} catch (Exception exp) {
				DetailErrorMsg.showError(parent,
						dfcutil.getString("Error") + " : " + dfcutil.getString(ToolUtilities.getExceptionMessage(exp, false)),
						exp);
			}
		}
		return null;
	}
}
