/*
 * Shows a map of extra string properties as an editable two-column key/value table with add and
 * delete buttons. showData loads a map into the model with the change listener detached, then
 * re-attaches it so later edits reach fireChanged. getDataFromGui reads the rows back into a new
 * map.
 */
package com.telrito.dfc.gui.sshAgent;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class AgentPropertyPanel extends JPanel implements ActionListener {
	/**
	 * Every cell, keys included, can be edited in place.
	 */
	SortButtonRenderer.SortableModel model = new SortButtonRenderer.SortableModel() {
		public boolean isCellEditable(int row, int column) {
			return true;
		}
	};

	JTable jTable = new JTable(model);
	public JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("New"),this);
	public JButton jBtn_Delete =  GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"), this);
	public AgentPropertyPanel(){
		jbInit();
	}
	
	
	public void jbInit() {
		Box mainBox = Box.createVerticalBox();
		
		Box boxCtx =  Box.createVerticalBox();
		boxCtx.add(MBox.createHBar(22, jBtn_Add,jBtn_Delete,MBox.HGlue()));
		
		model.addColumn(dfcutil.getString("Key"));
		model.addColumn(dfcutil.getString("Value"));
		try {
			SortButtonRenderer.setHeader(jTable);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		
		JScrollPane jScrTable = new JScrollPane(jTable);
		boxCtx.add(jScrTable);
		 boxCtx.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Additional Property")));
		 mainBox.add(boxCtx);
		this.setLayout(new GridLayout(1,1));
		add(mainBox);
	}
	
	/**
	 * Only showData registers this listener, so edits made before its first call do not reach
	 * fireChanged.
	 */
	TableModelListener tableChangeLsnr = new TableModelListener() {
		@Override
		public void tableChanged(TableModelEvent e) {
			fireChanged();
		}
	};
	
	/**
	 * Empty in this class; tableChangeLsnr routes every model change made after showData to this
	 * method.
	 */
	public void fireChanged() {
		
	}
	public void showData(HashMap<String,String> prop) {
		// Detaching first stops the clearing and reloading of rows from firing one change per row;
		// both return paths re-attach the listener.
		model.removeTableModelListener(tableChangeLsnr);
		GuiUtil.clearTableRows(model);
		if(prop==null) {
			model.addTableModelListener(tableChangeLsnr);
			return;
		}
		for (Map.Entry<String, String> ent : prop.entrySet()) {
			addRow(ent.getKey(),ent.getValue());
		}
		GuiUtil.adjustTableColumnWidth(jTable);
		model.addTableModelListener(tableChangeLsnr);
	}
	
	public void addRow(String key, String value) {
		model.addRow(new String[] {key,value});
	}

	public HashMap<String, String> getDataFromGui() {
		// Commits a cell that is still being typed into; otherwise its new text would be missing
		// from the map.
		if (jTable.isEditing()) {
			jTable.getCellEditor().stopCellEditing();
		}
		HashMap<String, String> map = new HashMap<>();
		for (int i = 0; i < model.getRowCount(); i++) {
			String key = ToolUtilities.getString(model.getValueAt(i, 0), "");
			String value = ToolUtilities.getString(model.getValueAt(i, 1), "");
			// Duplicate keys collapse and the later row wins: rows (a,1) and (a,2) give {a=2}.
			map.put(key, value);
		}
		return map;
	}
	
	public void OnBtnAdd() {
		// The cast selects the Object[] overload of addRow, which adds a new row with no values.
		model.addRow((Object[]) null);
	}

	public void OnBtnDelete() {
		int[] iRows = jTable.getSelectedRows();
		if (iRows == null || iRows.length <= 0) {
			return;
		}
		// Removes rows from the highest selected index down so that a removal does not shift rows
		// still to be removed; with rows 1 and 3 selected, deleting row 1 first would move row 3
		// to index 2.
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
			// Any Throwable from the button handlers is shown in an error dialog instead of
			// reaching the event thread.
			DetailErrorMsg.showError(exp);
		}
	}
}
