/*
 * Edits a DFP's flow context as a two-column key/value table. showEditDialog fills the panel with
 * showData and shows a modal dialog. On confirm it returns the rows as a JsonMap from getValue. It
 * returns null on cancel or when no DFP is given.
 */
package com.telrito.dfc.gui.DflowPattern;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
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

import modeldef.com.telrito.dfc.mda.DFP;

public class DfpContextPanel extends JPanel implements ActionListener  {

	SortButtonRenderer.SortableModel model = new SortButtonRenderer.SortableModel() {
		public boolean isCellEditable(int row, int column) {
			// Every cell can be edited, keys included.
			return true;
		}
	};
	JTable jTable = new JTable(model);
	public JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("New"), this);
	public JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"), this);
	public DfpContextPanel() {
		jbInit();
	}
	public void jbInit() {
		Box mainBox = Box.createVerticalBox();
		Box boxCtx = Box.createVerticalBox();
		boxCtx.add(MBox.createHBar(22, new Component[] { jBtn_Add, jBtn_Delete, MBox.HGlue() }));
		model.addColumn(dfcutil.getString("Key"));
		model.addColumn(dfcutil.getString("Value"));
		try {
			// A failure here is only logged, and the table keeps working without sorting.
			SortButtonRenderer.setHeader(jTable); // 使表头带有排序功能
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		JScrollPane jScrTable=new JScrollPane(jTable);
		boxCtx.add(jScrTable);
		boxCtx.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Context Param")));
		mainBox.add(boxCtx);
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
	}
	public void showData(DFP dfp) {
		JsonMap flowCtx = dfp.getFlowContext();
		// Removes the existing rows from the top, so showing a new DFP replaces the old data.
		while (model.getRowCount() > 0)
			model.removeRow(0);
		if (flowCtx == null)
			return;
		for (Map.Entry<String, String> ent : flowCtx.entrySet()) {
			model.addRow(new Object[] { ent.getKey(), ent.getValue() });
		}
		GuiUtil.adjustTableColumnWidth(jTable);
	}
	public JsonMap getValue() {
		// Commits a cell that is still being edited, so the text the user typed is included.
		if (jTable.isEditing())
			jTable.getCellEditor().stopCellEditing();
		JsonMap map = new JsonMap();
		for (int i = 0; i < model.getRowCount(); i++) {
			// Null cells become empty strings, so a blank new row gives key "" with value "".
			String key = ToolUtilities.getString(model.getValueAt(i, 0), "");
			String value = ToolUtilities.getString(model.getValueAt(i, 1), "");
			map.put(key, value);
		}
		return map;
	}
	public void OnBtnAdd() {
		// Adds an empty row for the user to fill in.
		model.addRow((Object[]) null);
	}
	public void OnBtnDelete() {
		int[] iRows = jTable.getSelectedRows();
		if (iRows == null || iRows.length <= 0)
		{
			return;
		}
		// Deletes from the highest index down, so removed rows do not shift the ones still to
		// delete. Example: selecting rows 1 and 3 removes row 3, then row 1.
		for (int i = iRows.length - 1; i >= 0; i--) {
			model.removeRow(iRows[i]);
		}
	}

	@Override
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


	public static JsonMap showEditDialog(DFP dfp) throws Exception{
		if(dfp==null)
			return null;
		Component parent= CNClientUtil.getTopoWindow();
		final DfpContextPanel panel = new DfpContextPanel();
		panel.showData(dfp);
		GuiUtil.JSimpleDialog dlg=GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), false);
		dlg.setTitle(dfcutil.getString("Flow Context"));
		dlg.setPreferredSize(new Dimension(780, 600));
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		// On confirm it returns the edited map. If reading it throws, the error is shown and the
		// dialog opens again. Cancel leaves the loop and returns null.
		while(dlg.showModel()){
			try {
				return panel.getValue();
			} catch (Exception exp) {
				DetailErrorMsg.showError(parent, dfcutil.getString("Error")+" : "+dfcutil.getString(ToolUtilities.getExceptionMessage(exp, false)), exp);
			}
		}
		return null;		
	}

	
}
