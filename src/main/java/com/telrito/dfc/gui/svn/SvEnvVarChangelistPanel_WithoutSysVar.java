/*
 * Shows the environment-variable changes for the selected items, together with every system
 * environment variable, in one read-only table. reloadData asks the Dfc interface for the change
 * list, using the SVN query or the plain query depending on the constructor flag. It merges those
 * changes with the system variables into one row per variable RDN, then resolves each row's
 * variable and environment name. It hands the rows by name to showData through
 * GuiUtil.invokeLater, and renderCell turns the variable and change columns into icons.
 * OnBtnNewSysVar lets the user pick a variable, edit its system value, and then reloads.
 */
package com.telrito.dfc.gui.svn;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvBacklogGui.SvchangeListIntf;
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
import java.awt.GridLayout;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;
import modeldef.com.telrito.env.SysEnvVariable;

/**
 * 显示 环境变量的 变更列表， 对于系统环境变量，只显示定义
 * 
 */
public class SvEnvVarChangelistPanel_WithoutSysVar extends DFCBaseDockView
    implements SvchangeListIntf {

	/**
	 * Column indexes into the header array; _var and _verMo hold objects that renderCell draws as
	 * icons instead of text.
	 */
	static final int _var = 0;
	static final int _varName = 1;
	static final int _env = 2;
	static final int _verMo = 3;

	public String[] getHeader() {
		// The first header is empty because that column shows only a type icon.
		String[] _header = { "", //
		    "Var Name", //
		    "Env", //
		    "Edit Type" };
		return _header;
	}

	class MyCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
		    boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
			    column);
			// Runs after the default rendering so the icon and blank text override the value's
			// toString.
			renderCell(this, value, isSelected, hasFocus, row, column);
			return this;
		}
	}

	SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel() {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	JTable jTable = new JTable(_model);
	List<String> _selItems = null;
	boolean _isSvn = false;

	public SvEnvVarChangelistPanel_WithoutSysVar() {
		this(false);
	}

	public SvEnvVarChangelistPanel_WithoutSysVar(boolean isSvn) {
		_isSvn = isSvn;
		jbInit();
	}

	// 界面布局
	public void jbInit() {
		for (String header : getHeader()) {
			_model.addColumn(dfcutil.getString(header));
		}

		for (int i = 0; i < getHeader().length; i++) {
			jTable.getColumnModel().getColumn(i).setCellRenderer(new MyCellRenderer());
		}

		// Fixed widths keep the two icon-only columns just wide enough for a 16-pixel icon.
		jTable.getColumnModel().getColumn(_var).setMaxWidth(22);
		jTable.getColumnModel().getColumn(_var).setMinWidth(22);

		jTable.getColumnModel().getColumn(_verMo).setMaxWidth(35);
		jTable.getColumnModel().getColumn(_verMo).setMinWidth(35);

		jTable.setRowHeight(20);

		Box mainBox = Box.createVerticalBox();

		mainBox.add(new JScrollPane(jTable));
		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}

	public String getMoClassName() {
		return MDUtil.getClassNameForMo(EnvVariable.class);
	}

	public String getNameFromDistingualishID(String distID) {
		return EnvVariable.getNameFromDistingualishID(distID);
	}

	public String getParentNameFromDistingualishID(String distID) {
		return EnvVariable.getParentNameFromDistingualishID(distID);
	}

	/**
	 * Stores the items for later reloads, including the one triggered after adding a system
	 * variable.
	 */
	public void showChangelistOfItems(List<String> items) throws Exception {
		_selItems = items;
		reloadData();
	}

	public boolean hasData() {
		return _model.getRowCount() > 0;
	}

	/**
	 * One table row keyed by the variable's RDN; _verMo is filled from the change list and _sysVar
	 * from the system variables, and either may be null.
	 */
	static class RowData {
		String _rdn;
		EnvVariable _orgVar;
		String _env;
		VersionDataMO _verMo;
		SysEnvVariable _sysVar;

		public RowData(String rdn) {
			_rdn = rdn;
		}
	}

	public void reloadData() throws RemoteException, McException, Exception {

		// A TreeMap keeps the rows sorted by RDN and merges a change and a system variable for the
		// same variable into one row.
		Map<String, RowData> mapRows = new TreeMap<String, RowData>();

		// 1、加载当前的变更
		if (!ToolUtilities.isObjectEmpty(_selItems)) {

			OrderByPair order = new OrderByPair("UpdateTime", 1); // 按时间顺序显示
			List<String> lstClass = new ArrayList<String>();
			lstClass.add(getMoClassName());

			MultiPageResult<VersionDataMO> rs = null;
			if (_isSvn) {
				// The range 0 to Integer.MAX_VALUE asks for every change in a single page.
				rs = dfcutil.getDfcIntf().querySvnChangeList(_selItems, lstClass, null, order,
				    0, Integer.MAX_VALUE);
			}
			else {
				rs = dfcutil.getDfcIntf().queryChangeList(_selItems, lstClass, null, order, 0,
				    Integer.MAX_VALUE);
			}
			if (rs != null && rs.hasData()) {
				for (VersionDataMO verMo : rs.getListData()) {
					RowData row = mapRows.get(verMo.getRelateRDN());
					if (row == null) {
						row = new RowData(verMo.getRelateRDN());
						mapRows.put(verMo.getRelateRDN(), row);
					}
					// If several changes share an RDN, the last one returned overwrites the
					// earlier ones.
					row._verMo = verMo;
				}
			}
		}

		// 2、系统环境变量也一起显示
		List<SysEnvVariable> sysVars = dfcutil.getDfcIntf().getAllSysEnvVars();
		for (SysEnvVariable sysVar : sysVars) {
			// A system variable's parent DN names its variable, so its RDN is the same key used by
			// the change rows.
			String varRDN = DNParser.getRDN(sysVar.getPDN());
			RowData row = mapRows.get(varRDN);
			if (row == null) {
				row = new RowData(varRDN);
				mapRows.put(varRDN, row);
			}
			row._sysVar = sysVar;
		}

		for (RowData row : mapRows.values()) {
			try {
				// A row with a change takes its variable and environment from the version data;
				// only rows without a change fall back to the system variable's live objects.
				if (row._verMo != null) {
					if (row._verMo.getModifyType() == 1) {
						// Modify type 1, drawn as the add icon, parses the version XML with false;
						// every other type passes true.
						row._orgVar = (EnvVariable) dfcutil.getDfcIntf().parseVersionXML(
						    row._verMo.getRDN(), false);
					}
					else {
						row._orgVar = (EnvVariable) dfcutil.getDfcIntf().parseVersionXML(
						    row._verMo.getRDN(), true);
					}
					row._env = this.getParentNameFromDistingualishID(row._verMo
					    .getDistigualishText());
				}
				else if (row._sysVar != null) {
					// The lookup goes up the DN chain: system variable, then its parent variable,
					// then that variable's parent environment.
					row._orgVar = (EnvVariable) dfcutil.getDfcIntf().getMo(row._sysVar.getPDN());
					row._env = ((EnvMO) dfcutil.getDfcIntf().getMo(row._orgVar.getPDN()))
					    .getName();
				}
			}
			catch (Throwable exp) {
				exp.printStackTrace();
			}
		}

		GuiUtil.invokeLater(this, "showData", new Object[] { mapRows.values() });
	}

	public void showData(Collection<RowData> rows) throws Exception {

		// Rows are removed one by one from the top until the model is empty.
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}

		if (ToolUtilities.isObjectEmpty(rows)) {
			return;
		}
		for (RowData row : rows) {
			try {
				// A row whose _orgVar could not be resolved throws a NullPointerException on
				// getName here and is left out of the table.
				_model.addRow(new Object[] { //
				    row._orgVar, //
				        row._orgVar.getName(), //
				        row._env,//
				        row._verMo, //
				        row._sysVar });
			}
			catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		GuiUtil.adjustTableColumnWidth(jTable, 150);
	}

	/**
	 * 新增系统环境变量
	 */
	public void OnBtnNewSysVar() {
		// 1、选择 环境和环境变量
		JEnvMgrPanel envPanel = new JEnvMgrPanel() {
			public void initVarTable() {
				jTbl_vars = new JEnvVarsTablePanel() {
					public void insertRow(EnvVariable var) {
						try {
							// Variables that already have a system value are not listed. The same
							// happens when the check itself fails.
							if (dfcutil.getDfcIntf().hasSysEnvVar(var.getRDN())) {
								return;
							}
						}
						catch (Exception exp) {
							exp.printStackTrace();
							return;
						}
						super.insertRow(var);
					}

					// Instead of opening a modify editor, this confirms the dialog with OK when a
					// row is selected.
					public void OnBtnModifyVar() {
						int iRow = jTbl_Vars.getSelectedRow();
						if (iRow < 0) {
							return;
						}
						Component pWnd = GuiUtil.getWindowForComponent(this);
						if (pWnd instanceof GuiUtil.JSimpleDialog) {
							((GuiUtil.JSimpleDialog) pWnd).OnBtnOK();
						}
					}
				};
			}
		};

		// 不允许修改环境和变量的基本信息
		envPanel.jTbl_Env.jBox_Toolbar.setVisible(false);
		// Hiding both toolbars leaves the panel for selection only.
		envPanel.jTbl_vars.jBox_ToolBar.setVisible(false);

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(envPanel, this, dfcutil.getInstance(), true);
		dlg.setTitle(dfcutil.getString("Please select variable to config system fixed value"));

		if (dlg.showModel(true)) {
			try {
				EnvVariable var = envPanel.getSelectVar();
				EnvMO envMo = envPanel.getSelectEnv();
				SysEnvVariable sysVar = new SysEnvVariable();
				// A null result means the edit dialog was cancelled, so the table is not reloaded.
				if (null == JSysEnvVarModifyPanel.showEditDialog(this, envMo, var, sysVar)) {
					return;
				}
				reloadData();
			}
			catch (Exception exp) {
				exp.printStackTrace();
			}
		}

	}

	public void renderCell(DefaultTableCellRenderer renderer, Object value, boolean isSelected,
	    boolean hasFocus, int row, int column) {
		// The renderer is reused for every cell, so an icon left over from another cell is cleared
		// first.
		renderer.setIcon(null);
		if (column == _var && value != null) {
			renderer.setText("");
			EnvVariable var = (EnvVariable) value;
			if (var.isDatasource()) {
				renderer.setIcon(GuiResource.getIcon("dfc/ds_16.png"));
			}
			else if (var.isFunction()) {
				renderer.setIcon(GuiResource.getIcon("com/ide/function_16.png"));
			}
			else if (var.isExpression()) {
				renderer.setIcon(GuiResource.getIcon("com/ide/expression.png"));
			}
			else if (var.isPassword()) {
				renderer.setIcon(GuiResource.getIcon("dfc/password_16.png"));
			}
			else if (var.isProperty()) {
				renderer.setIcon(GuiResource.getIcon("dfc/property_16.png"));
			}
			else if (var.isServerInfo()) {
				renderer.setIcon(GuiResource.getIcon("dfc/server2.png"));
			}
			else {
				renderer.setIcon(GuiResource.getIcon("com/ide/variable.png"));
			}
		}

		if (column == _verMo && value != null) {
			renderer.setText("");
			VersionDataMO mo = (VersionDataMO) value;
			int iType = mo.getModifyType();
			// Modify types 1, 3 and 2 show the add, remove and modify icons; any other type shows
			// no icon and no text.
			if (iType == 1) {
				renderer.setIcon(GuiResource.getIcon("add.gif"));
			}
			else if (iType == 3) {
				renderer.setIcon(GuiResource.getIcon("remove.png"));
			}
			if (iType == 2) {
				renderer.setIcon(GuiResource.getIcon("modify.png"));
			}
		}
	}
}
