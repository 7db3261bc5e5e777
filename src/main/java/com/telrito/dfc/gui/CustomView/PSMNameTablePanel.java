/*
 * Keeps a one-column table of PsmSimpleObject rows and, alongside it, a sorted set of the same
 * objects, so the same PSM never appears twice. addRow and removeRow update the table model and
 * the set together, and showData empties both and then refills them through addRow. The Delete
 * button and a left double-click on the table both remove every selected row. The Refresh button
 * calls OnBtnRefresh, whose body is empty here. getDataFrmUI returns the live set itself, not a
 * snapshot.
 */
package com.telrito.dfc.gui.CustomView;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JTableStatusLabel;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class PSMNameTablePanel extends DFCBaseDockView implements ActionListener{

	private static final long serialVersionUID = -2222252177970626773L;
	
	JButton jBtn_Refresh   		= GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), this);
	JButton jBtn_Delete  		= GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"),this);
	String[] _header            = {"PSM"};
	
	/**
	 * No comparator is given, so ordering and duplicate detection rely on PsmSimpleObject's
	 * natural ordering, not on identity.
	 */
	protected Set<PsmSimpleObject>               _setPsm = new TreeSet<>();
	
	protected SortButtonRenderer.SortableModel  _model  = new SortButtonRenderer.SortableModel();
	protected JTable                            jTbl_Psm= new JTable(_model);
	JTableStatusLabel                           jLab_Status = new JTableStatusLabel(jTbl_Psm,dfcutil.getInstance());
	
	public PSMNameTablePanel() {
		jbInit();
	}

	/**
	 * The constructor calls this, so an overriding subclass runs its version before its own field
	 * initializers have run.
	 */
	public void jbInit(){
		Box mainBox = Box.createVerticalBox();
		
		for(int i = 0 ; i < _header.length; i++)
			_model.addColumn(_header[i]);
		
		try {
			// A failure here is only printed, so the rest of the panel is still built.
			SortButtonRenderer.setHeader(jTbl_Psm);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		jTbl_Psm.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				// The condition is a click count of at least 2, so each further click in a fast
				// series also triggers a delete.
				if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount()>=2){
					OnDoubleClick();
				}
			}
		});
		
		mainBox.add(MBox.createHBar(22, new Component[]{jBtn_Refresh, MBox.HStrut(5), jBtn_Delete, MBox.HGlue()}));
		mainBox.add(new JScrollPane(jTbl_Psm));
		mainBox.add(MBox.createHBar(22, new Component[]{MBox.HStrut(3), jLab_Status,MBox.HGlue()}));
		
		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}
	
	public void OnBtnRefresh() throws RemoteException, Exception{
		
	}
	
	public void OnBtnDelete(){
		int[] selRows = jTbl_Psm.getSelectedRows();
		if(selRows == null || selRows.length <= 0)
			return;
		// Rows are removed from the highest selected index down, so earlier removals never shift
		// rows still waiting. With rows {1, 3} selected, row 3 goes first and then row 1; going
		// forward would remove 1 and then hit the row that used to be 4.
		for(int iRow = selRows.length-1; iRow >= 0; iRow--){
			int selRow = selRows[iRow];
			removeRow(selRow);
		}
	}
	
	public void OnDoubleClick(){
		OnBtnDelete();
	}
	
	/**
	 * An exception from either handler is passed to DetailErrorMsg.showError and does not escape
	 * the listener.
	 */
	public void actionPerformed(ActionEvent e){
		try{
			if(e.getSource() == jBtn_Refresh){
				OnBtnRefresh();
			}else if(e.getSource() == jBtn_Delete){
				OnBtnDelete();
			}	
		}catch(Exception exp){
			DetailErrorMsg.showError(this, exp);
		}
	}
	
	/**
	 * An index outside 0..rowCount-1 returns null rather than throwing. The cast holds because
	 * addRow only ever puts PsmSimpleObject values in column 0.
	 */
	public PsmSimpleObject getRow(int iRow){
		if(iRow >= 0 && iRow < _model.getRowCount())
			return (PsmSimpleObject)_model.getValueAt(iRow, 0);
		return null;
	}
	
	public void addRow(PsmSimpleObject oneRow){
		// Anything the set already holds is ignored, so adding the same PSM twice leaves one row.
		if(_setPsm.contains(oneRow))
			return;
		_setPsm.add(oneRow);
		_model.addRow(new Object[]{oneRow});
	}
	
	public void removeRow(int iRow){
		PsmSimpleObject psm = getRow(iRow);
		if(psm == null)
			return;
		// Set and model are both updated so getDataFrmUI keeps matching the visible rows.
		_setPsm.remove(psm);
		_model.removeRow(iRow);
	}
	
	public void showData(Set<PsmSimpleObject> setPsms){
		// Row 0 is removed over and over until the model is empty. After that, a null or empty
		// argument leaves both the table and the set empty.
		while(_model.getRowCount() > 0)
			_model.removeRow(0);
		// start a fresh set so the rows shown and the set stay in step
		_setPsm = new TreeSet<>();
		if(ToolUtilities.isCollectionEmpty(setPsms))
			return;
		for(PsmSimpleObject psm : setPsms)
			addRow(psm);
	}
	
	/**
	 * Callers get the live set. Changing it directly would leave it out of step with the table.
	 */
	public Set<PsmSimpleObject> getDataFrmUI(){
		return _setPsm;
	}
}
