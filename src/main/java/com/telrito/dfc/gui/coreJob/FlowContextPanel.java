/*
 * Shows a flow's context parameters as an editable key/value table and, below a checkbox, its
 * component IO config, then reads both back. showData fills the table and the config panel from a
 * DCoreRoot. getValue and getIOConfig turn the current UI state back into a JsonMap and a
 * CmpIOConf. The Add and Delete buttons go through actionPerformed to add blank rows or remove
 * selected ones. showEditDialog ties these together: it builds a panel, loads the flow, shows a
 * dialog and returns the edited pair.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class FlowContextPanel extends JPanel implements ActionListener {
	/**
	 * Every cell is editable, so keys and values can both be typed in place.
	 */
	SortButtonRenderer.SortableModel model = new SortButtonRenderer.SortableModel() {
		@Override
		public boolean isCellEditable(int row, int column) {
			return true;
		};
	};
	JTable jTable = new JTable(model);

	/**
	 * Both buttons register this panel as their listener, and actionPerformed tells them apart by
	 * event source.
	 */
	public JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("New"), this);
	public JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"), this);

	JCheckBox jChkEnableIOConf = new JCheckBox(dfcutil.getString("Enable Flow IO Config"), true);
	CmpIOConfPanel jCmpIOConf = new CmpIOConfPanel();

	public FlowContextPanel() {
		jbInit();
	}

	public void jbInit() {
		Box mainBox = Box.createVerticalBox();

		Box boxCtx = Box.createVerticalBox();
		boxCtx.add(MBox.createHBar(22, new Component[] { jBtn_Add, jBtn_Delete, MBox.HGlue() }));

		model.addColumn(dfcutil.getString("Key"));
		model.addColumn(dfcutil.getString("Value"));
		try {
			SortButtonRenderer.setHeader(jTable);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		JScrollPane jScrTable = new JScrollPane(jTable);

		boxCtx.add(jScrTable);
		boxCtx.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Context Param")));
		mainBox.add(boxCtx);

		jCmpIOConf.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Component IO Config")));
		mainBox.add(MBox.createHBar(22, new Component[] { jChkEnableIOConf, MBox.HGlue() }));
		mainBox.add(jCmpIOConf);
		// Ticking the box only shows or hides the config panel, which keeps its contents either
		// way; getIOConfig reads the box to decide whether those contents are returned.
		jChkEnableIOConf.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jCmpIOConf.setVisible(jChkEnableIOConf.isSelected());
			}
		});
		// Starts with the box unticked and the IO config hidden until showData finds a config.
		enableIOConf(false);

		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}

	public void showData(DCoreRoot flow) {
		JsonMap flowCtx = flow.getFlowContext();
		// Clear rows left by an earlier showData call. If the flow has no context, the table stays
		// empty and the IO config is still read.
		while (model.getRowCount() > 0) {
			model.removeRow(0);
		}
		if (flowCtx != null) {
			for (Map.Entry<String, String> ent : flowCtx.entrySet()) {
				model.addRow(new Object[] { ent.getKey(), ent.getValue() });
			}
		}
		GuiUtil.adjustTableColumnWidth(jTable);

		// A failed read is passed on to the caller, so the panel is never shown with the box
		// unchecked in place of an IO config it could not read.
		CmpIOConf ioConf = null;
		try {
			ioConf = flow.getFlowIOConfig();
		} catch (IOException exp) {
			throw new RuntimeException(exp);
		}
		jCmpIOConf.showData(ioConf);
		// A flow without an IO config leaves the box unticked, so a later getIOConfig returns null
		// unless the user ticks it.
		enableIOConf(ioConf != null);

	}

	public void enableIOConf(boolean enable) {
		jChkEnableIOConf.setSelected(enable);
		jCmpIOConf.setVisible(enable);
	}

	public JsonMap getValue() {
		// Commits a cell that is still being edited, so its typed text is in the model before the
		// rows are read.
		if (jTable.isEditing()) {
			jTable.getCellEditor().stopCellEditing();
		}

		JsonMap map = new JsonMap();
		// Rows are read in model order, and every row produces a put, including blank rows added
		// by Add and never filled.
		for (int i = 0; i < model.getRowCount(); i++) {
			String key = ToolUtilities.getString(model.getValueAt(i, 0), "");
			String value = ToolUtilities.getString(model.getValueAt(i, 1), "");
			map.put(key, value);
		}
		return map;
	}

	public CmpIOConf getIOConfig() {
		// An unticked box means no IO config at all, not an empty one.
		if (!this.jChkEnableIOConf.isSelected()) {
			return null;
		}
		return jCmpIOConf.getValue();
	}

	public void OnBtnAdd() {
		// Appends one blank row for the user to fill.
		this.model.addRow((Object[]) null);
	}

	public void OnBtnDelete() {
		int[] iRows = jTable.getSelectedRows();
		if (iRows == null || iRows.length <= 0) {
			return;
		}

		// Selected indices come in ascending order, so deleting from the last one keeps the
		// earlier indices valid. With rows 1 and 3 selected, row 3 goes first; removing row 1
		// first would shift the old row 3 to index 2.
		for (int i = iRows.length - 1; i >= 0; i--) {
			model.removeRow(iRows[i]);
		}
	}

	public void actionPerformed(ActionEvent e) {
		// Any failure in a button handler is shown in an error dialog instead of escaping the
		// event handler.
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

	public static Pair<JsonMap, CmpIOConf> showEditDialog(DCoreRoot mo) throws Exception {
		// No flow means no dialog and a null result.
		if (mo == null)
			return null;

		Component parent = CNClientUtil.getTopoWindow();
		FlowContextPanel panel = new FlowContextPanel();
		panel.showData(mo);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), false);
		dlg.setTitle(dfcutil.getString("Flow Context"));
		dlg.setPreferredSize(new Dimension(780, 600));
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		// The loop repeats only when building the result throws: the error is shown and the dialog
		// opens again. Once showModel returns false, the method returns null.
		while (dlg.showModel()) {
			try {
				return new Pair<JsonMap, CmpIOConf>(panel.getValue(), panel.getIOConfig());
			} catch (Exception exp) {
				DetailErrorMsg.showError(parent,
						dfcutil.getString("Error") + " : " + dfcutil.getString(ToolUtilities.getExceptionMessage(exp, false)), exp);
			}
		}
		return null;
	}
}
