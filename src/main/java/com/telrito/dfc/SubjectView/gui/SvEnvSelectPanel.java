/*
 * Lists environments from the server in a one-column table and returns the selected ones. Callers
 * run showData to fill the table and then read the selection. A double-click confirms an enclosing
 * simple dialog.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.common.util.SortButtonRenderer;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.env.Env;
import com.project.gui.common.GuiUtil;

import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class SvEnvSelectPanel extends JPanel {
	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();
	JTable jTbl_Env = new JTable(_model);
	final static String[] sHeaders=new String[]{ "Name" };
	
	public SvEnvSelectPanel() {
		super();
		jbInit();
	}
	
	public void jbInit() {
		for (String header : sHeaders) 
			_model.addColumn(dfcutil.getString(header));
		
		// Single-interval selection lets getSelectEnvs return several contiguous rows.
		jTbl_Env.getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		jTbl_Env.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click presses OK only when the panel sits inside a JSimpleDialog; in
				// any other window it does nothing.
				if (e.getClickCount() >= 2) {
					Window wnd = GuiUtil.getWindowForComponent(SvEnvSelectPanel.this);
					if (( wnd== null) || (!(wnd instanceof GuiUtil.JSimpleDialog))) return;
					((GuiUtil.JSimpleDialog)wnd).OnBtnOK();
				}
			}		
		});
		
		this.setLayout(new GridLayout(1, 1));
		add(new JScrollPane(jTbl_Env));
	}
	public void showData() throws Exception {
		// All existing rows are removed before reloading, so repeated calls do not pile up
		// duplicates.
		while (_model.getRowCount() > 0)
			_model.removeRow(0);
		List<Env> lstEnvs = dfcutil.getDfcIntf().getAllEnvs();
		
		for (Env env : lstEnvs) {
			if(isVisible(env) == false) continue;
			// The Env object itself is stored as the cell value, which is why the getters cast it
			// straight back.
			_model.addRow(new Object[] { env });
		}
	}
	
	public boolean isVisible(Env env) { //这里屏蔽掉与当前执行不相干的Env
		return true;
	}
	
	public Env getSelectEnv() {
		int iRow = jTbl_Env.getSelectedRow();
		// getSelectedRow gives -1 when nothing is selected, so null is returned.
		if(iRow < 0 ) return null;
		else return (Env)_model.getValueAt(iRow, 0);
	}
	
	public List<Env> getSelectEnvs(){
		List<Env> lstEnv = new ArrayList<Env>();;
		int[] rows = jTbl_Env.getSelectedRows();
		if (rows == null) return lstEnv;
		
		// Environments come back in the order of the selected rows; with no selection the list is
		// empty.
		for (int iRow : rows) { //这里就不检查正确性了。
			lstEnv.add((Env)_model.getValueAt(iRow, 0));
		}
		return lstEnv; 
	}
	
	

}
