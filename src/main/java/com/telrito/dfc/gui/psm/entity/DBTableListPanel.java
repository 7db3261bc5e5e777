/*
 * Lists table names in a headerless one-column table, with a search field above it. showData keeps
 * the full list in _tables and adds only the names that contain the filter text, ignoring case.
 * Each edit of the field calls OnFilterChanged, which runs showData again on the stored list.
 * getSelectedTable then reads the chosen name.
 */
package com.telrito.dfc.gui.psm.entity;

import com.telrito.client.util.MBox;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JTextField_Search;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;

/*
 * 用于显示或是选择数据库表格
 */
public class DBTableListPanel extends JPanel {
	
	JTextField_Search jTxt_Filter = new JTextField_Search();
	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();
	JTable jTbl = new JTable(this._model);

	public DBTableListPanel() {
		this.jbInit();
		
		jTxt_Filter.getDocument().addDocumentListener(new GuiUtil.MyDocumentListener() {
			
			@Override
			public void fireDocumentChanged(DocumentEvent e) {
				OnFilterChanged();
			}
		});
		
		GuiUtil.setPreferredSize(this, 500, 600);
	}

	public void jbInit() {
		Box mainBox = Box.createVerticalBox();
		this._model.addColumn("");

		this.jTbl.getTableHeader().setVisible(false); // 不显示表头
		
		mainBox.add(MBox.createHBar(22, new Component[] { this.jTxt_Filter  }));
		mainBox.add(new JScrollPane(this.jTbl));  
		
		this.setLayout(new GridLayout(1, 1)); 
		this.add(mainBox);
	}

	/*
	 * 显示数据库表格内容
	 */
	List<String> _tables = null;

	public void showData(List<String> tables) { 
		_tables = tables;
		
		// Rows are cleared before the empty check, so a null or empty list leaves an empty table.
		while (this._model.getRowCount() >= 1) {
			this._model.removeRow(0);
		}
		
		if( ToolUtilities.isObjectEmpty(tables)) {
			return;
		}
				
		// The filter is lowercased and compared against each lowercased name, so "ord" keeps
		// "T_ORDERS".
		String sFilter = jTxt_Filter.getText().toLowerCase();
		for (String s : tables) {
			if( !ToolUtilities.isStringEmpty(sFilter) ) {//非空过滤
				if( s.toLowerCase().indexOf(sFilter) < 0  ) {
					continue;
				}
			}
			
			this._model.addRow(new Object[] { s });
		} 
	} 
	
	/*
	 * 返回选中的表名
	 */
	public String getSelectedTable() {
		int iRow = this.jTbl.getSelectedRow();
		// Returns null when no row is selected.
		if (iRow < 0) {
			return null;
		}
		return (String)this._model.getValueAt(iRow, 0);
	}
	
	public void OnFilterChanged() {
		this.showData(this._tables);
	}
}
