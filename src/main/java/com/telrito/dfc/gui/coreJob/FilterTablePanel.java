/*
 * Single-column table of unique values with a delete button. _setData mirrors the table's rows and
 * blocks duplicates: addRow skips any value the set already contains, and removeRow drops the
 * value from both the set and the model. As a TreeSet with no comparator, it needs T to be
 * Comparable and matches duplicates by compareTo. Double-click deletes the selected rows by
 * default; subclasses can override OnDoubleClick.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JTableStatusLabel;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * 单列规则过滤表
 *
 * @param <T>
 */
public class FilterTablePanel<T> extends DFCBaseDockView implements ActionListener{
	protected JButton jBtn_Delete = GuiUtil.createToolButton(
			"remove.png", dfcutil.getString("Delete"), this);
	
	/**
	 * The single column has an empty title, and the header is hidden anyway in jbInit.
	 */
	String[] _header = new String[]{
			"", };
	
	//列表树上的数据
	protected Set<T> _setData = new TreeSet<>();
	
	protected SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();
	protected JTable jTable = new JTable(_model);
	JTableStatusLabel jLab_Status = new JTableStatusLabel(jTable, dfcutil.getInstance());

	public FilterTablePanel() {
		jbInit();
	}

	public void jbInit(){
		Box mainBox = Box.createVerticalBox();
		
		//初始化列标题头
		for (int i = 0; i < _header.length; i++)
			_model.addColumn(_header[i]);

		//控件设置
		try {
			SortButtonRenderer.setHeader(jTable);
		} catch (Exception e) {
			e.printStackTrace();
		}
 
		jTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() >= 2) { 
					OnDoubleClick();
				}
			};
		});

		jTable.getTableHeader().setVisible(false);

		//---------------------------面板添加
		mainBox.add(MBox.createHBar(22,MBox.HGlue(),jBtn_Delete,MBox.HStrut(2)));
		mainBox.add(new JScrollPane(jTable));
		mainBox.add(MBox.createHBar(22, MBox.HStrut(3),jLab_Status,MBox.HGlue()));
		
		this.setLayout(new GridLayout(1,1));
		this.add(mainBox);
	}

	public void OnBtnDelete() {
		int[] selRows = jTable.getSelectedRows();
		if (selRows == null || selRows.length <= 0)
			return;
		//从下到上遍历
		for (int iRow = selRows.length -1; iRow >= 0; iRow--) {
			int selRow = selRows[iRow];
			removeRow(selRow);
		}
	}

	/**
	 * 表格双击事件处理方式默认为删除
	 */
	public void OnDoubleClick() {
		OnBtnDelete();
	}

	
	public void actionPerformed(ActionEvent e) {
		try {

			if (e.getSource() == jBtn_Delete) {
				OnBtnDelete();

			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}
	
	//-------------------------------------------------------------------------
	public T getRow(int iRow){
		// An index outside the model gives null, which makes removeRow a no-op.
		if(iRow < 0 || iRow >= _model.getRowCount())
			return null;
		Object value = _model.getValueAt(iRow, 0);
		return (T)value;
	}
	
	public void addRow(T row){
		if(_setData.contains(row)) { return;}
		_setData.add(row);
		_model.addRow(new Object[] { row});
	}
	
	public void removeRow(int iRow){
		T psm = getRow(iRow);
		if(psm == null) { return;}
		_setData.remove(psm);
		_model.removeRow(iRow);	
	}

	/**
	 * 显示数据
	 * @param lstRows
	 */
	public void showData(Collection<T> lstRows){
		// Both the model and the set are emptied before loading; duplicates in lstRows collapse to
		// one row through addRow.
		while(_model.getRowCount()>0){
			_model.removeRow(0);
		}
		_setData.clear();
		if(ToolUtilities.isCollectionEmpty(lstRows)) { return;}
		
		for (T row : lstRows) { 
			addRow(row);
		}
	}
	
	/**
	 * Returns the live set itself, so later table edits change what the caller holds.
	 */
	public Set<T> getDataFrmUI(){
		return _setData;	
	}
	
}
