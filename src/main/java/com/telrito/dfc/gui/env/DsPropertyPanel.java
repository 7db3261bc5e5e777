/*
 * Edits a data source's user properties as a two-column key/value table. showData loads the data
 * source's user map into the rows. getValue reads every row back into a new JsonMap.
 * showEditDialog wraps the panel in a dialog and returns that map, or null. Row edits reach
 * fireChanged through a model listener. showData detaches that listener while it rebuilds the
 * rows.
 */
package com.telrito.dfc.gui.env;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.DBDataSourceIntf;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class DsPropertyPanel extends JPanel implements ActionListener {

	/**
	 * Every cell is editable, so users can change both keys and values in place.
	 */
	SortButtonRenderer.SortableModel model = new SortButtonRenderer.SortableModel() {

		@Override
		public boolean isCellEditable(int row, int column) {
			return true;
		}
	};
	JTable jTable = new JTable(this.model);
	public JButton jBtn_Add = GuiUtil.createToolButton("add.gif",
			dfcutil.getString("New"), this);
	public JButton jBtn_Delete = GuiUtil.createToolButton("remove.png",
			dfcutil.getString("Delete"), this);

	public DsPropertyPanel() {
		this.jbInit();
	}

	public void jbInit() {
		Box mainBox = Box.createVerticalBox();
		Box boxCtx = Box.createVerticalBox();
		boxCtx.add(MBox.createHBar(22, new Component[] { this.jBtn_Add, this.jBtn_Delete, MBox
				.HGlue() }));

		this.model.addColumn(dfcutil.getString("Key"));
		this.model.addColumn(dfcutil.getString("Value"));

		try {
			SortButtonRenderer.setHeader(this.jTable);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		JScrollPane jScrTable = new JScrollPane(this.jTable);
		boxCtx.add(jScrTable);

		boxCtx.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Additional Property")));
		mainBox.add(boxCtx);

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
	}

	/**
	 * Forwards every model change to fireChanged; showData removes it while it fills the table and
	 * adds it back afterwards.
	 */
	TableModelListener tableChangeLsnr = new TableModelListener() {

		@Override
		public void tableChanged(TableModelEvent e) {
			DsPropertyPanel.this.fireChanged();
		}
	};

	public void fireChanged() {
	}

	public void showData(DBDataSourceIntf ds) {

		// Detaching first keeps the row removals and inserts below from reaching fireChanged as if
		// the user had edited them.
		this.model.removeTableModelListener(this.tableChangeLsnr);
		JsonMap usrProp = ds == null ? null : ds.getUserMap();

		while (this.model.getRowCount() > 0) {
			this.model.removeRow(0);
		}
		// A null data source or a null user map leaves the table empty and returns before the
		// listener is attached again.
		if (usrProp == null) {
			return;
		}

		for (Map.Entry<String, String> ent : usrProp.entrySet()) {
			this.model.addRow(new Object[] { ent.getKey(), ent.getValue() });
		}
		GuiUtil.adjustTableColumnWidth(this.jTable);
		this.model.addTableModelListener(this.tableChangeLsnr);
	}

	/**
	 * 获取更改后的值
	 */
	public JsonMap getValue() {
		// Commits a cell that is still being typed, so its text is part of the result rather than
		// lost.
		if (this.jTable.isEditing()) {
			this.jTable.getCellEditor().stopCellEditing();
		}
		JsonMap map = new JsonMap();

		// Blank cells are read with an empty-string fallback, so a row with no key or value still
		// yields an entry.
		for (int i = 0; i < this.model.getRowCount(); i++) {
			String key = ToolUtilities.getString(this.model.getValueAt(i, 0),
					"");
			String value = ToolUtilities.getString(this.model.getValueAt(i, 1),
					"");
			map.put(key, value);
		}
		return map;
	}

	public void OnBtnAdd() {
		// Appends a row with no key or value for the user to fill in.
		this.model.addRow((Object[]) null);
	}

	public void OnBtnDelete() {

		int[] iRows = this.jTable.getSelectedRows();
		if (iRows == null || iRows.length <= 0)
			return;

		// Rows are removed from the highest index down, so each removal leaves the lower indices
		// valid; with rows 1 and 3 selected, removing 1 first would shift the old row 3 to index
		// 2.
		for (int i = iRows.length - 1; i >= 0; i--) {
			this.model.removeRow(iRows[i]);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == this.jBtn_Add) {
				this.OnBtnAdd();
			} else if (e.getSource() == this.jBtn_Delete) {
				this.OnBtnDelete();
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	public static JsonMap showEditDialog(DBDataSourceIntf ds) throws Exception {
		if (ds == null)
			return null;
		Component parent = CNClientUtil.getTopoWindow();
		DsPropertyPanel panel = new DsPropertyPanel();
		panel.showData(ds);

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent,
				dfcutil.getInstance(), false);
		dlg.setTitle(dfcutil.getString("Flow Context"));
		dlg.setPreferredSize(new Dimension(780, 600));
		dlg.pack();
		GuiUtil.centerWindow(dlg);

		// Each true result from showModel returns the edited map; if reading the map throws, the
		// error is shown and the dialog opens again; a false result returns null.
		while (dlg.showModel()) {
			try {
				return panel.getValue();
			} catch (Exception exp) {
				DetailErrorMsg.showError(parent,
						dfcutil.getString("Error") + " : "
								+ dfcutil.getString(ToolUtilities.getExceptionMessage(exp, false)), exp);
			}
		}
		return null;

	}
}
