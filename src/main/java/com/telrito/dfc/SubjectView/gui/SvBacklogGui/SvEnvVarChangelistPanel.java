/*
 * Shows, in a table, environment variables that are either in the changelist of the selected items
 * or carry a system fixed value, and lets the user add or edit those system values.
 * showChangelistOfItems stores the selection and calls reloadData. reloadData merges version
 * records and system variables into one row per RDN, resolves each row's variable and environment
 * name, then has showData refill the model on the event thread. renderCell and isCellEditable read
 * the model's own columns, so the column constants must match the order in getHeader and in
 * showData's row array. Both the new-variable button and the cell editor's button end by calling
 * reloadData.
 */
package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.env.JEnvMgrPanel;
import com.telrito.dfc.gui.env.JEnvVarsTablePanel;
import com.telrito.dfc.gui.env.JSysEnvVarModifyPanel;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;
import modeldef.com.telrito.env.SysEnvVariable;

public class SvEnvVarChangelistPanel extends DFCBaseDockView implements SvchangeListIntf{
   /**
    * Column indexes into the table model; they match the header order in getHeader and the order
    * of the row arrays added in showData.
    */
   final static int _var = 0;
   final static int _varName =1;
   final static int _env = 2;
   final static int _verMo = 3;
   final static int _sysVar = 4;

	public String[] getHeader() {
	      // The empty first header is the icon column; jbInit passes each text through
	      // dfcutil.getString before using it as a column name.
	      String[] _header = { "", "Var Name" , "Env", "Edit Type", "System Env" };
		return _header;
	}

	/**
	 * Lets the default renderer set colors and text first, so renderCell only has to override the
	 * icon and text.
	 */
	class MyCellRenderer extends DefaultTableCellRenderer{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			renderCell(this, value, isSelected, hasFocus, row, column);
			return this;
		}
	}
	
	/**
	 * Editability is routed to the panel's isCellEditable, so the model, the editor and the hover
	 * cursor all follow one rule.
	 */
	SortButtonRenderer.SortableModel _model  =new SortButtonRenderer.SortableModel(){

		@Override
		public boolean isCellEditable(int row, int column) {
			return SvEnvVarChangelistPanel.this.isCellEditable(row, column);
		}
		
	};
	JTable jTable =new JTable(_model);
	JButton jBtn_NewSysVar;
	
	public SvEnvVarChangelistPanel(){
		jbInit();
	}
	
	/**
	 * Columns must be added to the model before renderers are set, because getColumn(i) needs them
	 * to exist; each column gets its own MyCellRenderer.
	 */
	public void jbInit(){
		for(String header : getHeader()){
			_model.addColumn(dfcutil.getString(header));
		}
		for(int i=0; i<getHeader().length; i++){
			jTable.getColumnModel().getColumn(i).setCellRenderer(new MyCellRenderer());
		}
		jTable.getColumnModel().getColumn(_var).setMaxWidth(22);
		jTable.getColumnModel().getColumn(_var).setMinWidth(22);
		jTable.getColumnModel().getColumn(_verMo).setMaxWidth(35);
		jTable.getColumnModel().getColumn(_verMo).setMinWidth(35);
		// Only the system-value column gets MyEditor, which shows a button rather than editing a
		// value.
		jTable.getColumnModel().getColumn(_sysVar).setCellEditor(new MyEditor());
		jTable.setRowHeight(20);
		// The hand cursor marks cells that open the edit button, following the same isCellEditable
		// rule the model uses.
		jTable.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				int iRow = jTable.rowAtPoint(e.getPoint());
				int iCol = jTable.columnAtPoint(e.getPoint());
				if(isCellEditable(iRow, iCol))
					SvEnvVarChangelistPanel.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
				else
					SvEnvVarChangelistPanel.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			};
		});
		jBtn_NewSysVar  = new JButton(dfcutil.getString("New System Variable"), GuiResource.getIcon("add.gif"));
		jBtn_NewSysVar.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				OnBtnNewSysVar();
			}
		});
		Box mainBox =Box.createVerticalBox();
		mainBox.add(createToolBar());
		mainBox.add(MBox.VStrut(1));
		mainBox.add(new JScrollPane(jTable));
		
		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}
	
	public JComponent createToolBar(){
		return MBox.createHBar(22, new Component[]{jBtn_NewSysVar, MBox.HGlue()});
	}

	public String getMoClassName() {
		return MDUtil.getClassNameForMo(EnvVariable.class);
	}
	
	public String getNameFromDistingualishID(String distID){
		return EnvVariable.getNameFromDistingualishID(distID);
	}
	
	public String getParentNameFromDistingualishID(String distID){
		return EnvVariable.getParentNameFromDistingualishID(distID);
	}

	/**
	 * Selection last passed to showChangelistOfItems; every later reloadData, including those from
	 * the buttons, queries this same selection, and a null or empty list skips the changelist
	 * query.
	 */
	List<String> _selItems =null;
	@Override
	public void showChangelistOfItems(List<String> items) throws Exception {
		_selItems = items;
		reloadData();
	}
	
	public boolean hasData(){
		return _model.getRowCount()>0;
	}
	
	/**
	 * One table row keyed by relative distinguished name; _verMo, _sysVar or both may be set, and
	 * _orgVar and _env are filled in afterwards.
	 */
	static class RowData{
		String _rdn;
		EnvVariable _orgVar;
		String _env;
		VersionDataMO _verMo;
		SysEnvVariable _sysVar;
		public RowData(String rdn) {
			_rdn = rdn;
		}
	}
	
	public void reloadData() throws RemoteException, McException, Exception{
		// The TreeMap keeps one row per RDN and orders the rows by RDN.
		Map<String, RowData> mapRows = new TreeMap<String, RowData>();
		if(!ToolUtilities.isObjectEmpty(_selItems)){
			OrderByPair order= new OrderByPair("UpdateTime", 1);
			List<String> lstClass = new ArrayList<String>();
			lstClass.add(getMoClassName());
			// Fetches the whole result in one page (start 0, size Integer.MAX_VALUE), limited to
			// the environment-variable class and ordered by UpdateTime; when several versions
			// share an RDN, the last one in the list ends up in _verMo.
			MultiPageResult<VersionDataMO> rs = dfcutil.getDfcIntf().queryChangeList(_selItems, lstClass, null, order, 0, Integer.MAX_VALUE);
			if(rs!=null && rs.hasData()){
				for(VersionDataMO verMo : rs.getListData()){
					RowData row = mapRows.get(verMo.getRelateRDN());
					if(row==null){
						row= new RowData(verMo.getRelateRDN());
						mapRows.put(verMo.getRelateRDN(), row);
					}
					row._verMo = verMo;
				}
			}
		}
		
		// Every system variable is added whether or not it is in the changelist; the RDN of its
		// PDN is the key, so it merges into a matching version row.
		List<SysEnvVariable> sysVars = dfcutil.getDfcIntf().getAllSysEnvVars();
		for(SysEnvVariable sysVar : sysVars){
			String varRDN = DNParser.getRDN(sysVar.getPDN());
			RowData row = mapRows.get(varRDN);
			if(row==null){
				row= new RowData(varRDN);
				mapRows.put(varRDN, row);
			}
			row._sysVar = sysVar;
		}
		
		// Version data wins: a row with both a version and a system value takes its variable from
		// the version XML and its environment from the distinguishing text, while a system-only
		// row reads the variable by PDN and the environment from that variable's parent.
		for(RowData row : mapRows.values()){
			try{
				if(row._verMo!=null){
					// modify type 1 = insert: there is no original version to read
					if(row._verMo.getModifyType()==1)
						row._orgVar = (EnvVariable) dfcutil.getDfcIntf().parseVersionXML(row._verMo.getRDN(), false);
					else
						row._orgVar = (EnvVariable) dfcutil.getDfcIntf().parseVersionXML(row._verMo.getRDN(), true);
					
					row._env = this.getParentNameFromDistingualishID(row._verMo.getDistigualishText());
				}else if(row._sysVar!=null){
					row._orgVar = (EnvVariable) dfcutil.getDfcIntf().getMo(row._sysVar.getPDN());
					row._env = ((EnvMO) dfcutil.getDfcIntf().getMo(row._orgVar.getPDN())).getName();
				}
			}catch(Throwable exp){
				exp.printStackTrace();
			}
		}
		// The model is updated on the event thread by invoking showData by its name, so renaming
		// showData would break the refresh.
		GuiUtil.invokeLater(this, "showData", new Object[]{mapRows.values()});
	}
	
	public void showData(Collection<RowData> rows) throws Exception{
		// All rows are removed first, so an empty result leaves the table empty.
		while(_model.getRowCount()>0)
			_model.removeRow(0);
		if(ToolUtilities.isObjectEmpty(rows))
			return;
		for(RowData row : rows){
			try{
			// This array's order must match the column constants; a row with a null _orgVar throws
			// on getName and is dropped.
			_model.addRow(new Object[]{row._orgVar, row._orgVar.getName(), row._env, row._verMo, row._sysVar });
			}catch(Exception exp){
				exp.printStackTrace();
			}
		}
		GuiUtil.adjustTableColumnWidth(jTable, 150);
	}
	
	
	/**
	 * Opens an environment manager dialog used only to pick a variable, then opens the system
	 * value editor for it and reloads when something was saved.
	 */
	public void OnBtnNewSysVar() {
		JEnvMgrPanel envPanel = new JEnvMgrPanel(){

			@Override
			public void initVarTable() {
				jTbl_vars = new JEnvVarsTablePanel(){
					@Override
					public void insertRow(EnvVariable var) {
						try {
							// Variables whose RDN already has a system value are not listed; if
							// that check fails, the variable is left out as well.
							if(dfcutil.getDfcIntf().hasSysEnvVar(var.getRDN()))
								return;
						} catch (Exception exp) {
							exp.printStackTrace();
							return;
						}
						super.insertRow(var);
					}
					@Override
					public void OnBtnModifyVar() {
						// With no row selected nothing happens; otherwise the enclosing dialog is
						// confirmed as if OK were pressed, instead of opening a modify editor.
						int iRow = jTbl_Vars.getSelectedRow();
						if(iRow<0)
							return;
						Component pWnd = GuiUtil.getWindowForComponent(this);
						if(pWnd instanceof GuiUtil.JSimpleDialog){
							((GuiUtil.JSimpleDialog)pWnd).OnBtnOK();
						}
					}
				};
			}
			
		};
		// Both toolbars are hidden so the dialog can only select, not edit.
		envPanel.jTbl_Env.jBox_Toolbar.setVisible(false);
		envPanel.jTbl_vars.jBox_ToolBar.setVisible(false);
		
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(envPanel, this, dfcutil.getInstance(), true);
		dlg.setTitle(dfcutil.getString("Please select variable to config system fixed value"));
		// Cancelling the dialog leaves the data unchanged.
		if(!dlg.showModel(true))
			return ;
		try{
			EnvVariable var = envPanel.getSelectVar();
			EnvMO envMo = envPanel.getSelectEnv();
			
			SysEnvVariable sysVar = new SysEnvVariable();
			// A null result from the edit dialog is treated as nothing saved, so no reload
			// follows.
			if(null == JSysEnvVarModifyPanel.showEditDialog(this, envMo, var, sysVar))
				return;
			reloadData();
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	
	public void renderCell(DefaultTableCellRenderer renderer, Object value, boolean isSelected, boolean hasFocus,
				int row, int column){
			// The icon is reset on every call because the same renderer draws many cells.
			renderer.setIcon(null);
			// The first column shows only an icon, chosen by the first matching kind in this
			// order; for example, a variable that is both a function and a password gets the
			// function icon.
			if (column==_var&&value!=null) {
				renderer.setText("");
				EnvVariable var = (EnvVariable) value;
				if(var.isDatasource())
					renderer.setIcon(GuiResource.getIcon("dfc/ds_16.png"));
				else if(var.isFunction())
					renderer.setIcon(GuiResource.getIcon("com/ide/function_16.png"));
				else if(var.isExpression())
					renderer.setIcon(GuiResource.getIcon("com/ide/expression.png"));
				else if(var.isPassword())
					renderer.setIcon(GuiResource.getIcon("dfc/password_16.png"));
				else if(var.isProperty())
					renderer.setIcon(GuiResource.getIcon("dfc/property_16.png"));
				else if(var.isServerInfo())
					renderer.setIcon(GuiResource.getIcon("dfc/server2.png"));
				else
					renderer.setIcon(GuiResource.getIcon("com/ide/variable.png"));
			}
			// Edit type is shown as an icon only: 1 add, 3 remove, 2 modify; any other type shows
			// neither icon nor text.
			if(column==_verMo && value!=null){
				renderer.setText("");
				VersionDataMO mo = (VersionDataMO) value;
				int iType = mo.getModifyType();
				if (iType == 1) {
					renderer.setIcon(GuiResource.getIcon("add.gif"));
				} else if (iType == 3) {
					renderer.setIcon(GuiResource.getIcon("remove.png"));
				}
				if (iType == 2) {
					renderer.setIcon(GuiResource.getIcon("modify.png"));
				}
			}else if(column ==_sysVar){
				if(value==null)
					renderer.setText(" - ");
				else{
					EnvVariable var = (EnvVariable) _model.getValueAt(row, _var);
					SysEnvVariable sysVar = (SysEnvVariable) value;
					if(var!=null && sysVar!=null)
						renderer.setText(sysVar.getValueText(var));
					else
						renderer.setText("System Value");
				}
			}
	}
	
	/**
	 * Button editor for the system column; getTableCellEditorComponent records the row's variable
	 * and system value, and the button's action then uses them.
	 */
	class MyEditor extends DefaultCellEditor{
		JButton jbtn_ShowMessage = new JButton(dfcutil.getString("Edit System Variable"),GuiResource.getIcon("modify.png"));
		EnvVariable _var =null;
		SysEnvVariable _sysVar=null;
		public MyEditor(){
			super(new JCheckBox());
			
			jbtn_ShowMessage.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Editing is cancelled first so the table leaves edit mode before the modal
					// dialog opens and reloadData replaces the rows.
					MyEditor.this.cancelCellEditing();
					EnvMO envMo =null;
					try {
						// If the environment lookup fails, the error is printed and the dialog
						// still opens with a null environment.
						envMo = (EnvMO) dfcutil.getDfcIntf().getMo(_var.getPDN());
					} catch (Throwable exp) {
						exp.printStackTrace();
					}
					JSysEnvVarModifyPanel.showEditDialog(SvEnvVarChangelistPanel.this, envMo, _var, _sysVar);
					try {
						reloadData();
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				}
			});

		}
		
		
		
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			_var = (EnvVariable) _model.getValueAt(row, SvEnvVarChangelistPanel._var);
			_sysVar = (SysEnvVariable) _model.getValueAt(row, SvEnvVarChangelistPanel._sysVar);
			return jbtn_ShowMessage;
		}
	}

	/**
	 * Only the system column can be edited; rows with no version record are editable too.
	 */
	public boolean isCellEditable(int row, int column) {
		if(column==_sysVar){
			VersionDataMO verMo = (VersionDataMO) _model.getValueAt(row, _verMo);
			// deleted variables (modify type 3) cannot be edited
			if(verMo!=null && verMo.getModifyType()==3)
				return false;
			return true;
		}
		return false;
	}
}
