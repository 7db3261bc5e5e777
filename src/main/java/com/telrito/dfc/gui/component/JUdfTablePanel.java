/*
 * Shows the UDFs of one UDF library in a sortable, read-only table inside a dock view. A toolbar
 * offers create, duplicate, modify, delete, import, export and load-default actions.
 * showData(UdfLibrary) stores the library in _udfLib, fetches its child UDFs from the dfc
 * interface using the filter text, and refills the table. Each action that changes data writes
 * through the dfc interface and then calls refreshData to reload the same library. Column 0 of
 * every row holds the UdfMo itself, which the handlers read back by selected row. Button clicks go
 * through actionPerformed, and import-complete events are batched through a LazyPool before a
 * refresh runs on the GUI thread.
 */
package com.telrito.dfc.gui.component;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.psm.JMoFilterPanel;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.OrOPNameValue;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.component.JTextField_Search;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.mda.UdfLibrary;
import modeldef.com.telrito.dfc.mda.UdfMo;
import modeldef.com.telrito.env.EnvVariable;

public class JUdfTablePanel extends DFCBaseDockView implements ActionListener {

	/**
	 * Column titles, whose positions match the indexes below. The first title is empty because
	 * column 0 holds the UdfMo object and MyRenderer draws it only as an icon.
	 */
	static final String[] s_Header = { "", dfcutil.getString("Name"), dfcutil.getString("Parameters"), dfcutil.getString("Description") };
	protected static final int i_udf = 0;
	static final int i_name = 1;
	static final int i_param = 2;
	static final int i_desc = 3;
	/**
	 * Library currently shown; it stays null until showData receives a library. While it is null,
	 * showData disables the editing buttons. Create, duplicate, export and load-default use its
	 * name or value, so they rely on it being set.
	 */
	protected UdfLibrary _udfLib = null;

	/**
	 * Returns false for every cell. The table model's isCellEditable delegates here, so a subclass
	 * can override this one method to allow editing.
	 */
	public boolean isTableCellEditable(int row, int column) {
		return false;
	}

	public Box         jBox_ToolBar     = null;
	public JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), this);
	public JButton    jBtn_Add              = new JButton(dfcutil.getString("New"), GuiResource.getIcon("add.gif"));
	public JButton    jBtn_Duplicate        = new JButton(dfcutil.getString("Duplicate"), GuiResource.getIcon("dfc/copy.png"));
	public JButton    jBtn_Modify           = new JButton(dfcutil.getString("Modify"), GuiResource.getIcon("modify.png"));
	public JButton    jBtn_Delete           = new JButton(dfcutil.getString("Delete"), GuiResource.getIcon("remove.png"));
	public JButton jBtn_Regist              = new JButton(dfcutil.getString("Regist"));
	public JButton jBtn_RegistAll           = new JButton(dfcutil.getString("Regist All Function"));
	public JButton jBtn_UnRegist            = new JButton(dfcutil.getString("Unregist"));
	public JButton jBtn_UnRegistAll         = new JButton(dfcutil.getString("Unregist All Function"));

	public JButton jBtn_Export             = new JButton(dfcutil.getString("Export"), GuiResource.getIcon("export_16.png"));
	public JButton jBtn_Import              = new JButton(dfcutil.getString("Import"), GuiResource.getIcon("import_16.png"));
	public JButton jBtn_LoadDefaultUdf      = new JButton(dfcutil.getString("Load Default UDF"), GuiResource.getIcon("etl/loader_16.png"));

	public JTextField_Search jTxt_Filter = new JTextField_Search();
	public JButton	      jBtn_Filter	       = GuiUtil.createToolButton("dfc/filter.png", dfcutil.getString("Advance Filter"), this);
	public JButton           jBtn_QuerySvnHistory  = GuiUtil.createToolButton("dfc/history.png", dfcutil.getString("Query Version History"), this);
	public JButton           jBtn_RestoreFromSvn   = GuiUtil.createToolButton("dfc/restore.png", dfcutil.getString("Restore to History Version"), this);

	/**
	 * When both values are UdfMo, compareValue orders them by name through
	 * ToolUtilities.compareString; any other pair falls back to the default comparison. This lets
	 * sorting on column 0, which holds UdfMo objects, order rows by UDF name.
	 */
	protected SortButtonRenderer.SortableModel    _model         = new SortButtonRenderer.SortableModel() {
		public int compareValue(Object objLeft, Object objRight) throws Exception {
			if (objLeft == null || !(objLeft instanceof UdfMo)) return super.compareValue(objLeft, objRight);
			else if (objRight == null || !(objRight instanceof UdfMo)) return super.compareValue(objLeft, objRight);
			return ToolUtilities.compareString(((UdfMo) objLeft).getName(), ((UdfMo) objRight).getName());
		};

		public boolean isCellEditable(int row, int column) {
			return isTableCellEditable(row, column);
		}
	};
	public JTable      jTbl_Vars             = new JTable(_model);

	/**
	 * Renderer for column 0: it runs the default rendering for selection colours, then replaces
	 * the text with a fixed function icon, so the UdfMo's own text never shows.
	 */
	class MyRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setIcon(GuiResource.getIcon("com/ide/function_16.png"));
			setText("");
			return this;
		}
	}

	public JUdfTablePanel() {
		super();
		jbInit();
	}

	public String[] getHeader() {
		return s_Header;
	}

	/**
	 * Columns are added from getHeader before column 0's renderer and width are set, because
	 * getColumn(0) needs an existing column. An exception from SortButtonRenderer.setHeader is
	 * swallowed, which leaves the table without sort headers.
	 */
	public void jbInit() {
		GuiUtil.addF5Refresh(jTbl_Vars, this, "refreshData");

		Box mainBox = Box.createVerticalBox();
		for (int i = 0; i < getHeader().length; i++) {
			_model.addColumn(getHeader()[i]);
		}
		jTbl_Vars.setRowHeight(22);

		jTbl_Vars.getColumnModel().getColumn(0).setCellRenderer(new MyRenderer());
		jTbl_Vars.getColumnModel().getColumn(0).setMaxWidth(22);

		try {
			SortButtonRenderer.setHeader(jTbl_Vars);
		} catch (Exception e1) {
		}

		Box toolBox = createToolBar();
		if (toolBox != null) mainBox.add(toolBox);

		mainBox.add(MBox.VStrut(1));
		mainBox.add(new JScrollPane(jTbl_Vars));

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);

		// A left-button double-click opens the modify dialog for the selected row; errors are
		// shown in a dialog.
		jTbl_Vars.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					try {
						OnDBClickTable();
					} catch (Exception exp) {
						DetailErrorMsg.showError(exp);
					}
				}
			}
		});

		// The tool buttons already receive this in GuiUtil.createToolButton, so only the plain
		// JButtons are registered here.
		jBtn_Add.addActionListener(this);
		jBtn_Duplicate.addActionListener(this);
		jBtn_Modify.addActionListener(this);
		jBtn_Delete.addActionListener(this);
		jBtn_Regist.addActionListener(this);
		jBtn_RegistAll.addActionListener(this);
		jBtn_UnRegist.addActionListener(this);
		jBtn_UnRegistAll.addActionListener(this);

		jBtn_Export.addActionListener(this);
		jBtn_Import.addActionListener(this);
		jBtn_LoadDefaultUdf.addActionListener(this);

		jTxt_Filter.setHintText(dfcutil.getString("Filter UDF"));
		jTxt_Filter.setToolTipText(dfcutil.getString("Filter UDF"));
		// Pressing Enter in the filter field reloads the table with the new text and moves focus
		// to the table. Failures are only printed.
		jTxt_Filter.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() != '\n') return;
				try {
					refreshData();
					jTbl_Vars.grabFocus();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			};
		});
	}

	/**
	 * The bar holds refresh, the filter field, the edit and register buttons, load-default, and
	 * export/import. The history and restore buttons are hidden when dfcutil reports SVN as
	 * disabled.
	 */
	public Box createToolBar() {
		// layout
		jBox_ToolBar = MBox.createHBar(20,
		        jBtn_Refresh, jTxt_Filter, MBox.HStrut(3),
		        jBtn_Add, MBox.HStrut(1), jBtn_Modify, jBtn_Duplicate, jBtn_Delete,
		        MBox.HStrut(1), jBtn_Regist, jBtn_RegistAll, jBtn_UnRegist, jBtn_UnRegistAll, jBtn_LoadDefaultUdf,
		        MBox.HStrut(1), jBtn_Export, jBtn_Import
		        );
		if (!dfcutil.isSvnEnable()) {
			jBtn_QuerySvnHistory.setVisible(false);
			jBtn_RestoreFromSvn.setVisible(false);
		}
		return jBox_ToolBar;
	}

	public void OnDBClickTable() throws Exception {
		OnBtnModifyVar();
	}

	/**
	 * Creates an empty UdfMo of the model class and lets the user edit it. The result is saved
	 * into the current library only when the dialog returns a non-null object.
	 */
	public void OnBtnCreateVar() throws Exception {
		UdfMo newMO = (UdfMo) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(UdfMo.class));

		newMO = JUdfEditView.showEditDialog(newMO);
		if (newMO == null) return;
		dfcutil.getDfcIntf().saveUdf(_udfLib.getName(), newMO, false);
		refreshData();
	}

	/**
	 * getSelectedRow returns -1 when nothing is selected, hence the guard. The selected UdfMo is
	 * cloned so that edits leave the original untouched. "_Copy" is appended to the name, so
	 * "trim" becomes "trim_Copy", and the clone is stored as a new UDF with saveUdf.
	 */
	public void OnBtnDuplicate() throws Exception {
		int iRow = jTbl_Vars.getSelectedRow();
		if (iRow < 0) return;
		UdfMo sel = (UdfMo) _model.getValueAt(iRow, 0);
		sel = (UdfMo) sel.clone();
		sel.setName(sel.getName()+"_Copy");
		sel = (UdfMo) JUdfEditView.showEditDialog(sel);
		if (sel != null) {
			dfcutil.getDfcIntf().saveUdf(_udfLib.getName(), sel, false);
			refreshData();
		}
	}

	/**
	 * Edits the selected UdfMo and writes it back with updateMo; create and duplicate use saveUdf
	 * instead.
	 */
	public void OnBtnModifyVar() throws Exception {
		int iRow = jTbl_Vars.getSelectedRow();
		if (iRow < 0) return;
		UdfMo sel = (UdfMo) _model.getValueAt(iRow, 0);
		sel = (UdfMo) JUdfEditView.showEditDialog(sel);
		if (sel != null) {
			dfcutil.getDfcIntf().updateMo(sel);
			refreshData();
		}
	}

	public void OnBtnRegist() throws Exception {

	}
	
	
	public void OnBtnRegistAll() throws Exception {

	}

	public void OnBtnUnregist() throws Exception {

	}
	
	public void OnBtnUnregistAll() throws Exception {

	}
	
	/**
	 * Walks the selection from last to first, so the list comes out in reverse row order. It
	 * returns an empty list when nothing is selected.
	 */
	public List<UdfMo> getSelectMOs() {
		List<UdfMo> selMos = new ArrayList<UdfMo>();
		int[] selRows = jTbl_Vars.getSelectedRows();
		if (selRows != null && selRows.length > 0) {
			for (int iRow = selRows.length - 1; iRow >= 0; iRow--) {
				UdfMo selVar = (UdfMo) _model.getValueAt(selRows[iRow], 0);
				selMos.add(selVar);
			}
			return selMos;
		}
		return selMos;
	}

	/**
	 * The dialog result 0 is YES_OPTION; any other answer cancels. Each row is deleted by RDN
	 * inside its own try, so one failure is shown and the rest still run. The finally block
	 * reloads the table even if something escapes the loop.
	 */
	public void OnBtnDeleteVar() {
		int[] selRows = jTbl_Vars.getSelectedRows();
		if (selRows != null && selRows.length > 0) {
			if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure want to delete all selected items"), dfcutil.getString("Warning"),
			        JOptionPane.YES_NO_OPTION))
				return;
			try {
				for (int iRow = selRows.length - 1; iRow >= 0; iRow--) {
					UdfMo selVar = (UdfMo) _model.getValueAt(selRows[iRow], 0);
					try {
						dfcutil.getDfcIntf().deleteMo(selVar.getRDN());
					} catch (Exception exp) {
						DetailErrorMsg.showError(this, exp);
					}
				}
			} finally {
				refreshData();
			}

		}
	}

	/**
	 * Reloads the current library and rethrows checked exceptions as runtime ones through
	 * ToolUtilities.throwRuntimeException.
	 */
	public void refreshData() {
		try {
			showData((UdfLibrary) _udfLib);
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
	}

	/**
	 * Batches refresh requests. handle ignores the queued objects and schedules a single showData
	 * of the current library through GuiUtil.invokeLater.
	 */
	LazyPool _refresh = new LazyPool(1000L) {
		public void handle(List objects) {
			GuiUtil.invokeLater(JUdfTablePanel.this, "showData", new Object[]{_udfLib});
		}
	};

	/**
	 * The queued string only marks that a refresh is pending; its value is never read.
	 */
	public void refreshDataLater() {
		_refresh.add("Refresh");
	}

	
	/**
	 * Sets the dock title to the library name, or to an empty string when no library is set.
	 */
	public void updateTitle() {
		this.getDockKey().setName(_udfLib == null ? "" : _udfLib.getName());
		this.getDockKey().setIcon(GuiResource.getIcon("dfc/folder_udf.png"));
	}

	/* Shows the UDFs of the given library, filtered by the filter text */
	public void showData(UdfLibrary udfCls) throws Exception {
		// The library is stored first because updateTitle and the query both read _udfLib. The raw
		// filter text is passed to getChildUdf.
		this._udfLib = udfCls;

		updateTitle();
		List<UdfMo> lstMos = dfcutil.getDfcIntf().getChildUdf(_udfLib.getRDN(), jTxt_Filter.getText());
		showData(lstMos);
	}

	
	
	/**
	 * Returns the advanced filter when one is set. Otherwise it trims the filter text, turns each
	 * * into %, and builds an OR of LIKE matches on name and desc; for example "ab*c" becomes
	 * "%ab%c%". Blank text gives null.
	 */
	public NameValuePair getSearchCondition() throws RemoteException, McValidationException, McException, Exception {
		if (_advFilter != null) return _advFilter;
		NameValuePair filter = null;
		String sSearch = jTxt_Filter.getText().trim();
		sSearch = ToolUtilities.replaceAll(sSearch, "*", "%");
		if (!ToolUtilities.isStringEmpty(sSearch)) {
			String sFilter = "";
			List<NameValuePair> nvs = new ArrayList<NameValuePair>();
			nvs.add(new LikeNameValuePair("name", "%" + sSearch + "%", true));
			nvs.add(new LikeNameValuePair("desc", "%" + sSearch + "%", true));
			if (!nvs.isEmpty()) {
				filter = new OrOPNameValue(nvs);
			}
		}
		return filter;
	}

	/**
	 * Clears every row by removing row 0 until none remain. With no library, it disables the
	 * editing buttons, the filter field and the table, and returns with the table empty. An empty
	 * or null list leaves the table empty and skips resizing and sorting.
	 */
	protected void showData(List<UdfMo> lstUdf) {
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}
		if (_udfLib == null) {
			jBtn_Add.setEnabled(false);
			jBtn_Duplicate.setEnabled(false);
			jBtn_Delete.setEnabled(false);
			jBtn_Modify.setEnabled(false);
			jBtn_Regist.setEnabled(false);

			jTxt_Filter.setEnabled(false);
			jTbl_Vars.setEnabled(false);
			return;
		}

		jBtn_Add.setEnabled(true);
		jBtn_Duplicate.setEnabled(true);
		jBtn_Delete.setEnabled(true);
		jBtn_Modify.setEnabled(true);
		jBtn_Regist.setEnabled(true);

		jTxt_Filter.setEnabled(true);
		jTbl_Vars.setEnabled(true);

		if (ToolUtilities.isCollectionEmpty(lstUdf)) return;
		for (UdfMo udf : lstUdf) {
			insertRow(udf);
		}
		GuiUtil.adjustTableColumnWidth(jTbl_Vars, 150);
		try {
			// Sorts on column 0, which through compareValue orders rows by UDF name; failures are
			// only printed.
			_model.sortColumn(0, 1);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public boolean isVisible(UdfMo udf) {
		return true;
	}

	/**
	 * Each row stores the UdfMo itself in column 0, then its name, brief doc and description.
	 * isVisible is a hook that lets a subclass skip rows.
	 */
	public void insertRow(UdfMo udf) {
		if (!isVisible(udf)) return;
		String sValue = "";
		if (udf != null) sValue = udf.getCode();

		_model.addRow(new Object[] { udf, udf.getName(), udf.getBriefDoc(), udf.getDesc() });
	}

	/**
	 * Dispatches on the event source. Any exception from a handler is shown in an error dialog
	 * instead of reaching Swing.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jBtn_Export) {
				OnBtnDump();
			} else if (e.getSource() == jBtn_Add) {
				OnBtnCreateVar();
			} else if (e.getSource() == jBtn_Duplicate) {
				OnBtnDuplicate();
			} else if (e.getSource() == jBtn_Modify) {
				OnBtnModifyVar();
			} else if (e.getSource() == jBtn_Delete) {
				OnBtnDeleteVar();
			} else if (e.getSource() == jBtn_Regist) {
				OnBtnRegist();
			} else if (e.getSource() == jBtn_RegistAll) {
				OnBtnRegistAll();
			} else if (e.getSource() == jBtn_UnRegist) {
				OnBtnUnregist();
			} else if (e.getSource() == jBtn_UnRegistAll) {
				OnBtnUnregistAll();
			} else if (e.getSource() == jBtn_Import) {
				OnBtnImport();
			} else if (e.getSource() == jBtn_LoadDefaultUdf) {
				OnLoadDefaultUdf();
			} else if (e.getSource() == jBtn_Filter) {
				OnBtnFilter();
			} else if (e.getSource() == jBtn_Refresh) {
				refreshData();
			} else if (e.getSource() == jBtn_QuerySvnHistory) {
				OnBtnQueryHistory();
			} else if (e.getSource() == jBtn_RestoreFromSvn) {
				OnBtnRestoreSvn();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public Model getVarialbeModel() throws Exception {
		return dfcutil.getDfcIntf().getModelByClassName(MDUtil.getClassNameForMo(EnvVariable.class));
	}

	/**
	 * Advanced filter chosen in the dialog. While it is non-null, getSearchCondition returns it
	 * and the text filter field is disabled.
	 */
	NameValuePair _advFilter = null;
	/**
	 * The panel's default rule is name LIKE "%%", and attribute labels are translated with a
	 * "UDF_" prefix. envType is hidden and value is shown; returning null leaves that choice to
	 * the panel. The previous filter is passed in so the dialog starts from it. On cancel, the old
	 * filter stays and no refresh happens.
	 */
	public void OnBtnFilter() throws Exception {
		JMoFilterPanel filterPanel;
			filterPanel = new JMoFilterPanel() {
				public NameValuePair newDefaultNvRule() {
					return new LikeNameValuePair("name", "%%");
				}

				public String getMoAttrLabel(Attribute attr) {
					return dfcutil.getString("UDF_" + attr.getName());
				}

				public Boolean isMOAttrVisible(Attribute attr) {
					if (attr.getName().equals("envType")) return false;
					if (attr.getName().equals("value")) return true;
					return null;
				}

			};
		try {

			_advFilter = JMoFilterPanel.showFilterDialog(filterPanel, jBtn_Filter, getVarialbeModel(), _advFilter);
		} catch (JMoFilterPanel.CancelOperation exp) {
			return;
		}

		jTxt_Filter.setEnabled(_advFilter == null);
		refreshData();
	}

	/**
	 * Needs a library to be selected. The user picks a folder, which is created if it is missing,
	 * and the export runs in a wait dialog that calls doExportUdf by name.
	 */
	public void OnBtnDump() throws Exception {
		if (_udfLib == null) {
			JOptionPane.showMessageDialog(this, dfcutil.getString("Please select one environment to export") + "!", dfcutil.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (0 != flChsr.showOpenDialog(this)) return;
		File _exportFolder = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(_exportFolder);
		if (!_exportFolder.exists()) ToolUtilities.createFolder(_exportFolder.getPath());
		JWaitDialog.showWaitDialog(dfcutil.getString("Export UDF"), this, this, "doExportUdf", new Object[]{_exportFolder});
	}

	
	
	/**
	 * Exports the rows currently in the table, so an active filter limits the export, in display
	 * order. The output is written to <folder>/<library name>.xml in UTF-8. No file is written
	 * when the table is empty.
	 */
	public void doExportUdf(File exportFolder) throws RemoteException, Exception {
		List<ManagedData> lstUdfs = new ArrayList<ManagedData>();
		int iCnt = _model.getRowCount();
		if (iCnt<=0) return;
		for(int i=0;i<iCnt;i++){
			UdfMo var = (UdfMo) _model.getValueAt(i, 0);
			lstUdfs.add(var);
		}
		String sXml = dfcutil.getDfcIntf().dumpDatasToString(lstUdfs, "UTF-8", true);
		ToolUtilities.createFile(exportFolder.getAbsolutePath() + "/" + _udfLib.getName() + ".xml", sXml, "UTF-8");

	}

	/**
	 * Picks a single file; a result other than 0 (APPROVE_OPTION) cancels. The import then runs in
	 * a wait dialog that calls doImportUdf by name.
	 */
	public void OnBtnImport() throws RemoteException, Exception {
		
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		
		if (0 != flChsr.showOpenDialog(this)) return;
		File localFile = flChsr.getSelectedFile();
		if (localFile == null) return;
		GuiUtil.setLastFolder(localFile);
		JWaitDialog.showWaitDialog(dfcutil.getString("Import UDF"), this, this, "doImportUdf", new Object[]{localFile});
	}
	
	/**
	 * True only while DataUtil.doImportUdf runs; the finally block resets it even on failure. A
	 * failed import skips refreshData because the exception propagates past it.
	 */
	boolean _isImporting = false;
	public void doImportUdf(File udfFile) throws RemoteException, Exception {
		_isImporting = true;
		try {
			DataUtil.doImportUdf(null ,udfFile, _udfLib, false, dfcutil.getDfcIntf());
		} finally {
			_isImporting = false;
		}
		refreshData();
	}

	
	
	
	/**
	 * After confirmation, each default UDF is saved into the current library. The refresh in
	 * finally shows partial results if a save fails midway.
	 */
	public void OnLoadDefaultUdf() throws RemoteException, McException, Exception {
		if (0 != JOptionPane.showConfirmDialog(this,  dfcutil.getString("WARN_LOAD_DEFAULT_UDF"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
		return;
		List<UdfMo> lstMo = dfcutil.getDfcIntf().loadDefaultUdf();
		try {
			for (UdfMo mo : lstMo) {
				dfcutil.getDfcIntf().saveUdf(_udfLib.getName(), mo, false);
			}
		} finally {
			refreshData();
		}
	}

	/**
	 * Subscribes to REFRESH_ALL_AFTER_IMPORT so that imports done elsewhere also reload this
	 * table.
	 */
	public void initGuiEventLsnr() {
		super.initGuiEventLsnr();
		dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT, this, "OnEvtRefresh");
	};

	
	/**
	 * Uses refreshDataLater so that a burst of events collapses into one reload.
	 */
	public void OnEvtRefresh(GuiEvent evt) {
		try {
			refreshDataLater();
		} catch (Exception exp) {
			dfcutil.printlnConsoleError(exp);
			exp.printStackTrace();
		}
	}

	public void OnBtnQueryHistory() throws Exception {
		return;
	}

	public void OnBtnRestoreSvn() throws Exception {
		return;
	}
}
