/*
 * Dock view holding a sortable table with Name and Label columns. reloadData removes every row,
 * then asks the server for all models of the com.telrito.dfc.mda package, passing null as the
 * second argument.
 */
package com.telrito.dfc.gui.model;

import com.telrito.common.util.SortButtonRenderer;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;

import java.awt.GridLayout;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ModelTableView extends DFCBaseDockView
{

	private static final long serialVersionUID = 2886758452152502672L;

	/**
	 * jbInit adds these header names as columns in this order.
	 */
	final String _header[] = { "Name", "Label" };
	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();
	JTable jTbl_Model = new JTable(_model);

	public ModelTableView()
	{
		jbInit();
	}

	protected void jbInit()
	{
		for (String sHeader : _header)
			_model.addColumn(sHeader);
		JScrollPane jscrPane = new JScrollPane(jTbl_Model);
		add(jscrPane);
		setLayout(new GridLayout(1, 1));
	}

	public void reloadData() throws Exception
	{
		while (_model.getRowCount() > 0)
			_model.removeRow(0);
		dfcutil.getDfcIntf().getAllModelsOfPackage("com.telrito.dfc.mda", null);
	}
}
