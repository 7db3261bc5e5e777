/*
 * Edits one MDEnum, meaning its name, label, multi-value flag and a table of integer value,
 * English value and label items, and saves it through the DFC interface. showEditDialog builds the
 * panel, loads the enum with showEnum, and on OK calls saveEnum, which turns the table rows into
 * EnumItems. Table-model changes and text edits reach fireDataChanged, which calls the overridable
 * OnModified(true) hook unless the _isShowData flag shows that showEnum is loading data. Items can
 * also be exported to and imported from an Excel sheet, with imported rows merged by integer
 * value.
 */
package com.telrito.dfc.gui.enumDef;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MdaFileFilter;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.ExcelCsvUtil;
import com.telrito.dfc.mgr.RowData;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.usertype.EnumItemSet;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class EnumDefinePanel extends JPanel {

	public JTextField jTxt_Name = new JTextField("");
	public JTextField jTxt_Label = new JTextField("");
	protected JButton jBtn_Add = new JButton(GuiResource.getIcon("add.gif"));
	protected JButton jBtn_Delete = new JButton(GuiResource.getIcon("remove.png"));
	protected JButton jBtn_Export = new JButton(GuiResource.getIcon("export_16.png"));
	protected JButton jBtn_Import = new JButton(GuiResource.getIcon("import_16.png"));
	//
	// 现在是否是多选枚举
	//
	protected JCheckBox jChk_MultiSet = new JCheckBox(dfcutil.getString("Is Multiple Value"));

	//
	// 表格
	//
	public static final String[] header = { "Integer Value", "English Value", "Label" };
	/**
	 * Column indices into header; saveEnum, findRowByValue and the import code read these
	 * positions directly.
	 */
	protected static final int _col_Value = 0;
	protected static final int _col_EnValue = 1;
	protected static final int _col_Text = 2;
	/**
	 * Enum passed to showEnum; null or a negative ID marks a new enum (see isCreate).
	 */
	protected MDEnum _orgEnum = null;
	/**
	 * Every cell is editable. fireTableChanged is overridden so any row add, remove or edit also
	 * reports a data change.
	 */
	protected SortButtonRenderer.SortableModel tmodel = new SortButtonRenderer.SortableModel() {
		public boolean isCellEditable(int row, int column) {
			return true;
		};

		public void fireTableChanged(TableModelEvent e) {
			super.fireTableChanged(e);
			EnumDefinePanel.this.fireDataChanged();
		}
	};
	protected JTable jTbl_Enum = new JTable(tmodel);

	public EnumDefinePanel() {
		jbInit();
	}

	public void jbInit() {
		Box mainBox = Box.createVerticalBox();
		mainBox.add(MBox.createHBar(22, new Component[] { MBox.HStrut(3),
				new JLabel(dfcutil.getString("Enum Name") + " : "), MBox.HStrut(10), jTxt_Name, new GuiUtil.RightLabel(dfcutil.getString("Enum Label") + " : ", 120),
				MBox.HStrut(10), jTxt_Label, MBox.HStrut(10) }));
		mainBox.add(MBox.VStrut(5));
		// Outside writable development mode only Export is offered.
		if (dfcutil.isDevelopWritable())
			mainBox.add(MBox.createHBar(22,
					new Component[] { jBtn_Add, jBtn_Delete, jBtn_Export, jBtn_Import, MBox.HGlue() }));
		else
			mainBox.add(MBox.createHBar(22, new Component[] { jBtn_Export, MBox.HGlue() }));
		for (int i = 0; i < header.length; i++) {
			tmodel.addColumn(dfcutil.getString(header[i]));
		}
		try {
			SortButtonRenderer.setHeader(jTbl_Enum);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		jBtn_Add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnAddItem();
			}
		});
		jBtn_Delete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnDeleteItem();
			}
		});
		jBtn_Export.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnExportItems();
			}
		});
		jBtn_Import.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OnBtnImportItems();
			}
		});

		mainBox.add(new JScrollPane(jTbl_Enum));
		mainBox.add(MBox.VStrut(2));
		mainBox.add(MBox.createHBar(22, new Component[] { jChk_MultiSet, MBox.HGlue() }));
		mainBox.add(MBox.VStrut(2));
		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
		// Listeners are attached last, so building the UI does not count as a modification.
		initEditListener();
	}

	/**
	 * Set while showEnum fills the fields, so fireDataChanged ignores those programmatic edits;
	 * reset in a finally block so an exception cannot leave it stuck.
	 */
	protected boolean _isShowData = false;

	public void showEnum(MDEnum mdEnum) throws McValidationException {
		_isShowData = true;
		try {
			_orgEnum = mdEnum;
			// A null enum is replaced by an empty MDEnum for display only; _orgEnum stays null, so
			// isCreate still reports a new enum. Name and multi-value flag are editable only for
			// new enums.
			if (mdEnum == null) {
				mdEnum = new MDEnum();
				jChk_MultiSet.setEnabled(true);
				jTxt_Name.setEditable(true);
			} else if (mdEnum.getID() < 0) {
				jChk_MultiSet.setEnabled(true);
				jTxt_Name.setEditable(true);
			} else {
				jTxt_Name.setEditable(false);
				jChk_MultiSet.setEnabled(false);
			}
			jTxt_Name.setText(mdEnum.getName());
			jTxt_Label.setText(mdEnum.getLable());
			jChk_MultiSet.setSelected(mdEnum.isMultiValues());

			EnumItemSet items = mdEnum.getItemSet();
			// With no items the method returns before the table is cleared or OnModified(false) is
			// called.
			if (!mdEnum.hasItems()) {
				return;
			}
			while (tmodel.getRowCount() > 0)
				tmodel.removeRow(0);
			for (EnumItem item : items.getItems()) {
				tmodel.addRow(new Object[] { item.getValue(), item.getName(), item.getLable() });
			}
			try {
				// Rows are sorted on the integer value column; a sort failure is only logged.
				tmodel.sortColumn(0, 2);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			GuiUtil.adjustTableColumnWidth(jTbl_Enum);
			// Loading counts as the unmodified baseline.
			OnModified(false);
		} finally {
			_isShowData = false;
		}
	}

	public int findRowByValue(int value) {
		for (int i = 0; i < tmodel.getRowCount(); i++) {
			// Cells that are not integers read as Integer.MIN_VALUE, so they never match an
			// ordinary value; a search for Integer.MIN_VALUE itself would match them. Returns -1
			// when no row matches.
			int iV = ToolUtilities.getInteger(tmodel.getValueAt(i, 0), Integer.MIN_VALUE);
			if (iV == value)
				return i;
		}
		return -1;

	}

	public void initEditListener() {
		jTxt_Name.getDocument().addDocumentListener(new GuiUtil.MyDocumentListener() {
			public void fireDocumentChanged(DocumentEvent e) {
				EnumDefinePanel.this.fireDataChanged();
			}
		});
		jTxt_Label.getDocument().addDocumentListener(new GuiUtil.MyDocumentListener() {
			public void fireDocumentChanged(DocumentEvent e) {
				EnumDefinePanel.this.fireDataChanged();
			}
		});
	}

	public void fireDataChanged() {
		if (_isShowData)
			return;
		OnModified(true);
	}

	public void OnModified(boolean isModified) {

	}

	public boolean isCreate() {
		// For example, an enum with ID -1 counts as new, so saveEnum sends it without an ID or
		// PDN.
		return _orgEnum == null || _orgEnum.getID() < 0;
	}

	public MDEnum saveEnum() throws Exception {
		// Commits any cell still being edited so its text is in the model before rows are read.
		GuiUtil.stopTableEditor(jTbl_Enum);
		MDEnum newEnum = new MDEnum();
		newEnum.setName(jTxt_Name.getText());
		newEnum.setLable(jTxt_Label.getText());
		newEnum.setMultiValues(jChk_MultiSet.isSelected());
		if (!isCreate()) {
			newEnum.setID(_orgEnum.getID());
			newEnum.setPDN(_orgEnum.getPDN());
		}
		List<EnumItem> items = new LinkedList<EnumItem>();
		for (int i = 0; i < tmodel.getRowCount(); i++) {
			int iV = ToolUtilities.getInteger(tmodel.getValueAt(i, 0));
			String sEnValue = ToolUtilities.getString(tmodel.getValueAt(i, 1), "", true);
			String sText = ToolUtilities.getString(tmodel.getValueAt(i, 2), "", true);
			// Rows without an English value abort the save, and the message carries the row's
			// integer value, e.g. "... : 3".
			if (ToolUtilities.isStringEmpty(sEnValue))
				throw new Exception(dfcutil.getString("Enum english value should not be empty") + " : " + iV);
			EnumItem item = new EnumItem();
			item.setValue(iV);
			item.setName(sEnValue);
			item.setLable(sText);
			items.add(item);
		}
		newEnum.setItemSet(new EnumItemSet(items));
		return dfcutil.getDfcIntf().saveEnum(newEnum);
	}

	public void OnBtnAddItem() {
		tmodel.addRow(new Object[] { null, null, null });
	}

	public void OnBtnDeleteItem() {
		int[] iRows = jTbl_Enum.getSelectedRows();
		// Rows are removed from the highest selected index down so earlier removals don't shift
		// later ones; for selection {1, 3}, row 3 goes first, then row 1.
		for (int i = iRows.length - 1; i >= 0; i--) {
			tmodel.removeRow(iRows[i]);
		}
	}

	public static MdaFileFilter fileFilter = new MdaFileFilter("xls", "xlsx");

	public void OnBtnExportItems() {
		JFileChooser flChsr = new JFileChooser(GuiUtil.getLastFolder());
		flChsr.setSelectedFile(GuiUtil.getLastFolder());
		// a new enum has no original yet, so fall back to the typed name
		String sDefaultName = _orgEnum != null ? _orgEnum.getName() : jTxt_Name.getText();
		flChsr.setSelectedFile(new File(sDefaultName + ".xls"));
		flChsr.setFileFilter(fileFilter);
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// showSaveDialog returns 0 only for approval; cancel or an error aborts.
		if (0 != flChsr.showSaveDialog(this)) {
			return;
		}
		File file = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(file);
		String fileName = file.getName();
		// Any name not ending in ".xls" gets it appended, so "items.xlsx" becomes
		// "items.xlsx.xls".
		if (!fileName.endsWith(".xls")) {
			fileName = fileName + ".xls";
			file = new File(file.getParent(), fileName);
		}
		TableModel model = jTbl_Enum.getModel();

		// If a cell is being edited, its uncommitted text is copied into the model so the export
		// includes it.
		JTextField ce = (JTextField) jTbl_Enum.getEditorComponent();
		if (ce != null) {
			model.setValueAt(ce.getText(), jTbl_Enum.getEditingRow(), jTbl_Enum.getEditingColumn());
		}

		List<List<Object>> rows = new ArrayList<List<Object>>();
		int len = model.getRowCount();
		for (int i = 0; i < len; i++) {
			List<Object> row = new ArrayList<Object>();
			int jlen = model.getColumnCount();
			for (int j = 0; j < jlen; j++) {
				Object v = model.getValueAt(i, j);
				// Null cells are written as empty strings.
				if (v == null)
					v = "";
				row.add(v);
			}
			rows.add(row);
		}
		try {
			Pair<String, List<? extends List<Object>>> p = new Pair<String, List<? extends List<Object>>>(
					dfcutil.getString("Enum Items"), rows);
			ExcelCsvUtil.createReport(p, file.getAbsolutePath());
		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	@SuppressWarnings("unchecked")
	public void OnBtnImportItems() {
		JFileChooser flChsr = new JFileChooser(GuiUtil.getLastFolder());
		flChsr.setFileFilter(new MdaFileFilter("xls"));
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (0 != flChsr.showOpenDialog(this)) {
			return;
		}
		File file = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(file);

		try {

			List<Pair<String, List<RowData<Object>>>> dataMaps = ExcelCsvUtil.getReportContent(file.getAbsolutePath());
			DefaultTableModel model = (DefaultTableModel) jTbl_Enum.getModel();
			// only the first sheet is imported
			for (Pair<String, List<RowData<Object>>> p : dataMaps) {
				// Each sheet row is merged by its integer value in column 0. A new value appends
				// the whole row, while an existing value overwrites only the English value and
				// label of the matching row.
				for (List<Object> vs : (List<List<Object>>) (List<?>) p.right) {
					int iV = ToolUtilities.getInteger(vs.get(0));
					int iExistRow = findRowByValue(iV);
					if (iExistRow < 0)
						model.addRow(vs.toArray());
					else {
						String sEn = ToolUtilities.getString(vs.get(1), "");
						String sCn = ToolUtilities.getString(vs.get(2), "");
						model.setValueAt(sEn, iExistRow, 1);
						model.setValueAt(sCn, iExistRow, 2);
					}

				}
				// Breaking after the first pair means later sheets are ignored.
				break;
			}
			jTbl_Enum.updateUI();
		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	public static MDEnum showEditDialog(Component parent, MDEnum mdEnum) throws Exception {
		EnumDefinePanel editor = new EnumDefinePanel();
		editor.showEnum(mdEnum);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, parent, dfcutil.getInstance(), false);
		dlg.setPreferredSize(new Dimension(500, 350));
		dlg.pack();
		dlg.getOkButton().setVisible(dfcutil.isDevelopWritable());
		// The OK button is shown only in writable development mode and when the user holds
		// ENUM_CREATE_UPDATE for this enum.
		if (!smGuiUtil.hasPrivilege("ENUM_CREATE_UPDATE", mdEnum)) {
			dlg.getOkButton().setVisible(false);
		}
		dlg.setSimpleDialogListener(new GuiUtil.SimpleDialgListener() {
			public Object OnBtnClickOK(Component mainPanel) throws Exception {
				EnumDefinePanel editor = (EnumDefinePanel) mainPanel;
				try {
					return editor.saveEnum();
				} catch (Throwable exp) {
					// Wraps any save failure with a localized message built from the root cause's
					// text and keeps the original exception as the cause.
					String sMsg = dfcutil.getString("Failed to save enum");
					sMsg += "\n" + dfcutil.getString("Error") + " : "
							+ dfcutil.getString(ToolUtilities.getExceptionRootCause(exp).getMessage());
					throw new Exception(sMsg, exp);
				}
			}
		});
		dlg.showModel();
		return (MDEnum) dlg.getResult();
	}

	/**
	 * Makes the table and fields read-only; Export stays enabled, and the multi-value checkbox is
	 * left as showEnum set it.
	 */
	public void disableEdit() {
		jTbl_Enum.setEnabled(false);
		jTxt_Label.setEditable(false);
		jTxt_Name.setEditable(false);
		jBtn_Add.setEnabled(false);
		jBtn_Delete.setEnabled(false);
		jBtn_Import.setEnabled(false);
	}
}
