/*
 * Swing panel that edits a list of PIMETableHeader entries as table rows with index, name, label
 * and logic-type columns. showData loads headers into the model, and toolbar buttons add, delete
 * and reorder rows through actionPerformed. getData reads the rows back, gives rows without an ID
 * a free one and verifies the result. A combo-box editor and a renderer turn stored logic-type
 * strings into display items built from built-in types, plugin custom types and model enums. The
 * _isEditable flag drives both the buttons and the model's cell editability, and showEditorDlg
 * wraps the panel in a modal popup below a parent component.
 */
package com.telrito.dfc.gui.model;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.extend.ETableEditorFactory;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.pimTable.PIMETableHeader;
import com.telrito.model.inf.model.MDEnum;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class JPimETableHeaderEditor extends JPanel implements ActionListener {
	protected JButton jBtn_Add = GuiUtil.createToolButton("add.gif", dfcutil.getString("Add Row"), this);
	protected JButton jBtn_Del = GuiUtil.createToolButton("remove.png", dfcutil.getString("Remove Row"), this);
	public JButton jBtn_Up = GuiUtil.createToolButton("up.png", dfcutil.getString("Move Up"), this);
	public JButton jBtn_Down = GuiUtil.createToolButton("down.png", dfcutil.getString("Move Down"), this);
	/**
	 * Editability is delegated to isTableCellEditable, so it follows the _isEditable flag as well
	 * as the column.
	 */
	public SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel() {
		@Override
		public boolean isCellEditable(int row, int column) {
			return isTableCellEditable(row, column);
		}
	};
	protected JTable jTbl_Header = new JTable(_model);
	/**
	 * These indexes must match the order of _header and the order of the row arrays built in
	 * showData and OnBtnAdd.
	 */
	public static final int _col_Index = 0, _col_Name = 1, _col_Label = 2, _col_LogicType = 3;
	static final String _header[] = { dfcutil.getString(""), dfcutil.getString("Column Name"),
			dfcutil.getString("Label"), dfcutil.getString("Logic Type") };

	/**
	 * Create the panel
	 */
	public JPimETableHeaderEditor() {
		jbInit();
	}

	public boolean isTableCellEditable(int row, int column) {
		if (!isEditable())
			return false;
		// The index column holds the row ID and is never edited by hand.
		if (column == _col_Index)
			return false;
		return true;
	}

	/**
	 * Combo items are STRING, BOOLEAN, then any plugin custom types as KeyValuePair, then every
	 * model enum as MDEnum. The editor converts between these items and the stored logic-type
	 * string.
	 */
	public class CELogicType extends DefaultCellEditor {

		public JComboBox getComboBox() {
			return (JComboBox) getComponent();
		}

		public CELogicType() {
			super(new JComboBox());
			JComboBox cmb = getComboBox();
			cmb.addItem("STRING");
			cmb.addItem("BOOLEAN");
			try {
				ETableEditorFactory fct = GuiPluginMgr.newInstance(ETableEditorFactory.class);
				List<KeyValuePair> lst = fct.getCustomizeType();
				if (!ToolUtilities.isObjectEmpty(lst)) {
					for (KeyValuePair p : lst) {
						cmb.addItem(p);
					}
				}
			} catch (Throwable err) {
				// A failing plugin only costs the custom types; the editor still works with the
				// other items.
				err.printStackTrace();
			}
			try {
				List<MDEnum> enums = dfcutil.getDfcIntf().getAllEnum();
				for (MDEnum enum1 : enums) {
					cmb.addItem(enum1);
				}
			} catch (Throwable err) {
				// Unlike plugin failures, a failure to load enums aborts building the editor.
				ToolUtilities.throwRuntimeException(err);
			}
			cmb.setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value instanceof MDEnum) {
						setText(dfcutil.getString("Enum") + " : " + ((MDEnum) value).getName());
					} else if (value instanceof KeyValuePair) {
						setText(((KeyValuePair) value).getValue() + "");
					} else {
						setText(dfcutil.getString(ToolUtilities.getString(value, "")));
					}
					return this;
				}
			});
		}

		/**
		 * Maps the selection back to its stored form: an enum becomes the string from
		 * PIMETableHeader.getEnumType, a custom type becomes its key, and anything else becomes
		 * its own string, or "STRING" when nothing is selected.
		 */
		@Override
		public Object getCellEditorValue() {
			Object obj = getComboBox().getSelectedItem();
			if (obj instanceof MDEnum) {
				return PIMETableHeader.getEnumType(((MDEnum) obj).getName());
			} else if (obj instanceof KeyValuePair) {
				return ((KeyValuePair) obj).getKey();
			} else {
				return ToolUtilities.getString(obj, "STRING");
			}
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			// Selects the item that matches the cell's stored string, with a null value read as
			// "STRING". If nothing matches, the combo keeps its previous selection.
			JComboBox jCmb = (JComboBox) getComponent();
			String ltype = ToolUtilities.getString(value, "STRING");
			if (PIMETableHeader.isEnum(ltype)) {
				String enumName = PIMETableHeader.getEnumName(ltype);
				for (int i = 0; i < getComboBox().getItemCount(); ++i) {
					Object obj = getComboBox().getItemAt(i);
					if (obj instanceof MDEnum && ToolUtilities.isStringEqual(enumName, ((MDEnum) obj).getName())) {
						getComboBox().setSelectedIndex(i);
						return jCmb;
					}
				}
			} else {
				for (int i = 0; i < getComboBox().getItemCount(); ++i) {
					Object obj = getComboBox().getItemAt(i);
					// Custom types are compared by key, because the key is what getCellEditorValue
					// stores.
					if (obj instanceof KeyValuePair) {
						obj = ((KeyValuePair) obj).getKey();
					}
					String sV = ToolUtilities.getString(obj, "");
					if (ToolUtilities.isStringEqual(ltype, sV)) {
						getComboBox().setSelectedIndex(i);
						break;
					}
				}
			}
			return jCmb;
		}

	}

	class CRLogicType extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -1063602919230078827L;
		/**
		 * Maps custom type keys to their display values. It stays null when the plugin gives no
		 * types or fails, and the render path checks for that.
		 */
		Map<String, String> mapUserType = null;

		public CRLogicType() {
			try {
				ETableEditorFactory fct = GuiPluginMgr.newInstance(ETableEditorFactory.class);
				List<KeyValuePair> lst = fct.getCustomizeType();
				if (!ToolUtilities.isObjectEmpty(lst)) {
					mapUserType = new TreeMap<String, String>();
					for (KeyValuePair pair : lst) {
						mapUserType.put(pair.getKey() + "", pair.getValue() + "");
					}
				}
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// Enums show as "Enum : name" and custom types show their plugin value. Anything else
			// shows the text set by super, passed through localization.
			String ltype = ToolUtilities.getString(value, "STRING");
			if (PIMETableHeader.isEnum(ltype)) {
				String enumName = PIMETableHeader.getEnumName(ltype);
				setText(dfcutil.getString("Enum") + " : " + enumName);
			} else if (mapUserType != null && mapUserType.containsKey(ltype)) {
				setText(mapUserType.get(ltype));
			} else {
				setText(dfcutil.getString(getText()));
			}
			return this;
		}
	}

	/**
	 * Initializes the GUI
	 */
	public void jbInit() {
		Box mainBox = Box.createVerticalBox();
		// 按钮栏
		mainBox.add(MBox.createToolBar(22, jBtn_Add, jBtn_Del, MBox.HSeperator(), jBtn_Up, jBtn_Down, MBox.HGlue()));
		// 表格
		for (String header : _header) {
			_model.addColumn(header);
		}

		jTbl_Header.getTableHeader().setReorderingAllowed(false);
		jTbl_Header.getColumnModel().setColumnSelectionAllowed(false);
		jTbl_Header.getColumnModel().getColumn(_col_Index).setMaxWidth(40);
		jTbl_Header.getColumnModel().getColumn(_col_Index).setCellRenderer(new DefaultTableCellRenderer() {

			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (column == _col_Index) {
					// Shows a 1-based row number rather than the stored ID, so the label follows
					// row order after moves.
					String sTx = dfcutil.getStringWithParam("Column_Index", row + 1);
					// 调试模式显示ID
					if (ToolUtilities.isDebug()) {
						sTx = "ID:" + value;
					}
					setText(sTx);
					setForeground(Color.gray);
					setBackground(Color.white);
				}
				return this;
			}

		});

		jTbl_Header.getColumnModel().getColumn(_col_LogicType).setCellEditor(new CELogicType());
		jTbl_Header.getColumnModel().getColumn(_col_LogicType).setCellRenderer(new CRLogicType());
		jTbl_Header.getColumnModel().getColumn(_col_LogicType).setPreferredWidth(250);

		mainBox.add(new JScrollPane(jTbl_Header));

		setLayout(new java.awt.GridLayout(1, 1));
		add(mainBox);
	}

	/**
	 * Clears every row first, so calling it again replaces the table contents instead of appending
	 * to them.
	 */
	public void showData(List<PIMETableHeader> lst) {
		while (_model.getRowCount() > 0) {
			_model.removeRow(0);
		}
		if (lst != null) {
			for (PIMETableHeader headr : lst) {
				_model.addRow(new Object[] { headr.getId(), headr.getName(), headr.getLabel(), headr.getLogicType() });
			}
		}
	}

	public void stopEdit() {
		GuiUtil.stopTableEditor(jTbl_Header);
	}

	public List<PIMETableHeader> getData() {
		return getData(false);
	}

	/**
	 * With peekData false, any pending cell edit is committed first and the result is verified at
	 * the end. With peekData true, the rows are read exactly as the model holds them and are not
	 * checked.
	 */
	public List<PIMETableHeader> getData(boolean peekData) {
		if (!peekData)
			stopEdit();
		List<PIMETableHeader> lst = new ArrayList<PIMETableHeader>();
		Set<Integer> setUsedID = new TreeSet<Integer>();
		for (int i = 0; i < _model.getRowCount(); ++i) {
			// A missing or unparsable ID becomes -1, which marks the row for allocation below.
			int id = ToolUtilities.getInteger(_model.getValueAt(i, _col_Index), -1);
			String sName = (String) _model.getValueAt(i, _col_Name);
			String sLabel = (String) _model.getValueAt(i, _col_Label);
			// Rows added by OnBtnAdd have no logic-type value, so this can be null.
			String sLType = (String) _model.getValueAt(i, _col_LogicType);
			PIMETableHeader header = new PIMETableHeader(id, sName, sLabel);
			header.setLogicType(sLType);
			lst.add(header);
			setUsedID.add(id);
		}
		//ID不允许重复，给没有ID的行分配一个未使用的ID
		for (PIMETableHeader header : lst) {
			if (header.getId() > 0)
				continue;
			int allocID = -1;
			for (int idx = 1; idx < Integer.MAX_VALUE; ++idx) {
				boolean found = false;
				for (int iExistIdx : setUsedID) {
					if (iExistIdx == idx) {
						found = true;
						break;
					}
				}
				if (!found) {
					allocID = idx;
					break;
				}
			}
			header.setId(allocID);
			setUsedID.add(allocID);
		}

		if (!peekData) {
			// Runs last, so the check sees the allocated IDs.
			PIMBase.verifyEHeader(lst);
		}
		return lst;
	}

	boolean _isEditable = true;

	/**
	 * Cell editing is not switched here; the table model reads _isEditable through
	 * isTableCellEditable.
	 */
	public void setEditable(boolean isEditable) {
		this._isEditable = isEditable;
		this.jBtn_Add.setEnabled(isEditable);
		this.jBtn_Del.setEnabled(isEditable);
		this.jBtn_Up.setEnabled(isEditable);
		this.jBtn_Down.setEnabled(isEditable);
	}

	public boolean isEditable() {
		return _isEditable;
	}

	public static List<PIMETableHeader> showEditorDlg(Component parent, int iWidth, List<PIMETableHeader> lstHeader) {
		// The popup is at least 430 pixels wide and 130 high, and it sits undecorated just below
		// the parent, whose bounds must be readable.
		int iW = Math.max(430, iWidth);
		int iH = 130;
		JPimETableHeaderEditor editor = new JPimETableHeaderEditor();
		editor.showData(lstHeader);
		editor.setPreferredSize(new Dimension(iW, iH));
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor, parent, parent.getX(),
				parent.getY() + parent.getHeight() + 2, dfcutil.getInstance(), true);
		GuiUtil.setDialogUndecorated(dlg, true);
		((JComponent) dlg.getContentPane()).setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));

		// If getData fails, for example in verification, the error is shown and the popup reopens
		// with the edits kept. Only cancel returns null.
		while (dlg.showModel(true)) {
			try {
				return editor.getData();
			} catch (Throwable err) {
				DetailErrorMsg.showError(dlg, err);
			}
		}
		return null;
	}

	public void OnBtnAdd() throws Exception {
		// The open editor is stopped first so a pending edit lands in its own row before the row
		// count changes.
		GuiUtil.stopTableEditor(jTbl_Header);
		// The -1 ID asks getData to allocate one; the logic-type cell is left empty.
		_model.addRow(new Object[] { -1, "", "" });
		int iRowid = _model.getRowCount() - 1;
		jTbl_Header.scrollRectToVisible(jTbl_Header.getCellRect(iRowid, 0, false));
		jTbl_Header.getSelectionModel().setSelectionInterval(iRowid, iRowid);
	}

	public void OnBtnDelete() {
		GuiUtil.stopTableEditor(jTbl_Header);
		int rows[] = jTbl_Header.getSelectedRows();
		if (rows == null) {
			return;
		}
		// Rows are deleted from the highest index down, so each removal leaves the indexes still
		// to be removed unchanged.
		for (int i = rows.length - 1; i >= 0; i--) {
			deleteRow(rows[i]);
		}
	}

	public void deleteRow(int row) {
		_model.removeRow(row);
	}

	public void OnBtnUp() {
		GuiUtil.stopTableEditor(jTbl_Header);
		// Only the first selected row moves; at the top, the clamp leaves it in place and the
		// method returns.
		int iRow = jTbl_Header.getSelectedRow();
		if (iRow < 0) {
			return;
		}
		int iNewRow = Math.max(0, iRow - 1);
		if (iNewRow == iRow)
			return;
		_model.moveRow(iRow, iRow, iNewRow);
		jTbl_Header.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	public void OnBtnDown() {
		GuiUtil.stopTableEditor(jTbl_Header);
		int iRow = jTbl_Header.getSelectedRow();
		if (iRow < 0) {
			return;
		}
		// Clamping at the last index makes a move from the bottom row a no-op.
		int iMax = _model.getRowCount() - 1;
		int iNewRow = Math.min(iMax, iRow + 1);
		if (iNewRow == iRow)
			return;
		_model.moveRow(iRow, iRow, iNewRow);
		jTbl_Header.getSelectionModel().setSelectionInterval(iNewRow, iNewRow);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Dispatches on the source button. Any exception from a handler is shown in an error
		// dialog instead of reaching the Swing event thread.
		try {
			if (e.getSource() == jBtn_Add) {
				OnBtnAdd();
			} else if (e.getSource() == jBtn_Del) {
				OnBtnDelete();
			} else if (e.getSource() == jBtn_Up) {
				OnBtnUp();
			} else if (e.getSource() == jBtn_Down) {
				OnBtnDown();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}
}
